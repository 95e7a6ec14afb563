package ice.util.memory;

/**
 * Stand-in for the browser engine's memory manager (the engine itself is not in this tree): says
 * whether the heap still has room for an allocation.
 */
public class MemoryManager {

    private static MemoryManager instance = new MemoryManager();

    public static void setInstance(MemoryManager mgr) {
        instance = mgr;
    }

    /** Whether size bytes fit in the heap's unused part, counting what it may still grow by. */
    public boolean canAllocate(int size) {
        Runtime rt = Runtime.getRuntime();
        long free = rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
        return size < free;
    }
}
