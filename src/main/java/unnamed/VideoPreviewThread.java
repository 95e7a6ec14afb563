package unnamed;

import com.sun.media.util.WindowUtil;

import java.awt.Canvas;

import prineto.nativeinterface.DeviceHandlerNative;
import prineto.nativeinterface.NoPreviewException;

/**
 * This class is used to display the video when previewing.
 * A window handle from a Canvas component is used to
 * draw the actual image.
 */
public class VideoPreviewThread implements Runnable {

    public int windowHandle;
    public DeviceHandlerNative deviceHandler;
    public Canvas canvas;
    private final Object lock  = new Object();
    private boolean ready;

    private boolean previewAvailable = true;

    /* 
     * Creates a new VideoPreviewThread and runs it in a separate thread.
     * Waits until the thread is ready with initialization and returns.
     * @param dHandler This DeviceHandlerNative handles the image grabbing.
     * @param c	AWT compontent for obtaining a window handle.
     * @throws NoPreviewException - If preview could not be started.
     */
    public VideoPreviewThread(DeviceHandlerNative dHandler, Canvas c) throws NoPreviewException {
		deviceHandler = dHandler;
		canvas = c;
		// The window handle is taken on the calling thread before the preview thread starts.
		windowHandle = WindowUtil.getWindowHandle(canvas);
		Thread startThread = ThreadUtil.createThread(this, "mStar - Video Preview");
		startThread.start();
		// Blocks until run has tried setPreviewWindow. Interrupts are only logged and the wait
		// continues, so this returns only after ready is set.
		synchronized (lock)  { 
	    	while (!ready) {
				try {
		    		lock.wait();
		    	}
				catch (InterruptedException e) {
		    		System.err.println("Error when waiting to activate. <"+e+">");
				}
	    	}
		}
		if (!previewAvailable)
			throw new NoPreviewException();
    }

    public void run() {
	
		try {
	    	deviceHandler.setPreviewWindow(windowHandle);
		}
		catch (Exception e) {
	    	// Written before the synchronized block that sets ready, so the constructor sees the
	    	// value once it wakes.
	    	previewAvailable = false;
		}
	
		synchronized(lock) { 
	    	ready = true;
	    	lock.notifyAll();
		}
	
		// preview is called only when the preview window was set without error.
		if (previewAvailable)
	    	deviceHandler.preview();
    }

    public void stop(){
		
    }
}
