package ice.util;

/**
 *
 *  Counterpart of {@link ice.util.memory.MemoryManager} in the
 *  <tt>ice.util</tt> package.
 *
 */
public class MemoryManager extends ice.util.memory.MemoryManager {

  /** Sets the singleton instance */

  public static void setInstance (MemoryManager mgr) {
    // Stores mgr through the superclass, so the instance is kept where the superclass keeps its
    // own.
    ice.util.memory.MemoryManager.setInstance (mgr);
  }


// end of Class MemoryManager ///////////////////////////////////////////////////////////////
}
