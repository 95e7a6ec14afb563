/*
 * Passes each allocation check through to the inherited one and, every tenth call across all
 * instances (the counter is static), prints the JVM's free heap.
 */
package ice.util;

public class VerboseMemoryManager extends MemoryManager {

    private static int callCount;
    private static int reportInterval = 10;

    public boolean canAllocate(int size) {
        boolean res = super.canAllocate(size);
        if (++callCount == reportInterval) {
            callCount = 0;
            System.out.println("Heap Mem free "+Runtime.getRuntime().freeMemory());
        }
        return res;
    }
}
