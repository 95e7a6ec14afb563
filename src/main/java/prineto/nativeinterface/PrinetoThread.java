package prineto.nativeinterface;

/**
 * Thread that records a native thread id from mThread once it starts running.
 */
public class PrinetoThread extends Thread {
    private static final String LIBRARY_NAME="mThread";
    
    /**
     * Set once by the static initializer. A load failure is swallowed silently, and the thread
     * then runs without a native id.
     */
    public static boolean loaded=false;
    private int id;
    
    static {
        try {
            System.loadLibrary(LIBRARY_NAME);
            loaded=true;
        } catch (UnsatisfiedLinkError e) {
            
            loaded=false;
        }
    }
    
    /**
     * Allocates a new <code>Thread</code> object. This constructor has
     * the same effect as <code>Thread(null, null,
     * </code>gname<code>)</code>, where <b>gname</b> is a newly 
     * generated name. Automatically generated names are of the 
     * form <code>"Thread-"+</code>n, where n is an integer. 
     */
    public PrinetoThread() {
    }
    
    /** 
     * Allocates a new <code>Thread</code> object. This constructor has
     * the same effect as <code>Thread(null, target,
     * </code>gname<code>)</code>, where <b>gname</b> is a newly 
     * generated name. Automatically generated names are of the 
     * form <code>"Thread-"+</code>n, where n is an integer. 
     */
    public PrinetoThread(Runnable target) {
        // With a Runnable second argument, the null first argument resolves to Thread(ThreadGroup,
        // Runnable).
        super(null, target);
    }
    
    /**
     * Allocates a new <code>Thread</code> object. This constructor has
     * the same effect as <code>Thread(null, null,
     * </code>name<code>)</code>. 
     *
     * @param   name   the name of the new thread.
     */
    public PrinetoThread(String name) {
        // The cast picks Thread(Runnable, String); a bare null would be ambiguous with
        // Thread(ThreadGroup, String).
        super((Runnable)null, name);
    }
    
    /**
     * Allocates a new <code>Thread</code> object. This constructor has
     * the same effect as <code>Thread(group, target,
     * </code>gname<code>)</code>, where <b>gname</b> is a newly 
     * generated name. Automatically generated names are of the 
     * form <code>"Thread-"+</code>n, where n is an integer. 
     *
     * @param   group    the group to which this <code>Thread</code> object belongs.  
     * @param   target   the object whose <code>run</code> method is called.
     * @exception  SecurityException  if the current <code>Thread</code> can create a
     *               thread in the specified threadgroup.
     */
    public PrinetoThread(ThreadGroup group, Runnable target) {
        super(group, target);
    }
    
    /**
     * Allocates a new <code>Thread</code> object. This constructor has
     * the same effect as <code>Thread(group, null,
     * </code>name<code>)</code>. 
     *
     * @param   group   the group to which this <code>Thread</code> object belongs.
     * @param   name    the name of the new thread.
     */
    public PrinetoThread(ThreadGroup group, String name) {
        // The cast selects Thread(ThreadGroup, Runnable, String) with no target.
        super(group, (Runnable)null, name);
    }
    
    /**
     * Allocates a new <code>Thread</code> object. This constructor has
     * the same effect as <code>Thread(null, target,
     * </code>name<code>)</code>. 
     *
     * @param   target   the object whose <code>run</code> method is called.
     * @param   name     the name of the new thread.
     */
    public PrinetoThread(Runnable target, String name) {
        super(target, name);
    }
    
    /**
     * Allocates a new <code>Thread</code> object. This constructor has
     * the same effect as <code>Thread(group, target,
     * </code>name<code>)</code>. 
     *
     * @param   group    the group to which this <code>Thread</code> object belongs.  
     * @param   target   the object whose <code>run</code> method is called.
     * @param   name     the name of the new thread.
     * @exception  SecurityException  if the current <code>Thread</code> can create a
     *               thread in the specified threadgroup.
     */
    public PrinetoThread(ThreadGroup group, Runnable target, String name) {
        super(group, target, name);
    }
    
    /**
     * getThreadId is called on the new thread itself, so the id belongs to this thread and not to
     * the one that called start. It is skipped when mThread is not loaded.
     */
    public void run() {
        if (loaded) {
            id=getThreadId();
        }
        super.run();
    }

    
    /**
     * Returns 0 until run has begun, and always returns 0 when mThread is not loaded.
     */
    public int getNativeId() {
        return id;
    }
    
    public static native int getThreadId();
    
}
