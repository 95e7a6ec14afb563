/*
 * Declares what a video renderer must offer: JMF Format negotiation, drawing JMF Buffer frames
 * onto an AWT Component, and separate display and source media sizes. It also covers clipping,
 * decimation, bit depth, a frame decoder hook and a render interval. The interface fixes no call
 * order and no meaning for the int results, so callers can rely only on these signatures.
 */
package prineto.comp.video.render;

import java.awt.Component;
import java.awt.Dimension;

import javax.media.Buffer;
import javax.media.Format;

import unnamed.FrameDecoder2;

public interface PrinetoRenderer {
    /**
     * The display size and the media size are separate pairs, so the drawn area can differ from
     * the source frame dimensions.
     */
    public void setSize(int width, int height);
    public Dimension getSize();
    public void setMediaSize(int width,int height);
    public Dimension getMediaSize();
   
    public int render(Buffer frame, boolean flush);
    
    public int renderInitialFrame(Buffer frame);
    
    public boolean isShowing();
    public void setShowing(boolean showing);
    
    public boolean isResizable();
    public void setResizable(boolean resizable);
    
    public int getCurrentFrameSize();
    public void setCurrentFrameSize(int _currentFrameSize);
    
    public Component getComponent();
    
    public Format[] getSupportedInputFormats();
    public Format setInputFormat(Format format);
    public Format getInputFormat();
    
    public void setDecimate(int decimate);
    public int getDecimate();
    
    public void setBpp(int bpp);
    public int getBpp();
    
    public void setBuffer(Buffer buffer);
    public void setClip(int x, int y, int width, int height);
    public Buffer getBuffer();
    public void reset();
    public void open();
    public void close();
    
    public void setDecoder(FrameDecoder2 decoder);
    
    public void setLastRendered(long lastRendered);
    public boolean readyToRender();
    
    public void setRenderInterval(int renderInterval);
    
    public void setRenderFormat(int format);
    public int getRenderFormat();
    
    /**
     * Returns a plain Object, so the implementation chooses which lock callers synchronize
     * rendering on.
     */
    public Object getRenderingLock();
}
