/*
 * Adapts the JMF DirectDraw renderer to PrinetoRenderer: render passes buffers to the inherited
 * doProcess, and the other interface members keep their values in plain fields. The first call to
 * getComponent replaces the listeners on the inherited component with this object, so resizing the
 * component updates the output size through setSize. The rendering lock is the component's AWT
 * tree lock.
 */
package prineto.preserve.renderer;

import com.sun.media.renderer.video.BasicVideoRenderer;
import com.sun.media.renderer.video.DDRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.Random;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.PlugIn;
import javax.media.format.RGBFormat;

import prineto.comp.video.render.PrinetoRenderer;

import unnamed.FrameDecoder2;

public class DXRenderer extends DDRenderer implements PrinetoRenderer, ComponentListener { 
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
	public Component getComponent(){
		// Read before super.getComponent, so a null value means the component is being created on
		// this call.
		Component oldComponent = component;
		
		Component newcomp = super.getComponent();
		// Only on first creation are the listeners registered by the superclass removed and this
		// added, so componentResized drives sizing; later calls return the component unchanged.
		if(oldComponent == null) {
			ComponentListener[] cl = newcomp.getComponentListeners();
			for(int i = 0; i < cl.length; i++) {
				newcomp.removeComponentListener(cl[i]);
			}
			newcomp.addComponentListener(this);
		}
		
		return newcomp;
	}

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
	public void setSize(int width, int height) {
		if(width > 0){
			this.width = width;
			outWidth = width;
		}
		if(height > 0){
			this.height = height;
			outHeight = height;
		}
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
		if(buffer != null && buffer.getFormat() instanceof RGBFormat){
			RGBFormat rgbf = (RGBFormat) buffer.getFormat();
			Format rgbformat = new RGBFormat(new Dimension(mediaWidth / decimate, mediaHeight / decimate), (mediaWidth / decimate) * (mediaHeight / decimate) * rgbf.getPixelStride(), rgbf.getDataType(), -1.0f, rgbf.getBitsPerPixel(), rgbf.getRedMask(), rgbf.getGreenMask(), rgbf.getBlueMask(), rgbf.getPixelStride(), (mediaWidth / decimate) * rgbf.getPixelStride(),  0, -1);	
			buffer.setFormat(rgbformat);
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
	public void setClip(int x, int y, int width, int height) {
		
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
	public Dimension myPreferredSize() {
		return (width == 0) ? super.myPreferredSize() : new Dimension(width, height);
	}

	@Override
	public Color getPreferredBackground() {
		return new Color(128, 128, 128);
	}

	@Override
	public void reset() {
		close();
		try{
			open();
		}catch(Exception ex){
			System.err.println("DXRenderer: Error opening renderer");
		}
	}

	@Override
	public void open() {
		try{
			super.open();
		}catch(Exception ex){
			System.err.println("DXRenderer: Error opening renderer");
			throw new RuntimeException(ex);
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
		return getComponent().getTreeLock();
	}

	@Override
	public void componentHidden(ComponentEvent e) {}

	@Override
	public void componentMoved(ComponentEvent e) {}

	@Override
	public void componentResized(ComponentEvent e) {
		Dimension d = e.getComponent().getSize();
		setSize(d.width, d.height);
	}

	@Override
	public void componentShown(ComponentEvent e) {}
}
