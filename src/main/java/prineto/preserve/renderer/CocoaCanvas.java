/*
 * A video renderer component that draws frames through a native view reached over JNI, with the
 * native library loaded when the class is first used. createNSView builds the native view, keeps
 * its handle in view, and sends it the current format, source size and destination size. render,
 * renderInitialFrame and paint take their locks and then pass frame bytes or paint requests to the
 * native side. The size setters forward the destination size only while a view exists. finalize
 * and close destroy the view and set the handle back to zero. lastRendered and renderInterval pace
 * frames through readyToRender.
 */
package prineto.preserve.renderer;

import com.apple.eawt.CocoaComponent;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.Random;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.format.H261Format;
import javax.media.format.VideoFormat;
import javax.media.format.YUVFormat;

import prineto.comp.video.render.PrinetoRenderer;

import unnamed.FrameDecoder2;

public class CocoaCanvas extends CocoaComponent implements PrinetoRenderer {

	/**
	 * Format ids sent to native setFormat; setInputFormat only ever chooses YUV2 or H261.
	 */
	public static final int YUV2 = 0;
	public static final int H261 = 1;
	public static final int YUV420 = 2;
	public static final boolean enableQuicktimeH261 = false;

	/**
	 * Shared by every instance, so native renders from all canvases run one at a time; render and
	 * renderInitialFrame take it before the per-instance renderingLock.
	 */
	private static Object staticLock = new Object();


	/**
	 * Destination display size, 88x72 until resized; the constructor also sizes defaultFormat from
	 * these values.
	 */
	public int width = 88;
	public int height = 72;
	public boolean showing = false;
	public Buffer buffer = new Buffer();

	private int mediawidth, mediaheight;
	/**
	 * Divides the 352x288 source size when the format is YUV2; it starts at 1, which means full
	 * size.
	 */
	private int decimate = 1;
	private int frameSize, bpp;
	private boolean resizable;

	private final Format defaultFormat;
	private final Format[] supportedFormats;
	private Format currentFormat;
	private int currentFormatId;

	private FrameDecoder2 decoder = null;
	private int[] rgbData;
	private byte[] frameBuffer;
	private BufferedImage rgbImage = null;
	private boolean frameInvalid = true;

	/**
	 * Native view handle returned by _createNSView; zero means no view, and render, paint and the
	 * size setters skip native calls in that case.
	 */
	private int view = 0;

	private static final int kRenderData = 1;
	private static final int kMakePort = 2;
	private static final int kDestroy = 3;


	static {
		// If loading fails, the error is only printed; any later call to a native method will then
		// throw UnsatisfiedLinkError.
		try {
			System.loadLibrary("mCocoaCanvas");
			initCocoa();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public CocoaCanvas() {
		// For 88x72 the Y plane takes 88*72 = 6336 bytes with stride 88, the chroma stride is 44,
		// the U offset is 6336, and the maximum length and V offset are both 9504 (1.5 * 6336).
		defaultFormat = new YUVFormat(new  Dimension(width, height ), (int)(width * height * 1.5), Format.byteArray, -1.0f, 4, width, width/2, 0, width * height, (int)(width * height * 1.5));
		final Format H261 = new H261Format(new  Dimension(width, height ), width * height * 4, Format.byteArray, -1.0f, 0);
		// The supported list holds only the YUV default format.
		supportedFormats = new VideoFormat[1];
		supportedFormats[0] = defaultFormat;
	}

	@Override
	public int createNSView() {
		if (view != 0) {
			try {
				finalize();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		view = _createNSView();

		setFormat(view, currentFormatId);
		if (currentFormatId == YUV2) {
			setSourceSize(view, (352 / decimate), (288 / decimate));
		} else {
			setSourceSize(view, 352, 288);
		}
		setDestSize(view, width, height);
		return view;
	}

	/**
	 * Returns the native result, or 0 when there is no view; staticLock is always taken before
	 * renderingLock, the same order renderInitialFrame uses.
	 */
	public int render(ByteBuffer buffer, int length) {
		int ret = 0;
		synchronized (staticLock) {
			synchronized (getRenderingLock()) {
				if (view != 0) {
					ret = _render(view, buffer, length);
					paintNative(view);
				}
			}
		}
		return ret;
	}

	/**
	 * Uses the handle passed in rather than the view field, but still holds the rendering lock so
	 * no render is running at the same time.
	 */
	public void setNativeFormat(int view, int format) {
		synchronized (getRenderingLock()) {
			setFormat(view, format);
		}
	}

	public void setNativeSourceSize(int view, int width, int height) {
		synchronized (getRenderingLock()) {
			setSourceSize(view, width, height);
		}
	}

	public void setNativeDestSize(int view, int width, int height) {
		synchronized (getRenderingLock()) {
			setDestSize(view, width, height);
		}
	}
	
	/**
	 * Forwards the clip to the native overload for the current view.
	 */
	public void setClip(int x, int y, int width, int height) {
		setClip(view, x, y, width, height);
	}
	
	public native static void initCocoa();

	public native int _createNSView();
	public native int paintNative(int view);
	private native int _render(int view, Object buffer, int length);
	public native int _renderInitialFrame(int view, Object buffer, int length);
	private native void setFormat(int view, int format);
	private native void setSourceSize(int view, int width, int height);
	public native void setClip(int view, int x, int y, int width, int height);
	private native void setDestSize(int view, int width, int height);
	private native void _finalize(int view);

	@Override
	public void finalize() throws Throwable {
		synchronized (getRenderingLock()) {
			if (view != 0) {
				_finalize(view);
				view = 0;
			}
			super.finalize();
		}
	}

	@Override
	public void setSize(int width, int height) {
		if (width < 0 || height < 0)
			return;
		super.setSize(width, height);
		this.width = width;
		this.height = height;
		if (view != 0) setDestSize(view, width, height);
	}

	@Override
	public void setBounds(int x, int y, int width, int height) {
		// Unlike setSize, the component bounds change before the negative check, so the stored
		// fields may fall out of step with the component.
		super.setBounds(x, y, width, height);
		if (width < 0 || height < 0)
			return;
		this.width = width;
		this.height = height;
		if (view != 0) setDestSize(view, width, height);
	}

	@Override
	public Dimension getSize() {
		return new Dimension(width, height);
	}

	@Override
	public void setMediaSize(int width, int height) {
		mediawidth = width;
		mediaheight = height;
	}

	@Override
	public Dimension getMediaSize() {
		return new Dimension(mediawidth, mediaheight);
	}

	@Override
	public int render(Buffer buffer, boolean force) {
		int ret = 0;
		this.buffer = buffer;
		frameInvalid = true;
		if (buffer.getData() instanceof ByteBuffer) {
			ByteBuffer byteBuffer = (ByteBuffer) buffer.getData();
			ret = render(byteBuffer, byteBuffer.limit());
			byteBuffer.clear();
		} else {
			System.err.println("Only ByteBuffer rendering supported now!");
		}
		return ret;
	}

	@Override
	public int renderInitialFrame(Buffer buffer) {
		synchronized (staticLock) {
			synchronized (getRenderingLock()) {
				if (view != 0 && buffer.getData() instanceof ByteBuffer) {
					ByteBuffer byteBuffer = (ByteBuffer) buffer.getData();
					_renderInitialFrame(view, byteBuffer, byteBuffer.limit());
					byteBuffer.clear();
					paintNative(view);
				}
			}
		}
		return 0;
	}

	@Override
	public Format[] getSupportedInputFormats() {
		return supportedFormats;
	}

	@Override
	public Format setInputFormat(Format format) {
		currentFormat = format;
		if (format instanceof YUVFormat) currentFormatId = YUV2;
		else currentFormatId = H261;
		setFormat(view, currentFormatId);
		return currentFormat;
	}

	@Override
	public Format getInputFormat() {
		return currentFormat;
	}

	@Override
	public void setDecimate(int decimate) {
		if (currentFormatId == YUV2) {
			this.decimate = decimate;
			setSourceSize(view, (352 / decimate), (288 / decimate));
			frameBuffer = new byte[(352 / decimate) * (288 / decimate) * 2];
		} else {
			frameBuffer = new byte[(352 / decimate) * (288 / decimate) * 2];
			this.decimate = 1; //Keep image size
			setSourceSize(view, 352, 288);
		}
	}

	@Override
	public int getDecimate() {
		return decimate;
	}

	@Override
	public void setBpp(int bpp) {
		this.bpp = bpp;
	}

	@Override
	public int getBpp() {
		return bpp;
	}

	@Override
	public Buffer getBuffer() {
		return buffer;
	}

	@Override
	public void setBuffer(Buffer buffer) {
		this.buffer = buffer;
	}

	@Override
	public boolean isResizable() {
		return resizable;
	}

	@Override
	public void setResizable(boolean canResize) {
		resizable = canResize;
	}

	@Override
	public void setShowing(boolean isShowing) {
		showing = isShowing;
	}

	@Override
	public boolean isShowing() {
		return showing;
	}

	@Override
	public int getCurrentFrameSize() {
		return frameSize;
	}

	@Override
	public void setCurrentFrameSize(int size) {
		frameSize = size;
	}

	public Color getPreferredBackground() {
		return new Color(128, 128, 128);
	}

	@Override
	public Component getComponent() {
		return this;
	}

	@Override
	public void reset(){
		synchronized(getTreeLock()){
			setBounds(getX() +1, getY() +1, getWidth(), getHeight());
			setBounds(getX() -1, getY() -1, getWidth(), getHeight());
			getParent().doLayout();
		}
	}

	@Override
	public void open() {
	}

	@Override
	public Dimension getPreferredSize() {
		return resizable ? getParent().getPreferredSize() : new Dimension(width, height);
	}

	@Override
	public Dimension getMaximumSize() {
		return getPreferredSize();
	}

	@Override
	public Dimension getMinimumSize() {
		return getPreferredSize();
	}

	@Override
	public void close() {
		if (view != 0) {
			try {
				finalize();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	public void setDecoder(FrameDecoder2 decoder) {
		this.decoder = decoder;
	}

	/**
	 * The modifiers argument is unused; the button-3 press is built here and dispatched later on
	 * the AWT event thread.
	 */
	public void processRightMouseDown(int x, int y, int modifiers) {
		final MouseEvent mouseevent = new MouseEvent(this, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0x1000, x, y, 0, false, MouseEvent.BUTTON3);
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				dispatchEvent(mouseevent);
			}
		});

		
	}
	
	@Override
	public void paint(Graphics g) {
		synchronized (getRenderingLock()) {
			if (view != 0)
				paintNative(view);
		}
	}

	@Override
	public void update(Graphics g) {
		paint(g);
	}

	@Override
	public void setLastRendered(long lastRendered) {
		this.lastRendered = lastRendered;
	}

	@Override
	public boolean readyToRender() {
		return (System.currentTimeMillis() > (lastRendered + renderInterval));
	}

	@Override
	public void setRenderInterval(int renderInterval) {
		Random r = new Random();
		lastRendered = System.currentTimeMillis() - (int) (r.nextDouble() * renderInterval);
		this.renderInterval = renderInterval;
	}

	private long lastRendered;
	private int renderInterval;
	private int renderFormat;
	@Override
	public void setRenderFormat(int format) {
		this.renderFormat = format;
	}

	@Override
	public int getRenderFormat() {
		return renderFormat;
	}

	/**
	 * Per-instance lock held around every native call that is guarded by a view check.
	 */
	private Object renderingLock = new Object();
	@Override
	public Object getRenderingLock() {
		return renderingLock;
	}


	public static void main(String[] args) {
		
	}
}
