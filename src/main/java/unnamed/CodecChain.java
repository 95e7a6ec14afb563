/*
 * Decodes incoming RTP video packets and hands each finished frame to every renderer attached to
 * the chain. The constructor picks a platform renderer and a decoder whose output matches that
 * renderer, in YUV or RGB. processFrame feeds each packet to the decoder and, when a frame is
 * complete, fills a pooled buffer once per distinct decimation and render format. It queues those
 * buffers as one batch with the frame timestamp and records the timestamp for fillTimestamp. The
 * static useYuvRendering flag is set while a renderer is created and read later by the
 * constructor, createDecoder and setShowing, so renderer creation must come first.
 */
package unnamed;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.media.Buffer;
import javax.media.Codec;
import javax.media.Format;
import javax.media.format.H261Format;
import javax.media.format.RGBFormat;
import javax.media.format.UnsupportedFormatException;
import javax.media.format.VideoFormat;
import javax.media.format.YUVFormat;

import prineto.comp.video.render.PrinetoRenderer;
import prineto.util.ErrorMessage;
import prineto.util.OS;

/**
 * Decodes incoming video frames and distributes them to a set of renderers.
 */
public class CodecChain implements FrameProcessor {

    /**
     * Title and text of the one-time warning about an 8-bit screen, loaded in the static
     * initializer.
     */
    private static final String depthMessage;
    private static final String depthHeader;

    /**
     * Encoding string that getPayloadType maps to payload type 36, the type processFrame treats as
     * possibly holding several pending frames.
     */
    public static final String h264Encoding = "h264/rtp";

    public static final boolean debug = false;

    private static boolean advancedRendering;

    /**
     * Created by createDecoder from the stream encoding and the chosen render format, and used for
     * every decode and copy into frame buffers.
     */
    public FrameDecoder2 decoder = null;
    /**
     * Only read by close2, which closes every non-null entry.
     */
    public Codec[] codecs;
    public PrinetoRenderer primaryRenderer;

    /**
     * Every renderer fed by this chain, with primaryRenderer added first; the same Vector is
     * passed to each FrameBufferPool.
     */
    private Vector renderers;

    /**
     * Despite its name, this holds the YUV or RGB format that decoded frames are written in, taken
     * from the primary renderer's supported formats.
     */
    private VideoFormat inputFormat;
    /**
     * The stream's own encoding format, as passed to the constructor.
     */
    private VideoFormat format;

    /**
     * Hands out one buffer per decimation; it is rebuilt when the decoder reports 1 and set to
     * null by close2.
     */
    private FrameBufferPool frameBuffers;

    /**
     * Frames per second for throttled secondary renderers; static, so a change made by one
     * instance affects all later ones.
     */
    private static int renderFps = 15;
    private static int macRenderFps = 5; 
    /**
     * Set once by close2; after that processFrame returns at once.
     */
    private boolean closed = false;


    /**
     * Present only while an H.261-format renderer needs packet-level frames; all access goes
     * through depacketizerLock.
     */
    private H261Depacketizer depacketizer;
    private final Object depacketizerLock = new Object();

    /**
     * lastTimestamp and lastTimeMillis form one pair, written by processFrame and read by
     * fillTimestamp, both under timeLock so readers never see half an update.
     */
    private int lastTimestamp;
    private long lastTimeMillis;
    private final Object timeLock = new Object();

    /**
     * Static and written by createRenderer, so the last renderer created decides the mode used by
     * later decoders and by setShowing.
     */
    private static boolean useYuvRendering;
    private static boolean timingEnabled = false;
    /**
     * Makes the 8-bit depth warning appear at most once per process, whatever the number of
     * chains.
     */
    private static boolean colorDepthWarned = false;

    private static final boolean windows = OS.isWindows();
    private static final boolean solaris = OS.isSolaris();
    private static final boolean linux = OS.isLinux();
    private static final boolean macintosh = OS.isMacintosh();

    /**
     * Throws UnsupportedFormatException if the format or its size is null. The renderer gets the
     * requested size, but the frame pool is always built at 352 by 288.
     */
    public CodecChain(VideoFormat inputFormat, Dimension size, Integer hiResClientID) throws UnsupportedFormatException {
        if (inputFormat == null || inputFormat.getSize() == null) 
            throw new UnsupportedFormatException(inputFormat);
        this.format = inputFormat;
        renderers = new Vector();

        // Create renderer.
        if (OS.isMacintosh()) {
            // When OS.isMacintosh() is true the renderer is asked for "yuv" whatever the stream
            // encoding is.
            primaryRenderer = createRenderer(new Dimension(size.width, size.height), "yuv");
        } else {
            primaryRenderer = createRenderer(new Dimension(size.width, size.height),
                    inputFormat.getEncoding());
        }
        renderers.addElement(primaryRenderer);
        Format[] formats = primaryRenderer.getSupportedInputFormats();

        // Determine screen format for decoding.
        // Get the screen format.
        if (OS.isMacintosh() || useYuvRendering) {
            for (int i = 0; i < formats.length; i++) {
                if (formats[i] instanceof YUVFormat) {
                    this.inputFormat = (VideoFormat) formats[i];
                    break;
                }
            }
        } else {
            for (int i = 0; i < formats.length; i++) {
                if (formats[i] instanceof RGBFormat) {
                    this.inputFormat = (VideoFormat) formats[i];
                    break;
                }
            }
        }

        // Get the decoder.
        decoder = createDecoder(inputFormat, this.inputFormat);
        primaryRenderer.setDecoder(decoder);

        if (decoder == null)
            System.err.println("ERROR instanciate DECODER");

        // Create frame buffers.
        frameBuffers = new FrameBufferPool(352, 288,
                this.inputFormat, renderers, hiResClientID);

        // On these platforms H.261 streams lower the static throttle rate from 15 to 5 frames per
        // second.
        if (OS.isMacintosh() && "h261/rtp".equals(this.format.getEncoding()))
            renderFps = macRenderFps;
    }

    /**
     * Fills in the timestamp of the last rendered frame and the time it was rendered.
     *
     * @param timestampTime
     */
    public void fillTimestamp(RtpTime timestampTime) {
        // The pool delay is added only when timing is enabled; otherwise the reported time is just
        // when the last batch was queued.
        int frameBufferOwd = 0;
  
        // Fetch frame buffer one-way-delay.
        if (frameBuffers != null && timingEnabled)
            frameBufferOwd = frameBuffers.getDelay();

        synchronized (timeLock) {
            timestampTime.set(lastTimestamp, lastTimeMillis + frameBufferOwd);
        }
    }

    /**
     * Used to synchronize the frame renderer to a master playback time.
     *
     * @param masterCurrentTimeMillis
     */
    public void setPlaybackTime(long masterCurrentTimeMillis) {
        // Does nothing unless timing is enabled and a frame pool exists.
        if (frameBuffers != null && timingEnabled)
            frameBuffers.setPlaybackTime(masterCurrentTimeMillis);
    }

    /**
     * Used to set the media time base of the first frame.
     *
     * @param masterStartTimeMillis
     */
    public void setTimeBase(long masterStartTimeMillis) {
        if (frameBuffers != null && timingEnabled)
            frameBuffers.setTimeBase(masterStartTimeMillis);
    }

    /**
     * Flush frame buffers.
     */
    public void flushBuffers() {
        if (frameBuffers != null)
            frameBuffers.flush();
    }

    /**
     * Sets the render interval of the primary renderer.
     *
     * @param interval
     */
    public void setRenderInterval(int interval) {
        primaryRenderer.setRenderInterval(interval);
    }

    /**
     * The primary renderer keeps its own interval. Others get 1000 / renderFps milliseconds when
     * throttled, e.g. 1000 / 15 = 66 ms (integer division) or 1000 / 5 = 200 ms, and 0 when not.
     */
    public void setRenderThrottled(boolean throttled) {
        for (Enumeration e = renderers.elements(); e.hasMoreElements();) {
            PrinetoRenderer renderer = (PrinetoRenderer) e.nextElement();
            if (renderer == primaryRenderer)
                continue;
            renderer.setRenderInterval(throttled ? 1000 / renderFps : 0); // interval in milliseconds
        }
    }

    /**
     * Adds an additional renderer.
     *
     * @param renderer
     */
    public void addRenderer(PrinetoRenderer renderer, Integer hiResClientID) {

        // Only an alias: renderers passed to the pool and to processFrame are the same Vector.
        Vector hiResRenderers = renderers;


        // -- Add renderer only if not yet present.
        if (!hiResRenderers.contains(renderer)) {

            // -- Instantiate frame buffers if not instantiated.
            if (frameBuffers == null) {
                frameBuffers = new FrameBufferPool(352, 288, inputFormat,
                        hiResRenderers, hiResClientID);
            }

            // A new renderer is first primed with the most recently decoded picture, so it can
            // show an image before the next frame arrives.
            if (OS.isMacintosh()) {
                if (decoder != null) {
                    // An H.261-format renderer needs whole frames from the depacketizer, so one is
                    // created if none exists.
                    if (renderer.getInputFormat() instanceof H261Format) {
                        synchronized (depacketizerLock) {
                            if (depacketizer == null)
                                depacketizer = new H261Depacketizer();
                        }
                    }

                    Buffer frameBuffer = frameBuffers.getBuffer(renderer.getDecimate());
                    if (frameBuffer != null) {
                        // The buffer is filled at this renderer's decimation before its decoder
                        // and media size are set from the same decoder.
                        decoder.decodeYuv(frameBuffer.getData(), renderer.getDecimate(), 5);
                        renderer.setDecoder(decoder);
                        renderer.setMediaSize(decoder.getWidth(), decoder.getHeight());

                        if (renderer.isShowing()) {
                            if (renderer.getInputFormat() instanceof H261Format) {
                                renderer.renderInitialFrame(frameBuffer);
                            } else {
                                renderer.render(frameBuffer, true);
                            }
                        }
                        // The primed buffer goes back to the pool here, unlike processFrame, which
                        // passes its buffers on in a batch.
                        frameBuffers.releaseBuffer(frameBuffer, renderer.getDecimate());
                    }
                }
            } else {
                // Holding the renderer's rendering lock keeps this priming render from overlapping
                // the renderer's own use of its buffers.
                synchronized(renderer.getRenderingLock()) {
                    Buffer frameBuffer = frameBuffers.getBuffer(renderer.getDecimate());
                    if (frameBuffer != null) {
                        if (renderer.getInputFormat() instanceof RGBFormat) {
                            decoder.decodeRgb(frameBuffer.getData(), renderer.getDecimate(), renderer.getBpp());
                        } else if (renderer.getInputFormat() instanceof YUVFormat) {
                            decoder.copyYuv(frameBuffer.getData());
                        } else {
                            System.out.println("CodecChain, unknown video format: " + renderer.getInputFormat());
                        }                    

                        if (renderer.isShowing()) {
                            // A non-zero result from render makes the renderer reset.
                            if (renderer.render(frameBuffer, true) != 0)
                                renderer.reset();
                        }
                        frameBuffers.releaseBuffer(frameBuffer, renderer.getDecimate());
                    }
                }
            }

            // Add renderer to list.
            hiResRenderers.addElement(renderer);

        }

    }

    public void removeRenderer(PrinetoRenderer r) {
        renderers.removeElement(r);
        // With one renderer or none left, the depacketizer is dropped; a later H.261 renderer
        // added through addRenderer creates a new one.
        if (OS.isMacintosh() && renderers.size() <= 1) {
            synchronized (depacketizerLock) {
                depacketizer = null;
            }
        }
    }

  /**
   * Maps the stream encoding to a payload type number, e.g. "h261/rtp" gives 31. A null format or
   * encoding, or any unlisted encoding, gives -1.
   */
  private int getPayloadType(VideoFormat format) {
    int pt = -1;
    if (format == null || format.getEncoding() == null) {
      return pt;
    }
    
    if(h264Encoding.equals(format.getEncoding())) {
      pt = 36;
    } else if ("h261/rtp".equals(format.getEncoding())) {
      pt = 31;
    } else if ("jpeg/rtp".equals(format.getEncoding())) {
      pt = 26;
    } else if(format.getEncoding().compareTo("DIV3")==0) {
      pt = 96; // DIV3 RTP payload, dynamic pt
    }
    return pt;
  }

    /**
     * Masks of -1 mean YUV output. Otherwise renderFormat must be an RGBFormat, whose red, green
     * and blue masks set the output pixel layout.
     */
    public FrameDecoder2 createDecoder(VideoFormat inputFormat, VideoFormat renderFormat) {
    int payloadType = getPayloadType(inputFormat);
    ColorConverter converter = null;

    if (converter == null) {
      if (OS.isMacintosh() || useYuvRendering) {
        converter = new ColorConverter(-1, -1, -1, payloadType);
      } else {
        converter = new ColorConverter(
            ((RGBFormat) renderFormat).getRedMask(),
            ((RGBFormat) renderFormat).getGreenMask(),
            ((RGBFormat) renderFormat).getBlueMask(),
            payloadType);
      }
    }
    return converter;
  }

    /**
     * Chooses the platform code from the static OS flags and returns null when no flag is set or
     * instantiation fails.
     */
    public PrinetoRenderer createRenderer(Dimension size, String encoding) {
    PrinetoRenderer r = null;
    if (windows) {
      r = createRendererForPlatform(514, encoding);
    } else if (solaris) {
      r = createRendererForPlatform(257, encoding);
    } else if (linux) {
      r =  createRendererForPlatform(770, encoding);
    } else if (macintosh) {
      r =  createRendererForPlatform(1283, encoding);
    }

    if(r == null) {
      return null;
    }

    // Check if we have a good yuv-renderer:
    VideoFormat[] vfs = (VideoFormat[]) r.getSupportedInputFormats();
    VideoFormat yuvv = null;

    // Picks the first supported format that fits: an H.261 format when the encoding is "h261/rtp",
    // or else any YUV format. The order of the renderer's list decides which one wins.
    if (OS.isMacintosh() || advancedRendering) {
      for(int i=0; i<vfs.length; ++i) {
        // A null encoding is treated as "yuv", so only the YUV branch can match.
        if(encoding==null) {
          encoding="yuv";
        }
        if ("h261/rtp".equals(encoding) && vfs[i] instanceof H261Format) {
          yuvv = createH261Format(size.width, size.height);
          r.setInputFormat(yuvv);
          r.setRenderFormat(0);
          r.setDecimate(1);
          r.setSize(size.width, size.height);
          useYuvRendering = false;
          break;
        } else if(vfs[i] instanceof YUVFormat) {
          yuvv = createYuvFormat(size.width, size.height);
          r.setInputFormat(yuvv);
          r.setSize(size.width, size.height);
          r.setRenderFormat(1);
          // Decimation is 352 divided by the width in integer arithmetic: width 352 gives 1, 176
          // gives 2, and any width above 352 gives 0.
          r.setDecimate(352 / size.width);
          // YUV rendering is switched on here only when OS.isMacintosh() is false.
          useYuvRendering = !OS.isMacintosh();
          break;
        }     
      
      }
    }

    // With no YUV or H.261 match, the first RGB format is rebuilt at the requested size. E.g. 176
    // by 144 with pixel stride 4 gives a buffer of 101376 bytes and a line stride of 704.
    if(yuvv==null) { // Find a RGB-renderer:
      if (advancedRendering) {
        System.out.println("Cannot find yuvrendering.");
      }
      useYuvRendering = false;
      for(int i=0; i<vfs.length; ++i) {
        if(vfs[i] instanceof RGBFormat) {
          RGBFormat rgbv = new RGBFormat(size,
                                         size.width*size.height*((RGBFormat)vfs[i]).getPixelStride(), // computeBufferSize
                                         ((RGBFormat)vfs[i]).getDataType(),
                                         -1, // frameRate
                                         ((RGBFormat)vfs[i]).getBitsPerPixel(),
                                         ((RGBFormat)vfs[i]).getRedMask(),
                                         ((RGBFormat)vfs[i]).getGreenMask(),
                                         ((RGBFormat)vfs[i]).getBlueMask(),
                                         ((RGBFormat)vfs[i]).getPixelStride(), // pixelStepSize
                                         size.width*((RGBFormat)vfs[i]).getPixelStride(), // lineStrideSize
                                         0, // flipped
                                         Format.NOT_SPECIFIED);
          r.setInputFormat(rgbv);
          r.setRenderFormat(1);
          r.setDecimate(352 / size.width);
          r.setBpp(rgbv.getBitsPerPixel());
          return r;
        }
      }
    }
    // Reached when no format matched; the renderer comes back without an input format set.
    return r;
  }

    private PrinetoRenderer createRendererForPlatform(int os, String encoding) {
    PrinetoRenderer r = null;
      switch(os) {
        case 257:
          if(false) {
            r = instantiateRenderer("prineto.preserve.renderer.XILRenderer");
          } else {
            r = instantiateRenderer("prineto.preserve.renderer.XRenderer");
          }
          return r;
        case 514:
          // The screen's pixel depth decides the path: 8 bits shows the warning once, and only a
          // depth above 8 tries the first class. If that class is not tried or fails, the second
          // class name is used.
          int bitDepth = Toolkit.getDefaultToolkit().getColorModel().getPixelSize();
          if (bitDepth == 8 && !colorDepthWarned) {
            ErrorMessage.showErrorMessage(
              null,
              depthHeader,
              depthMessage,
              ""
            );
            colorDepthWarned = true;
          }
          if (bitDepth > 8) {
            r = instantiateRenderer("prineto.preserve.renderer.DXRenderer");
          }
          if (r == null) {
            System.err.println("Error instanciating DXRenderer, using GDIRenderer");
            r = instantiateRenderer("prineto.preserve.renderer.GDIRenderer");
          }
          return r;
        case 770:
          return instantiateRenderer("prineto.preserve.renderer.XRenderer");
        case 1283:
          return instantiateRenderer("prineto.preserve.renderer.CocoaCanvas");
        default:
          // Unknown codes log and return null, which createRenderer passes on.
          System.err.println("Error finding renderer for "+os+"/"+encoding);
          return null;
      }
  }

    /**
     * Renderer classes are loaded by name at runtime, so a class absent from the classpath fails
     * only here, when it is chosen.
     */
    private static PrinetoRenderer instantiateRenderer(String className) {
    Object o = null;
    try {
      // Any exception, including a class that is not a PrinetoRenderer, is caught here. The
      // result is null plus a message on stderr.
      o = Class.forName(className).newInstance();
      return (PrinetoRenderer)o;
    } catch(Exception e) {
      System.err.println("Error instansiating '"+className+"' "+e);
    }
    return null;
  }

    // always refers to primaryRenderer
    public Component getComponent() {
        return primaryRenderer.getComponent();
    }

    /**
     * Synchronized with close2, so a chain cannot be closed part-way through a frame. It returns 0
     * on every path.
     */
    public synchronized int processFrame(ControlPacket rtp, boolean lastPartInFrame, boolean forcedSync) {
        int ret = 0;
        if (closed)
            return ret;

        // Without a depacketizer, a frame is treated as complete when the caller marks the last
        // part. With one, its depacketize result replaces that value.
        int renderState = lastPartInFrame ? 1 : 0; // 1=renderNow, 2=processMore
        int decodeInfo = decoder.decode(rtp);
        // A decode result of 1 makes the pool be rebuilt, keyed by this packet's ssrc.
        if (decodeInfo == 1 && frameBuffers != null) {
        // Remove old frame buffers.
        frameBuffers.dispose();  

        // Re-instantiate frame buffers.
        frameBuffers = null;
        frameBuffers = new FrameBufferPool(352, 288,
                                   inputFormat, renderers, new Integer(rtp.ssrc));
        }
    

        // Depacketize and add partial frame to frame buffers.
        synchronized (depacketizerLock) {
            if (depacketizer != null)
                renderState = depacketizer.depacketize(rtp);
        }

        // Render if new frame is all here.
        if (renderState > 0) {
            boolean process_more = true;
            // For payload type 36 with no pending frames nothing is rendered. For other types the
            // loop below runs at least once, then repeats while the decoder has frames pending.
            if(rtp.payloadType == 36 && decoder.getPendingFrames() == 0)  {
            process_more = false;
            }
            while (process_more) {
                // Use buffer for renderers.
                // Render frame.
                Enumeration renderEnumer = renderers.elements();
                // Created only when a renderer is ready, so a pass with no ready renderer queues
                // nothing and leaves the last timestamp unchanged.
                RenderBatch renderBatch = null;
                while (renderEnumer.hasMoreElements()) {

                    // Get renderers.
                    PrinetoRenderer frameRenderer = (PrinetoRenderer) renderEnumer.nextElement();
                    if (!frameRenderer.readyToRender()) {
                        continue;
                    }
                    // Get renderer decimation.
                    int dimension = frameRenderer.getDecimate();

                    if (renderBatch == null)
                        renderBatch = new RenderBatch(rtp.timestamp, 3);

                    // Renderers sharing a decimation and render format share one buffer, so each
                    // such pair is decoded only once per frame.
                    if (renderBatch.contains(dimension, frameRenderer.getRenderFormat()))
                        continue;

                    // Get data buffer.  
                    Buffer frameBuffer = frameBuffers.getBuffer(dimension);
                    if (frameBuffer == null) {
                        continue;
                    }

                    // Fill data buffer in the renderer's input format.
                    if (frameRenderer.getInputFormat() instanceof RGBFormat) {
                        // The bit depth comes from the chain's render format, not from the
                        // renderer.
                        decoder.decodeRgb(frameBuffer.getData(), dimension, ((RGBFormat) inputFormat).getBitsPerPixel());
                        renderBatch.add(frameBuffer, dimension, frameRenderer.getRenderFormat());

                    } else if (frameRenderer.getInputFormat() instanceof YUVFormat) {
                        decoder.decodeYuv(frameBuffer.getData(), dimension, 5);
                        renderBatch.add(frameBuffer, dimension, frameRenderer.getRenderFormat());

                    } else if (frameRenderer.getInputFormat() instanceof H261Format) {
                        // Add completed H.261 frames to frame buffers.
                        synchronized (depacketizerLock) {
                            if (depacketizer != null) {
                                depacketizer.readFrame(frameBuffer);
                                renderBatch.add(frameBuffer, dimension, frameRenderer.getRenderFormat());
                                // With H.261 we need to check for additional frames.
                                if (renderState == 2)
                                    renderState = depacketizer.depacketize(rtp);
                            } else {
                                System.out.println("Error, no RTP depacketizer for H.261.");
                            }       
                        }

                    } else {
                        System.out.println("Unknown video format: " + frameRenderer.getInputFormat());
                    }
                }

                // Get current frame timestamp.
                int curtimestamp;
                if(rtp.payloadType == 36) {
                    // For type 36 the decoder supplies the timestamp of the frame it produced,
                    // since one packet may yield several frames.
                    curtimestamp = decoder.getTimestamp();
                } else {
                    curtimestamp = rtp.timestamp;
                }

                if (renderBatch != null) {
                    // Store in batch queue.
                    frameBuffers.enqueue(renderBatch, curtimestamp);
                    synchronized (timeLock) {
                        lastTimestamp = curtimestamp;
                        lastTimeMillis = System.currentTimeMillis();
                    }
                }

                if (decoder.getPendingFrames() == 0) {
                    process_more = false;
                }
            }

        }
        return ret;
    }

    public void setShowing(boolean on) {

        // When showing starts (except when OS.isMacintosh() is true), the newest decoded picture
        // is redrawn into the primary renderer first, so the window does not start blank.
        if(frameBuffers!=null && on && !OS.isMacintosh()) {
            synchronized(primaryRenderer.getRenderingLock()) {
                // Get image data for the primary renderer's decimation.
                Buffer frameBuffer = frameBuffers.getBuffer(primaryRenderer.getDecimate()); 
                if (frameBuffer != null) {
                    // Fill restored buffer.
                    if (useYuvRendering) {
                        decoder.copyYuv(frameBuffer.getData()); 
                    } else {
                        decoder.decodeRgb(frameBuffer.getData(), primaryRenderer.getDecimate(), primaryRenderer.getBpp()); 
                    } 
                    if (primaryRenderer.render(frameBuffer, true) != 0) {
                        primaryRenderer.reset();
                    }
                    frameBuffers.releaseBuffer(frameBuffer, primaryRenderer.getDecimate());
                }
            }
        }
        // The renderer's showing state changes on every call, whether or not a redraw happened.
        primaryRenderer.setShowing(on);
    }
    
    public boolean isShowing() {
        return primaryRenderer.isShowing();
    }
    
    /**
     * Runs once; later calls do nothing. Parts are released in order: depacketizer, pool, decoder,
     * codecs, the renderer list. The primary renderer is closed only when OS.isWindows() or
     * OS.isMacintosh() is true.
     */
    public synchronized void close2() {
        if (!closed) {
            closed = true;
            synchronized (depacketizerLock) {
                depacketizer = null;
            }
            if (frameBuffers != null) {
                frameBuffers.dispose();
                frameBuffers = null;
            }
            if (decoder != null) {          
                decoder.close();
                decoder = null;
            }

            if (codecs != null) {
                for (int i = 0; i < codecs.length; i++) {
                    if (codecs[i] != null) {
                        codecs[i].close();
                    }
                }
            }
            if (renderers != null) {
                renderers.removeAllElements();
            }
            if (primaryRenderer != null && (OS.isWindows() || OS.isMacintosh())) {
                primaryRenderer.close();
            }
        }
    }
    
    /**
     * Planar layout with Y first. E.g. 176 by 144 in 4:2:0 gives U at 25344, V at 31680 and 38016
     * bytes in all. The 4:2:2 case gives V at 38016 and 50688 bytes.
     */
    public static YUVFormat createYuvFormat(int width, int height) {
    if(OS.isMacintosh()) {
            return new YUVFormat(new Dimension(width, height),
                                 width*height*2,                  // maxDataLength
                                 Format.byteArray,                
                                 Format.NOT_SPECIFIED,            // frameRate
                                 YUVFormat.YUV_422,               // yuvType
                                 width,                           // strideY
                                 width/2,                         // strideUV
                                 0,                               // offsetY
                                 width*height,                    // offsetU
                                 (int) (width*height*1.5));       // offsetV
        } 

        return new YUVFormat(new Dimension(width, height),
                             (int) (width*height*1.5),            // maxDataLength
                             Format.byteArray,                    
                             Format.NOT_SPECIFIED,                // frameRate
                             YUVFormat.YUV_420,                   // yuvType
                             width,                               // strideY
                             width/2,                             // strideUV
                             0,                                   // offsetY
                             width*height,                        // offsetU
                             (int) (width*height*1.25));          // offsetV
    }

  /**
   * Allows up to four bytes per pixel, e.g. 101376 bytes for 176 by 144.
   */
  public static H261Format createH261Format(int width, int height) {
    return new H261Format(
            new Dimension(width, height),  // Size
            width * height * 4,  // MaxDataLength
            Format.byteArray, // DataType
            Format.NOT_SPECIFIED, // FrameRate
            0); // Type
  }

    public static boolean isAdvancedRendering() {
    return advancedRendering;
  }

    public static void setDebugLogging(final boolean enable) {
    }
    public static void disableAdvancedRendering(boolean yes) {
        advancedRendering = false;
    }

    public static boolean isTimingEnabled() {
        return timingEnabled;
    }

    /**
     * Static, so it changes timing for every chain. fillTimestamp, setPlaybackTime and setTimeBase
     * read it on each call.
     */
    public static void setTimingEnabled(final boolean timingEnabled) {
        CodecChain.timingEnabled = timingEnabled;
    }

  /**
   * Loads the color depth warning messages and the advanced rendering setting.
   */
  static {
    // Both strings must exist in the bundle. getString throws on a missing key, and that would
    // stop this class from loading.
    ResourceBundle b = Messages.getBundle();
    depthMessage = b.getString("colorDepthMessage");
    depthHeader = b.getString("colorDepthHeader");

    int i = 0;
    PreferenceStore prefs = PreferenceStore.getInstance();
    if (windows)
      i = 0;
    if (i != 0 && prefs.hasSetting("prineto.video.advanced_rendering")) {
      advancedRendering = prefs.getBoolean("prineto.video.advanced_rendering", false);
    } else {
      advancedRendering = false;
    }
  }
}
