/*
 * Wraps the JMF GDI renderer as a PrinetoRenderer: render passes buffers to the inherited
 * doProcess, and the other members simply keep their values in fields. Unlike DXRenderer, setSize
 * stores any value without touching the inherited output size, reset does nothing, open failures
 * are printed and swallowed, and the rendering lock is the renderer itself.
 */
package prineto.preserve.renderer;

import java.awt.Color;
import java.awt.Dimension;
import java.util.Random;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.PlugIn;

import prineto.comp.video.render.PrinetoRenderer;

import unnamed.FrameDecoder2;

public class GDIRenderer extends com.sun.media.renderer.video.GDIRenderer implements PrinetoRenderer{
	private int width, height, mediaWidth, mediaHeight;
	private boolean showing;
	private int decimate;
	private int frameSize, bpp;
	private boolean resizable;
	private Buffer buffer;
	private Format inputFormat;
	private long lastRendered;
	private int renderInterval;
	private int renderFormat;
	
	@Override
	public Format setInputFormat(Format format) {
		inputFormat = format;
		return super.setInputFormat(format);
	}

	@Override
	public Format getInputFormat() {
		return inputFormat;
	}

	@Override
	public void setSize(int width, int height){
		this.width = width;
		this.height = height;
	}

	@Override
	public Dimension getSize() {
		return new Dimension(width, height);
	}

	@Override
	public void setMediaSize(int width, int height) {
		mediaWidth = width;
		mediaHeight = height;
	}

	@Override
	public Dimension getMediaSize() {
		return new Dimension(mediaWidth, mediaHeight);
	}

	@Override
	public int render(Buffer buffer, boolean blit) {
		if(buffer != null)
			return super.doProcess(buffer);
		else
			return PlugIn.BUFFER_PROCESSED_OK;
	}

	@Override
	public int renderInitialFrame(Buffer buffer) {
		return PlugIn.BUFFER_PROCESSED_OK;
	}

	@Override
	public boolean isShowing() {
		return showing;
	}

	@Override
	public void setShowing(boolean isShowing) {
		showing = isShowing;
	}

	@Override
	public void setDecimate(int decimate) {
		this.decimate = decimate;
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
	public void setDecoder(FrameDecoder2 decoder) {}

	@Override
	public boolean isResizable() {
		return resizable;
	}

	@Override
	public void setResizable(boolean canResize) {
		this.resizable = canResize;
	}
	
	@Override
	public int getCurrentFrameSize() {
		return frameSize;
	}

	@Override
	public void setCurrentFrameSize(int size) {
		this.frameSize = size;
	}

	@Override
	public void setClip(int x, int y, int width, int height) {
	}

	@Override
	public Dimension myPreferredSize() {
		// A width of 0 means setSize has not been called, or was given 0, so the superclass size
		// is used.
		return (width == 0) ? super.myPreferredSize() : new Dimension(width, height);
	}

	@Override
	public Color getPreferredBackground() {
		return new Color(255, 0, 255);
	}

	@Override
	public void reset() {
	}

	@Override
	public void open() {
		// The error is printed and not rethrown, so a failed open is invisible to callers.
		try{
			super.open();
		}catch(Exception ex){
			System.err.println("GDIRenderer: Error opening renderer");
		}
	}

	@Override
	public void close() {
		super.close();
	}
	
	@Override
	public void setLastRendered(long time) {
		lastRendered = time;
	}
	
	@Override
	public boolean readyToRender() {
		return (System.currentTimeMillis() > (lastRendered + renderInterval));
	}

	@Override
	public void setRenderInterval(int interval) {
		// Backdates lastRendered by a random fraction of the interval, e.g. interval 100 and a
		// draw of 0.4 give now-40, so it is first ready after about 60 ms.
		Random r = new Random();
		lastRendered = System.currentTimeMillis() - (int)(r.nextDouble() * interval); 
		this.renderInterval = interval;
	}

	@Override
	public void setRenderFormat(int format) {
		this.renderFormat = format;
	}

	@Override
	public int getRenderFormat() {
		return renderFormat;
	}

	@Override
	public Object getRenderingLock(){
		return this;
	}
}
