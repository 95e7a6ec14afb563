/*
 * Shows a remote desktop framebuffer as a drawable, movable shape and turns local keyboard and
 * mouse input into remote-desktop client messages. Incoming operations go through applyOperation:
 * offsets and user activation change state, palette and rectangle updates are parsed by a
 * MessageCodec built from the pixel format, and rectangles are painted into an int pixel array
 * that a PixelSource-backed image exposes and that is then copied onto the BufferedImage that draw
 * paints. Going the other way, handleEvent encodes input as client-message operations, but only
 * while the local user is active. writeData and readData serialize bounds, offset, pixel format,
 * encoded pixels and palette in the same fixed order. messageCodec is assigned only in readData,
 * so readData has to run before any update, palette or server operation is applied.
 */
package unnamed;

import java.awt.AWTKeyStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageObserver;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.Vector;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * 
 * This class draws a remote VNC screen. It depends on the VNC modules for
 * its data and protocol.
 * 
 */
public class VncImage extends FilledBoxShape 
{

    /**
     * Shared prototype instance, returned by getTemplate.
     */
    public static final VncImage instance = new VncImage();
    
    /**
     * Composite image that draw paints; resetBuffers rebuilds it at the current bounds size, which
     * discards whatever was painted before.
     */
    public BufferedImage image;
    public ImageObserver observer;
    private ColorModel colorModel;
    /**
     * Row-major pixels of the image, each stored as 0x00RRGGBB, with a row length of right - left.
     * drawRawRectangle and the decoder write here, and pixelSource exposes the array to
     * offscreenImage.
     */
    private int[] pixels;
    /**
     * Entries are 0x00RRGGBB, indexed by 8-bit pixel values. The array is filled by updatePalette,
     * replaced by readData, or built as a default by pixelToColor when no palette has arrived.
     */
    private int[] palette;
    /**
     * Produces offscreenImage from the pixels array; its update call marks a region as changed so
     * the next drawImage picks up new values.
     */
    private PixelSource pixelSource;
    private Image offscreenImage;
    /**
     * Graphics of image; every update path paints through it, and drawRawRectangle and readData
     * temporarily replace its clip.
     */
    private Graphics2D graphics;
    
    private PixelFormat pixelFormat;
    
    private MessageCodec messageCodec;
    
    /**
     * Margins are used only by drawHandles and getFullBounds, so the outline and the reported
     * bounds agree.
     */
    private int marginX = 5;
    private int marginY = 5;
    
    /**
     * Set and cleared only by user-on and user-off operations that carry the local stamp; server
     * messages and input translation are ignored while it is false.
     */
    public  boolean active = false;
    
    /**
     * Position of the remote screen relative to this image's origin. It is subtracted from every
     * incoming rectangle, and it is serialized by writeData and by the offset operation.
     */
    private Point offset = new Point();
    /**
     * Decides whether writeData includes the palette. updatePalette and readData set it, and no
     * method here resets it.
     */
    private boolean paletteDirty = false;
    
    private PixelEncoder encoder;
    private PixelDecoder decoder;
    
    /**
     * Modifier state carried between events; each translateModifiers call receives the previous
     * value and returns the new one.
     */
    private int keyState;
    /**
     * Written as the pixel-section flag in writeData. It stays 0, the only flag that readData
     * decodes.
     */
    private byte compression = 0;
    
    /**
     * Template events set by setCopyKey, setCutKey and setPasteKey. handleEvent compares against
     * them and createKeyMessages replays them.
     */
    public static KeyEvent copyKeyEvent;
    public static KeyEvent cutKeyEvent;
    public static KeyEvent pasteKeyEvent;


    /**
     * One-byte payloads of clipboard operations; createKeyMessages maps the copy, cut and paste
     * codes back to the stored template events.
     */
    public static final byte TYPE_NONE = 0x00;
    public static final byte TYPE_UNSET = (byte) 0xFF;
    public static final byte TYPE_COPY = 0x01;
    public static final byte TYPE_CUT = 0x02;
    public static final byte TYPE_PASTE = 0x03;



    // Helpers for inflating data.
    private static final Object inflateLock = new Object();
    /**
     * Output buffer shared by every inflate call; it starts at 64 KiB and keeps any growth for
     * later calls.
     */
    private static byte[] inflateBuffer;
    private static Inflater inflater;



    /**
     * Builds a synthetic event from the stroke: strokes that fire on release become KEY_RELEASED
     * and all others KEY_PRESSED, with a zero timestamp. The cut and paste setters below work the
     * same way.
     */
    public static void setCopyKey(AWTKeyStroke key,
                                  Component source) {
        int id = (key.isOnKeyRelease()) ? KeyEvent.KEY_RELEASED
                : KeyEvent.KEY_PRESSED;
        VncImage.copyKeyEvent = new KeyEvent(source, id, 0L,
                key.getModifiers(), key.getKeyCode(), key.getKeyChar());
    }



    public static void setCutKey(AWTKeyStroke key,
                                 Component source) {
        int id = (key.isOnKeyRelease()) ? KeyEvent.KEY_RELEASED
                : KeyEvent.KEY_PRESSED;
        VncImage.cutKeyEvent = new KeyEvent(source, id, 0L,
                key.getModifiers(), key.getKeyCode(), key.getKeyChar());
    }



    public static void setPasteKey(AWTKeyStroke key,
                                   Component source) {
        int id = (key.isOnKeyRelease()) ? KeyEvent.KEY_RELEASED
                : KeyEvent.KEY_PRESSED;
        VncImage.pasteKeyEvent = new KeyEvent(source, id, 0L,
                key.getModifiers(), key.getKeyCode(), key.getKeyChar());
    }



    /**
     * handleEvent compares PaintState.getSelectedType() to this same 18, so input reaches the
     * remote screen only while this tool type is selected.
     */
    public int getType() { return 18; }
    
    
    
    /**
     * The copy keeps bounds and state from super.clone but drops buffers, codec, format and
     * observer, so it is rebuilt by readData and resetBuffers rather than sharing arrays with this
     * instance. The offset is cloned because setOffset mutates the Point in place.
     */
    public Object clone() {
        VncImage clone = (VncImage) super.clone();
        
        clone.pixelFormat = null;
        clone.colorModel = null;
        clone.pixels = null;
        clone.palette = null;
        clone.pixelSource = null;
        clone.offscreenImage = null;
        clone.graphics = null;
        clone.messageCodec = null;
        clone.image = null;
        clone.observer = null;
        clone.offset = (Point) this.offset.clone();
        
        return clone;
    }



    public void setPixelFormat(PixelFormat pixelFormat) {
        this.pixelFormat = pixelFormat;
    }
    
    
    
    public void setOffset(int x, int y) {
        this.offset.setLocation(x, y);
    }



    /**
     * Returns a new Point, so callers cannot move the shape by mutating the result.
     */
    public Point getPosition() { return new Point(this.left, this.top); }
    
    
    
    /**
     * Returns false only when a move or user payload cannot be parsed. Client-message and
     * clipboard operations return ImageManager's result, unknown codes go to the superclass, and
     * every other handled case returns true, even when decoding printed an error.
     */
    public boolean applyOperation(Operation message) {
        switch (message.opCode) {
            case Operation.OP_OFFSET: // move
                try {
                    // The payload is two big-endian shorts, x then y, the layout that
                    // buildUpdateOperation writes.
                    DataInputStream distream =
                            new DataInputStream(
                           new ByteArrayInputStream(message.data));
                    this.setOffset(distream.readShort(), distream.readShort());
                } catch (IOException ioe) {
                    System.err.println("VNCImage: Error parsing move op." + "<"
                            + ioe + ">");
                    return false;
                }
                break;

            case Operation.OP_USER_ON: // user on
                try {
                    DataInputStream distream =
                            new DataInputStream(
                           new ByteArrayInputStream(message.data));
                    // The payload is one int user id. Ids other than the local stamp are ignored,
                    // yet the operation still counts as applied.
                    int userId = distream.readInt();
                    if (PaintState.localStamp == userId) {
                        this.active = true;
                    }
                } catch (IOException ioe) {
                    System.err.println("VNCImage: Error parsing user."
                        + "<" + ioe + ">");
                    return false;
                }
                break;

            case Operation.OP_USER_OFF: // user off
                try {
                    DataInputStream distream =
                            new DataInputStream(
                           new ByteArrayInputStream(message.data));
                    int userId = distream.readInt();
                    if (PaintState.localStamp == userId) {
                        this.active = false;
                    }
                } catch (IOException ioe) {
                    System.err.println("VNCImage: Error parsing user."
                            + "<" + ioe + ">");
                    return false;
                }
                break;
                
            case Operation.OP_IMAGE_UPDATE: // image update
                try {
                    // An out-of-range rectangle only prints a stack trace; rectangles drawn before
                    // it in the same message stay painted.
                    applyUpdate(message.data);
                } catch (ArrayIndexOutOfBoundsException aioob) {
                    aioob.printStackTrace();
                }
                break;
            
            case Operation.OP_COMPRESSED_IMAGE_UPDATE: { // compressed image update
                // If decompression fails, inflate hands back the compressed bytes, and
                // applyUpdate's parse of them then fails and returns.
                byte[] inflated = inflate(message.data, 0, message.data.length);
                try {
                    applyUpdate(inflated);
                } catch (ArrayIndexOutOfBoundsException aioob) {
                    aioob.printStackTrace();
                }
                break;
            }

            case Operation.OP_PALETTE: // palette
                updatePalette(message.data);
                break;

            case Operation.OP_VNC_CLIENT_MESSAGE: // viewer's key or pointer
            case Operation.OP_CLIPBOARD: // viewer's copy, cut or paste
                return ImageManager.getInstance().receive(this, message);
                
            case Operation.OP_VNC_SERVER_MESSAGE: // server message
                // Server messages are dropped entirely while the local user is inactive.
                if (active) {
                    try {
                        DataInputStream distream = new DataInputStream(
                            new ByteArrayInputStream(message.data));
                        
                        RFBMessage rfbMessage = messageCodec.readMessage(distream);
                    
                        // The message type numbers follow the RFB server messages: 3 carries cut
                        // text, 2 is the bell.
                        switch (rfbMessage.messageType) {

                            case 3:
                                String clipboardValue =
                                        new String(
                                        ((ClipboardMessage) rfbMessage)
                                        .text);
                                try {
                                    // getSystemClipboard().setContents throws
                                    // IllegalStateException when the clipboard is unavailable;
                                    // that case is only logged here.
                                    Toolkit.getDefaultToolkit()
                                        .getSystemClipboard().setContents(
                                            new StringSelection
                                            (clipboardValue), null);
                                } catch (IllegalStateException ise) {
                                    ise.printStackTrace();
                                }
                                break;
                                
                            case 2:
                                // Server has beeped the bell.
                                Toolkit.getDefaultToolkit().beep();
                                break;
                                
                            default:
                                System.err.println("VNCImage: Unknown server"
                                            + " action: "
                                            + rfbMessage.messageType);
                                break;
                        }
                    } catch (IOException ioe) {
                        System.err.println("VNCImage: Error parsing op"
                                + " data as message." + "<" + ioe + ">");
                    }
                }
                break;
            default:
                return super.applyOperation(message);
        }
        return true;
    }



    /**
     * Image, compressed-image and palette operations yield null. For an offset operation, the
     * result carries the current offset in the layout that applyOperation reads, so replaying it
     * returns the shape to where it is now.
     */
    public Operation buildUpdateOperation(Operation message) {
        Operation response = null;
        switch (message.opCode) {
            case Operation.OP_IMAGE_UPDATE:
                break;
            case Operation.OP_COMPRESSED_IMAGE_UPDATE:
                break;
            case Operation.OP_PALETTE:
                break;
            case Operation.OP_OFFSET:
                try {
                    ByteArrayOutputStream bytearraystream
                            = new ByteArrayOutputStream();
                    DataOutputStream distream = new DataOutputStream
                            (bytearraystream);
                    distream.writeShort(this.offset.x);
                    distream.writeShort(this.offset.y);
                    bytearraystream.flush();
                    response = new Operation(Operation.OP_OFFSET,
                            message.start, message.end,
                            bytearraystream.toByteArray(), false);
                } catch (IOException ioe) {
                    System.err.println("VNCImage: Error creating reverse for"
                            + " move op." + "<" + ioe + ">");
                }
                break;
            default:
                return super.buildUpdateOperation(message);
        }
        return response;
    }



    /**
     * One clipboard operation, sent from this shape's session to the agent's session, whose
     * one-byte payload names the copy action.
     */
    public Operation [] CreateCopyAction() {
        byte[] data = new byte [] { TYPE_COPY };
        Operation message = new Operation(Operation.OP_CLIPBOARD,
                this.session, this.agent.session, data, false);
        return new Operation [] { message };
    }



    public Operation [] CreateCutAction() {
        byte[] data = new byte [] { TYPE_CUT };
        Operation message = new Operation(Operation.OP_CLIPBOARD,
        this.session, this.agent.session, data, false);
        return new Operation [] { message };
    }



    /**
     * Builds up to two operations, in order: an encoded client message carrying the text, then a
     * clipboard operation naming paste. The text therefore arrives before the paste key is
     * replayed. If encoding the text fails, only the paste operation is returned.
     */
    public Operation [] CreatePasteActions(String pasteString) {
        Vector messages = new Vector();
        
        // Create op for paste string.
        PasteMessage pasteMessage = new PasteMessage();
        pasteMessage.length = pasteString.length();
        pasteMessage.text = pasteString.getBytes();
        
        try {
            ByteArrayOutputStream bytearraystream
                    = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(
                bytearraystream);

            messageCodec.writeMessage(pasteMessage, stream);
            // OP_VNC_CLIENT_MESSAGE, so applyOperation passes it on to ImageManager like keyboard
            // input.
            messages.addElement(new Operation(Operation.OP_VNC_CLIENT_MESSAGE,
                this.session, this.agent.session, bytearraystream.toByteArray(), false));
        } catch (IOException ioe) {
            System.err.println("VNCImage: Error writing paste action. "
                + "<" + ioe + ">");
            ioe.printStackTrace();
        }

        // Create op for pasting.
        byte[] data = new byte[] { TYPE_PASTE };
        Operation message = new Operation(Operation.OP_CLIPBOARD,
                this.session, this.agent.session, data, false);
        messages.addElement(message);
        
        Operation [] operations = new Operation [messages.size()];
        messages.copyInto(operations);
        
        return operations;
    }
    
    
    
    
    
    /**
     * Converts a one-byte clipboard payload into the key messages of the matching template event:
     * modifiers are translated from an empty state, then one press or release follows the
     * template's ID. The result is null for an unknown code or an unset template, and an empty
     * array throws ArrayIndexOutOfBoundsException.
     */
    public static RFBMessage[] createKeyMessages(byte[] data) {
        KeyEvent event = null;
        switch (data[0]) {
            case TYPE_PASTE:
                event = pasteKeyEvent;
                break;
                
            case TYPE_COPY:
                event = copyKeyEvent;
                break;
                
            case TYPE_CUT:
                event = cutKeyEvent;
                break;
                
            default:
                System.err.println("VNCImage: Unknown edit type: "
                    + data[0]);
                break;
        }
        
        if (event != null) {
            Vector eventVector = new Vector();
            
            KeyEventTranslator.translateModifiers(event, 0, eventVector);
            KeyEventTranslator.translateKey(event, event.getKeyCode(),
                    (event.getID() == KeyEvent.KEY_PRESSED), eventVector);
            
            RFBMessage[] messages = new RFBMessage [eventVector.size()];
            eventVector.copyInto(messages);
            return messages;
        }
        
        return null;
    }
    
    
    

    /**
     * After the superclass recomputes the bounds, the buffers are rebuilt only when their size no
     * longer matches. For example, a 100x80 image whose bounds become 120x80 is reallocated, and
     * its old content is lost.
     */
    public void updateBounds() {
        super.updateBounds();
        
        if (this.image != null) {
            int currentWidth = this.image.getWidth(this.observer);
            int currentHeight = this.image.getHeight(this.observer);

            if (this.right - this.left != currentWidth || this.bottom - this.top != currentHeight) {
                resetBuffers();
            }
        }
    }




// Private Methods.

    /**
    * Inflate (decompress) the given byte array. This function assumes that the
    * data was originally deflated by the zlib library, and contains a zlib
    * header.
    * 
    * Calling this method is synchronized on a static object, since it uses a
    * shared data buffer.
    */
    private static byte[] inflate(byte[] data, int start, int length)
    {
        // Starting from the input means every failure path returns the original bytes unchanged.
        byte[] returnValue = data;
        synchronized (inflateLock)
        {
            // Created on first use and then reused under inflateLock by all instances.
            if (inflater == null)
            {
                inflater = new Inflater();
                inflateBuffer = new byte [0xFFFF + 1];
            }
            
            int result = 0;
            
            while (true)
            {
                // Each attempt restarts the whole stream, because a pass that filled the buffer
                // has already consumed part of the input.
                inflater.reset();
                inflater.setInput(data, start, length);
                
                try {
                    // Example: 1000 compressed bytes that expand to 70000. The buffer goes 65536,
                    // 66536, 67536, 68536, 69536, 70536; each full pass grows it by the input
                    // length, and the last pass finishes and is copied out.
                    result = inflater.inflate(inflateBuffer);
                } catch (DataFormatException dfe) {
                    dfe.printStackTrace();
                    break;
                }
                
                if (inflater.finished()) {
                    // Success. Copy data into a return buffer, then break.
                    returnValue = new byte [result];
                    System.arraycopy(inflateBuffer, 0, returnValue, 0, result);
                    break;
                } else if (result < inflateBuffer.length) {
                    // Input ended before the stream did; growing will not help.
                    break;
                } else {
                    // Grow the buffer and try again.
                    inflateBuffer = new byte [inflateBuffer.length + length];
                }
            }
        }
        return returnValue;
    }
    
    
    
    private void resetBuffers() {
        // Flushes the previous image's resources before replacing every buffer at the current
        // bounds size.
        if (this.image != null) this.image.flush();
        int currentWidth = this.right - this.left;
        int currentHeight = this.bottom - this.top;
        pixels = new int [currentWidth * currentHeight];

        // The masks take red, green and blue from bits 16-23, 8-15 and 0-7 with no alpha mask, so
        // the top byte of each pixel is ignored.
        colorModel = new DirectColorModel(32, 0x00FF0000, 0x0000FF00, 0x000000FF);
        // PixelSource shares the pixels array, so later writes into pixels show up in
        // offscreenImage once update is called.
        pixelSource = new PixelSource(currentWidth, currentHeight, colorModel, pixels);
        offscreenImage = Toolkit.getDefaultToolkit().createImage(pixelSource);
        // BufferedImage throws IllegalArgumentException when the width or height is zero or
        // negative, so bounds must be non-empty here.
        image = new BufferedImage(currentWidth, currentHeight, BufferedImage.TYPE_INT_ARGB);
        graphics = image.createGraphics();
    }
    
    
    
    private void updatePalette(byte[] data) {
        RFBMessage rfbMessage = null;
        try
        {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            // A parsed message that is not a PaletteMessage raises ClassCastException, which is
            // not caught here.
            rfbMessage = (PaletteMessage) messageCodec.readMessage(stream);
        } catch (IOException ioe) {
            System.err.println("VNCImage: Error parsing op data as message."
                    + "<" + ioe + ">");
            return;
        }
        
        int firstColor = ((PaletteMessage) rfbMessage).firstColor;
        int numberOfColors = ((PaletteMessage) rfbMessage).red.length;
        
        // The palette grows to firstColor + count and keeps the earlier entries. Example: length
        // 12 with firstColor 10 and 5 colors becomes 15 entries, and indices 10 to 14 are
        // overwritten.
        if (palette == null) {
            palette = new int [ firstColor + numberOfColors ];
        } else if (palette.length < firstColor + numberOfColors) {
            int[] newColors = new int [ firstColor + numberOfColors ];
            System.arraycopy(palette, 0, newColors, 0, palette.length);
            palette = newColors;
        }
        for (int index = 0; index < numberOfColors; index++) {
            // Channels arrive as 16-bit values, and >> 8 keeps the high byte. A red of 0xFFFF
            // becomes 0xFF, which lands in bits 16-23.
            palette[firstColor + index] = ((((PaletteMessage) rfbMessage).red[index] >> 8) << 16) |
                            ((((PaletteMessage) rfbMessage).green[index] >> 8) << 8) |
                            (((PaletteMessage) rfbMessage).blue[index] >> 8);
        }
        // Marks the palette for serialization by getDataSize and writeData.
        paletteDirty = true;
    }
    
    


    private void applyUpdate(byte[] data) {
        // Allocate the heavyweight resources if necessary.
        if (this.image == null) {
            // Buffers are created lazily, so the first update sizes them from the current bounds.
            resetBuffers();
        }
        
        RFBMessage rfbMessage = null;
        try {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            // A message that is not a RectanglesMessage raises ClassCastException, which
            // applyOperation does not catch.
            rfbMessage = (RectanglesMessage) messageCodec.readMessage(stream);
        } catch (IOException ioe) {
            System.err.println("VNCImage: Error parsing op data as message. " +
                    "<" + ioe + ">");
            return;
        }
        
        for (int index = 0; index < ((RectanglesMessage) rfbMessage).rectangles.length; index++) {
            RectangleHeader rectangle = ((RectanglesMessage) rfbMessage)
                    .rectangles[index];
            
            // Every rectangle is given relative to the remote screen, which
            // lies at an offset from this image's origin. Shift every
            // rectangle by that offset so it can be drawn relative to the
            // image's own origin.
            // Example: Suppose the offset of this image is (-2,-2) and a
            // raw rectangle arrives at (2,2). It is drawn at
            // (2,2)-(-2,-2) = (4,4).
            // For a copy rectangle this is the upper-left corner of the
            // destination; the source position is shifted as well.
            rectangle.x -= this.offset.x;
            // The adjustment changes the parsed rectangle objects themselves, which belong only to
            // this call.
            rectangle.y -= this.offset.y;

            // Paint rectangle based on its type.
            switch (rectangle.rectangleType) {
                case 0x00:
                    drawRawRectangle((RawRectangle) rectangle);
                    break;

                case 0x01:
                    CopyRectangle copyRectangle = (CopyRectangle) rectangle;
                    // Shifting the source as well leaves the copy delta unchanged. Example: source
                    // (10,10) and destination (30,10) give dx 20 and dy 0, whatever the offset.
                    copyRectangle.sourceX -= this.offset.x;
                    copyRectangle.sourceY -= this.offset.y;
                    graphics.copyArea(copyRectangle.sourceX, copyRectangle.sourceY,
                            copyRectangle.width, copyRectangle.height,
                            copyRectangle.x
                            - copyRectangle.sourceX,
                            copyRectangle.y
                            - copyRectangle.sourceY);
                    break;

                case 0x02: {
                    SubrectFillRectangle subrectRectangle = 
                            (SubrectFillRectangle) rectangle;
                    // Translating lets subrect coordinates stay relative to the rectangle; the
                    // matching negative translate restores the origin for later rectangles.
                    graphics.translate(subrectRectangle.x, subrectRectangle.y);
                    graphics.setColor(pixelToColor(subrectRectangle.backgroundColor));
                    graphics.fillRect(0, 0, subrectRectangle.width,
                            subrectRectangle.height);
                    for (int i = 0; i < subrectRectangle.subrects.length; i++) {
                        SubrectFillRectangle subrect = subrectRectangle.subrects[i];
                        graphics.setColor(pixelToColor(subrect.backgroundColor));
                        graphics.fillRect(subrect.x, subrect.y, subrect.width, subrect.height);
                    }
                    graphics.translate(-subrectRectangle.x, -subrectRectangle.y);
                    break;
                }
                
                case 0x04: {
                    SubrectFillRectangleV2 subrectRectangle = 
                            (SubrectFillRectangleV2) rectangle;
                    // Same drawing as case 0x02, but with the V2 rectangle classes.
                    graphics.translate(subrectRectangle.x, subrectRectangle.y);
                    graphics.setColor(pixelToColor(subrectRectangle.backgroundColor));
                    graphics.fillRect(0, 0, subrectRectangle.width,
                            subrectRectangle.height);
                    for (int i = 0; i < subrectRectangle.subrects.length; i++) {
                        SubrectFillRectangleV2 subrect = subrectRectangle.subrects[i];
                        graphics.setColor(pixelToColor(subrect.backgroundColor));
                        graphics.fillRect(subrect.x, subrect.y, subrect.width, subrect.height);
                    }
                    graphics.translate(-subrectRectangle.x, -subrectRectangle.y);
                    break;
                }
                case 0x05: {
                    TileRectangle tileRectangle = 
                            (TileRectangle) rectangle;
                    
                    // Declared outside the tile loop, so a tile that carries no background or
                    // foreground bit reuses the color of an earlier tile.
                    Color backgroundColor = null;
                    Color foregroundColor = null;

                    for (int i = 0; i < tileRectangle.children.length; i++) {
                        TileRectangle tile = tileRectangle.children[i];
                        
                        // Bit 0x01 marks a tile of raw pixels. It becomes a RawRectangle in image
                        // coordinates, and its color bits are not read.
                        if ((tile.subEncoding & 0x01) != 0) {
                            RawRectangle rawRectangle = new RawRectangle(
                                    tileRectangle.x + tile.x,
                                    tileRectangle.y + tile.y,
                                    tile.width, tile.height);
                            rawRectangle.pixelData = tile.pixelData;
                            drawRawRectangle(rawRectangle);
                        } else {
                            if ((tile.subEncoding & 0x02) != 0) {
                                backgroundColor = pixelToColor(tile.backgroundColor);
                            }
                            
                            if ((tile.subEncoding & 0x04) != 0) {
                                foregroundColor = pixelToColor(tile.foregroundColor);
                            }
                            
                            graphics.setColor(backgroundColor);
                            // Tile and subrect coordinates are relative to their parent, so
                            // absolute positions are the sums of the parent offsets.
                            graphics.fillRect(tileRectangle.x + tile.x,
                                tileRectangle.y + tile.y, tile.width, tile.height);
                            
                            // There may or may not be subrects. They share
                            // the foreground color unless they carry their own.
                            if ((tile.subEncoding & 0x08) != 0) {
                                for (int k = 0; k < tile.children.length; k++) {
                                    TileRectangle subrect = tile.children[k];
                                    // With bit 0x10 set, each subrect's color replaces the
                                    // foreground, which then carries on into later tiles.
                                    if ((tile.subEncoding & 0x10) != 0) {
                                        // Subrects have their own colors.
                                        foregroundColor = pixelToColor(
                                            subrect.foregroundColor);
                                    }
                                    
                                    graphics.setColor(foregroundColor);
                                    graphics.fillRect(tileRectangle.x + tile.x
                                        + subrect.x, tileRectangle.y + tile.y
                                        + subrect.y, subrect.width,
                                        subrect.height);
                                }
                            }
                        }
                    }
                } break;
                
                default:
                    System.err.println("VNCImage: Unknown RFB rectangle encoding "
                                + rectangle.rectangleType);
                    break;
            }
        }
    }





    /**
     * Copies the rectangle's bytes into pixels, clipped to the image, then repaints that area of
     * image from offscreenImage. The source row stride is rectangle width times bytes per pixel.
     */
    private void drawRawRectangle(RawRectangle rawRectangle) {
        int bytesPerPixel = this.pixelFormat.bitsPerPixel / 8;
        int imageWidth = this.right - this.left;
        int imageHeight = this.bottom - this.top;
        int firstX = Math.max(rawRectangle.x, 0);
        // Parts outside 0..imageWidth and 0..imageHeight are skipped; a rectangle entirely outside
        // produces no loop iterations.
        int lastX = Math.min(rawRectangle.x + rawRectangle.width, imageWidth);
        int firstY = Math.max(rawRectangle.y, 0);
        int lastY = Math.min(rawRectangle.y + rawRectangle.height, imageHeight);
        for (int y = firstY; y < lastY; y++) {
            // Starts each row at the first visible column. Example: x = -3, width 10, 4 bytes per
            // pixel, row y = rect y gives ((0 * 10) + 3) * 4 = 12, skipping the three columns left
            // of the image.
            int pixelDataOffset = ((y - rawRectangle.y) * rawRectangle.width
                    + (firstX - rawRectangle.x)) * bytesPerPixel;
            int imagePixelOffset = y * imageWidth + firstX;
            for (int x = firstX; x < lastX; x++) {
                decodePixel(rawRectangle.pixelData, pixelDataOffset,
                            this.pixels, imagePixelOffset, bytesPerPixel);
                pixelDataOffset += bytesPerPixel;
                imagePixelOffset++;
            }
        }

        // Notify offscreen image that it should redraw that portion of itself.
        this.pixelSource.update(rawRectangle.x, rawRectangle.y,
                rawRectangle.width, rawRectangle.height);

        // Draw using offscreen image. Precaution: Save clip so this method
        // doesn't permanently change it.
        Rectangle clip = this.graphics.getClipBounds();
        // The clip limits the full-image draw to the rectangle. getClipBounds returns null when no
        // clip is set, and passing that back clears the clip again.
        this.graphics.setClip(rawRectangle.x, rawRectangle.y,
                rawRectangle.width, rawRectangle.height);
        // Draw at 0,0 since the clip limits drawing to the rectangle.
        this.graphics.drawImage(this.offscreenImage, 0, 0, this.observer);
        this.graphics.setClip(clip);
    }





    /**
     * Converts a pixel value to a Color according to bitsPerPixel; any other depth yields null.
     */
    private Color pixelToColor(int pixel) {
        switch (this.pixelFormat.bitsPerPixel) {
            case 8: {
                // Without a received palette, a default 256-entry palette is built from an 8-bit
                // direct color model. A pixel index at or beyond the palette length throws.
                if (this.palette == null) {
                    ColorModel colorModel =
                        new DirectColorModel(8, 7, 7<<3, 3<<6);
                    this.palette = new int [256];
                    for (int i = 0; i < 256; i++)
                        this.palette[i] = colorModel.getRGB(i);
                }
                return new Color(this.palette[pixel]);
            }
            case 16: {

                double redConversionFactor = (double) 0xFF
                        / (double) this.pixelFormat.redMax;
                double greenConversionFactor = (double) 0xFF
                        / (double) this.pixelFormat.greenMax;
                double blueConversionFactor = (double) 0xFF
                        / (double) this.pixelFormat.blueMax;

                // Each channel is extracted with its shift and mask and then scaled to 0-255.
                // Example: redShift 11, redMax 31, pixel 0xF800 gives 31, and 31 * 255 / 31 = 255.
                int red = (int) Math.round((pixel >> this.pixelFormat.redShift &
                        this.pixelFormat.redMax) * redConversionFactor);
                int green = (int) Math.round((pixel >> this.pixelFormat.greenShift &
                        this.pixelFormat.greenMax) * greenConversionFactor);
                int blue = (int) Math.round((pixel >> this.pixelFormat.blueShift &
                        this.pixelFormat.blueMax) * blueConversionFactor);
                return new Color(red, green, blue);
            }
            case 24:
            case 32: {
                // For these depths red is read from the low byte and blue from the third byte.
                int red = pixel & 0xFF;
                int green = (pixel & 0xFF00) >> 8;
                int blue = (pixel & 0xFF0000) >> 16;
                return new Color(red, green, blue);
            }
            default:
                break;
        }
        return null;
    }



    /**
     * Writes one pixel as 0x00RRGGBB (plus alpha for one-byte pixels) into destination.
     * Unsupported sizes leave the destination untouched.
     */
    private void decodePixel(byte[] source, int sourceOffset,
                             int[] destination, int destinationOffset,
                             int bytesPerPixel) {
        switch (bytesPerPixel) {
            case 1: {
                // The int is masked to 0-255 before the palette lookup. Color.getRGB adds an
                // opaque alpha byte, which the direct color model ignores.
                Color color = pixelToColor(source[sourceOffset] & 0xFF);
                if (color != null) {
                    destination[destinationOffset] = color.getRGB();
                }
                break;
            }
            case 2: {
                // Scale each channel to the 0-255 range.
                double redConversionFactor = (double) 0xFF
                        / (double) this.pixelFormat.redMax;
                double greenConversionFactor = (double) 0xFF
                        / (double) this.pixelFormat.greenMax;
                double blueConversionFactor = (double) 0xFF
                        / (double) this.pixelFormat.blueMax;

                // The first byte is taken as the high byte. Example: bytes 0xF8 0x00 give 0xF800
                // before the channels are extracted.
                int sourcePixel = ((source[sourceOffset] & 0xFF) << 8) 
                        | (source[sourceOffset + 1] & 0xFF);

                int red = (int) Math.round((sourcePixel >> this.pixelFormat.redShift &
                        this.pixelFormat.redMax) * redConversionFactor);
                int green = (int) Math.round((sourcePixel >> this.pixelFormat.greenShift &
                        this.pixelFormat.greenMax) * greenConversionFactor);
                int blue = (int) Math.round((sourcePixel >> this.pixelFormat.blueShift &
                        this.pixelFormat.blueMax) * blueConversionFactor);
                destination[destinationOffset] =
                        (red << 16) | (green << 8) | blue;
                break;
            }
            case 4:
                // Big-endian with red in the low byte (VNCServer.connect): byte 0 is padding.
                destination[destinationOffset] =
                        (source[sourceOffset + 1] & 0xFF)
                        | ((source[sourceOffset + 2] & 0xFF) << 8)
                        | ((source[sourceOffset + 3] & 0xFF) << 16);
                break;
            case 3:
                // Three-byte pixels put red in the first byte, unlike the four-byte case, which
                // skips a leading byte.
                destination[destinationOffset] =
                        (source[sourceOffset] & 0xFF)
                        | ((source[sourceOffset + 1] & 0xFF) << 8)
                        | ((source[sourceOffset + 2] & 0xFF) << 16);
                break;

            default:
                break;
        }
    }



    /**
     * Does nothing unless finalizing. Finalizing frees the images and the graphics and, when this
     * shape's session began with the local stamp, releases ImageManager too.
     */
    public void releaseResources(boolean finalizing) {
        if (this.image != null) {
        }
        if (!finalizing) {
            // Nothing.
        } else {
            if (this.image != null) {
                this.image.flush();
                this.image = null;
            }
            if (this.offscreenImage != null) {
                this.offscreenImage.flush();
                this.offscreenImage = null;
            }
            if (this.graphics != null) {
                this.graphics.dispose();
                this.graphics = null;
            }
            if (this.session.first == PaintState.localStamp) {
                ImageManager.getInstance().release();
            }
        }
    }



    public void draw(Graphics2D graphics) {
        // Nothing is painted before the first update or readData has allocated the image.
        if (this.image != null) graphics.drawImage(this.image, this.left, this.top,
                this.observer);
    }
    
    
    
    public void drawHandles(Graphics2D graphics) {
        // The outline surrounds the image by the margins, with -1 so the stroke stays inside.
        // Example: width 100 and margin 5 give a rect from left - 5 that is 109 wide.
        graphics.drawRect(this.left - this.marginX,
            this.top - this.marginY, this.right - this.left
            + (this.marginX * 2) - 1, this.bottom - this.top + (this.marginY * 2) - 1);
    }
    
    
    
    /**
     * Reads pixels back from image rather than from the pixels array, so areas painted by copyArea
     * and fills are encoded too.
     */
    private byte[] encodePixels() {
        int currentWidth = this.right - this.left;
        int currentHeight = this.bottom - this.top;
        int [] rgbPixels = this.image.getRGB(0, 0, currentWidth, currentHeight,
                            null, 0, currentWidth);
        return this.encoder.encode(rgbPixels, currentWidth, currentHeight);
    }
    
    

    /**
     * Must match writeData byte for byte. With no format, no pixels and a clean palette this gives
     * 12 + 2 + 1 + 2 = 17. The pixels are fully encoded here and encoded again by writeData.
     */
    public int getDataSize() {
        int totalSize = 0;

        totalSize += 6 * 2;  // 4 shorts for the bounds, 2 for the offset
        
        totalSize += 2; // pixel format length short.
        if (this.pixelFormat != null) {
            // The fixed part of the pixel format totals 21 bytes; the name's UTF-8 length follows.
            totalSize += 2 + 2 + 1 + 1 + 1 + 1 + 2 + 2 + 2 + 1 + 1 + 1 + 4;
            totalSize += Utf8.utf8Length(this.pixelFormat.name);
        }
        
        totalSize += 1; // compression flag.
        if (pixels != null) {
            totalSize += 4;
            
            if (encoder == null) {
                encoder = new PixelEncoder();
            }
            totalSize += encodePixels().length;
        }
        
        totalSize += 2;
        if (paletteDirty) totalSize += palette.length * 4;
        
        return totalSize;
    }





    /**
     * Writes bounds, offset, a length-prefixed pixel format, a compression flag with pixels (-1
     * when there are none), and then the palette count and entries. Example: a format named with 3
     * UTF-8 bytes gets the length prefix 24.
     */
    public void writeData(DataOutputStream stream) throws IOException {
        stream.writeShort(this.startX);
        stream.writeShort(this.endX);
        stream.writeShort(this.startY);
        stream.writeShort(this.endY);
        
        stream.writeShort(this.offset.x);
        stream.writeShort(this.offset.y);

        if (this.pixelFormat != null) {
            byte[] utf8FormatString = Utf8.encodeUtf8(this.pixelFormat.name);
            stream.writeShort(2 + 2 + 1 + 1 + 1 + 1 +
                                2 + 2 + 2 + 1 + 1 + 1 + 4 + utf8FormatString.length);
            stream.writeShort(this.pixelFormat.width);
            stream.writeShort(this.pixelFormat.height);
            stream.writeByte(this.pixelFormat.bitsPerPixel);
            stream.writeByte(this.pixelFormat.depth);
            stream.writeByte(this.pixelFormat.bigEndian ? 1 : 0);
            stream.writeByte(this.pixelFormat.trueColour ? 1 : 0);
            stream.writeShort(this.pixelFormat.redMax);
            stream.writeShort(this.pixelFormat.greenMax);
            stream.writeShort(this.pixelFormat.blueMax);
            stream.writeByte(this.pixelFormat.redShift);
            stream.writeByte(this.pixelFormat.greenShift);
            stream.writeByte(this.pixelFormat.blueShift);
            stream.writeInt(utf8FormatString.length);
            stream.write(utf8FormatString, 0, utf8FormatString.length);
        } else {
            stream.writeShort(0);
        }
        
        if (pixels != null) {
            if (encoder == null) {
                encoder = new PixelEncoder();
            }
            byte [] encodedPixels = encodePixels();
            stream.writeByte(compression);
            stream.writeInt(encodedPixels.length);
            stream.write(encodedPixels);
        } else {
            stream.writeByte(-1);
        }
        
        if (paletteDirty) {
            stream.writeShort(palette.length);
            for (int i = 0; i < palette.length; i++)
                stream.writeInt(palette[i]);
        } else stream.writeShort(0);
    }





    /**
     * Reads the fields in writeData's order. The bounds are read first and updateBounds runs
     * before the pixels, so buffers are sized to the new bounds. A zero format length keeps the
     * existing format, creating an empty one if none is set.
     */
    public void readData(DataInputStream stream) throws IOException {
        this.startX = stream.readShort();
        this.endX = stream.readShort();
        this.startY = stream.readShort();
        this.endY = stream.readShort();
        this.setOffset(stream.readShort(), stream.readShort());
        
        updateBounds();
        
        if (this.pixelFormat == null) {
            this.pixelFormat = new PixelFormat();
        }
        
        // Read unsigned so that lengths above 32767 are not taken as negative.
        int pixelFormatDataLength = stream.readShort() & 0xFFFF;
        int pixelFormatFixedLength = 2 + 2 + 1 + 1 + 1 + 1 +
                2 + 2 + 2 + 1 + 1 + 1 + 4;
        if (pixelFormatDataLength > 0) {
            this.pixelFormat.width = stream.readUnsignedShort();
            this.pixelFormat.height = stream.readUnsignedShort();
            this.pixelFormat.bitsPerPixel = stream.readUnsignedByte();
            this.pixelFormat.depth = stream.readUnsignedByte();
            this.pixelFormat.bigEndian = stream.readUnsignedByte() != 0;
            this.pixelFormat.trueColour = stream.readUnsignedByte() != 0;
            this.pixelFormat.redMax = stream.readUnsignedShort();
            this.pixelFormat.greenMax = stream.readUnsignedShort();
            this.pixelFormat.blueMax = stream.readUnsignedShort();
            this.pixelFormat.redShift = stream.readUnsignedByte();
            this.pixelFormat.greenShift = stream.readUnsignedByte();
            this.pixelFormat.blueShift = stream.readUnsignedByte();
            String formatString = "";
            int utf8FormatStringByteLength = stream.readInt();
            // The name must fit within the declared section, so a corrupt length cannot cause a
            // huge read.
            if (utf8FormatStringByteLength < 0 || utf8FormatStringByteLength
                    > pixelFormatDataLength - pixelFormatFixedLength) {
                throw new IOException("Invalid pixel format name length: "
                        + utf8FormatStringByteLength);
            }
            if (utf8FormatStringByteLength > 0) {
                byte[] utf8FormatString = readBytes(stream, utf8FormatStringByteLength);
                try {
                    formatString = Utf8.decodeUtf8(utf8FormatString);
                } catch (UTFDataFormatException udfe) {
                    formatString = new String(utf8FormatString);
                }
            }
            this.pixelFormat.name = formatString;
            if (pixelFormatDataLength > 2 + 2 + 1 + 1 + 1 + 1 +
               2 + 2 + 2 + 1 + 1 + 1 + 4 + utf8FormatStringByteLength) {
                // Bytes declared beyond the fixed part and the name are skipped. Example: declared
                // 30 with a 5-byte name skips 30 - 26 = 4 bytes.
                for (int count = 2 + 2 + 1 + 1 + 1 + 1 +
                        2 + 2 + 2 + 1 + 1 + 1 + 4 + utf8FormatStringByteLength;
                        count < pixelFormatDataLength; count++) {
                    stream.read();
                }
            }
        }
        
        // Rebuilt on every read, so later update, palette and server operations decode with the
        // format just read.
        messageCodec = new MessageCodec(this.pixelFormat);
        
        byte compressionFlag = stream.readByte();
        
        // -1 means no pixel section. Flag 0 is decoded; any other flag still has its bytes
        // consumed so the palette that follows is read from the right position.
        if (compressionFlag != -1) {
            int numberOfBytes = stream.readInt();
            if (compressionFlag == 0) {
                // Buffers are rebuilt unconditionally so that pixels matches the bounds just read
                // before it is decoded into.
                resetBuffers();
                int currentWidth = this.right - this.left;
                int currentHeight = this.bottom - this.top;
                byte [] data = readBytes(stream, numberOfBytes);
                
                if (this.decoder == null) {
                    this.decoder = new PixelDecoder();
                }
                this.decoder.decode(data, this.pixels);
                
                // Marks the whole area changed and copies it into image under a full clip, then
                // restores the previous clip.
                this.pixelSource.update(0, 0, currentWidth, currentHeight);
                Rectangle bounds = this.graphics.getClipBounds();
                this.graphics.setClip(0, 0, currentWidth, currentHeight);
                this.graphics.drawImage(this.offscreenImage, 0, 0, this.observer);
                this.graphics.setClip(bounds);
            } else {
                System.err.println("Unknown image compression: " +
                            (compressionFlag & 0xFF));
                readBytes(stream, numberOfBytes);
            }
        }
        
        // A zero count keeps the current palette. Otherwise the palette is replaced whole and
        // marked dirty so it is written out again.
        int numberOfColors = stream.readShort() & 0xFFFF;
        if (numberOfColors > 0) {
            int[] newPalette = new int [numberOfColors];
            for (int paletteIndex = 0; paletteIndex < numberOfColors; paletteIndex++) {
                newPalette[paletteIndex] = stream.readInt();
            }
            
            this.palette = newPalette;
            this.paletteDirty = true;
        }
        
    }



    /**
     * Reads exactly length bytes in chunks of at most 64 KiB, so a large declared length is not
     * allocated up front. A negative length throws, zero returns an empty array, and an early end
     * of stream ends in EOFException from readFully.
     */
    private static byte[] readBytes(DataInputStream stream, int length)
            throws IOException {
        if (length < 0) {
            throw new IOException("Invalid data length: " + length);
        }
        ByteArrayOutputStream buffer =
                new ByteArrayOutputStream(Math.min(length, 0x10000));
        byte[] chunk = new byte [Math.min(length, 0x10000)];
        int remaining = length;
        while (remaining > 0) {
            int count = Math.min(remaining, chunk.length);
            stream.readFully(chunk, 0, count);
            buffer.write(chunk, 0, count);
            remaining -= count;
        }
        return buffer.toByteArray();
    }



    public void setObserver(ImageObserver observer) { this.observer = observer; }
    
    
    
    public boolean isReadOnly() { return false; }
    
    
    
    public boolean isOverlay() { return false; }
    
    
    
    public Rectangle getFullBounds() {
        // The clone keeps the widened rectangle from changing the one that getBounds returned.
        // Example: (10,10,100,50) becomes (5,5,110,60).
        Rectangle rect = (Rectangle) getBounds().clone();
        rect.grow(this.marginX, this.marginY);
        return rect;
    }


    /**
     * Reports no point as inside this shape.
     */
    public boolean hitTest(int x, int y) { return false; }

    
    
    /**
     * A selected shape hands events to the superclass for editing. Otherwise events are translated
     * only while active and while tool type 18 is selected. null is returned when inactive, for
     * unhandled event IDs, for shortcut keys and for skipped key events.
     */
    public Operation[] handleEvent(InputEvent event) {
        if (isSelected()) {
            return super.handleEvent(event);
        }
        if (this.active &&
               PaintState.getSelectedType() == 18) {
            
            Operation [] operations = null;
            
            switch (event.getID()) {
                case KeyEvent.KEY_PRESSED:
                case KeyEvent.KEY_TYPED:
                case KeyEvent.KEY_RELEASED:
                    KeyEvent keyEvent = (KeyEvent) event;
                    
                    // Short-circuit our special keys so that the user can
                    // copy/paste/cut.
                    if ((copyKeyEvent != null &&
                            keyEvent.getID() == copyKeyEvent.getID() &&
                            keyEvent.getModifiers() ==
                                    copyKeyEvent.getModifiers() &&
                            keyEvent.getKeyCode() ==
                                    copyKeyEvent.getKeyCode())
                            || (cutKeyEvent != null &&
                            keyEvent.getID() == cutKeyEvent.getID() &&
                            keyEvent.getModifiers() ==
                                    cutKeyEvent.getModifiers() &&
                            keyEvent.getKeyCode() == cutKeyEvent.getKeyCode())
                            || (pasteKeyEvent != null &&
                            keyEvent.getID() == pasteKeyEvent.getID() &&
                            keyEvent.getModifiers() ==
                                    pasteKeyEvent.getModifiers() &&
                            keyEvent.getKeyCode() ==
                                    pasteKeyEvent.getKeyCode())) {
                        break;
                    }
                        
                    Vector messages = new Vector();
                    // Modifier changes are appended first, so the server sees them before the key
                    // itself.
                    this.keyState = KeyEventTranslator.translateModifiers(event,
                        this.keyState, messages);
                    
                    // A typed key is sent as press and release only when its
                    // calculated key code matches its character; pressed and
                    // released keys only when it does not.
                    int keyCode = keyEvent.getKeyCode();
                    char keyChar = keyEvent.getKeyChar();
                    int calculatedKeyCode = KeyEventTranslator.calculateKeyCode(keyEvent,
                        keyCode);
                    
                    if (keyEvent.getID() == KeyEvent.KEY_TYPED) {
                        // Breaking here leaves operations null, so any modifier messages already
                        // collected for this event are discarded, although keyState has already
                        // been updated.
                        if (calculatedKeyCode != keyChar) break;
                        KeyEventTranslator.translateKey(keyEvent, keyCode,
                            true, messages);
                        KeyEventTranslator.translateKey(keyEvent, keyCode,
                            false, messages);
                    } else {
                        if (keyCode == 0 ||
                            calculatedKeyCode == keyChar) break;
                        KeyEventTranslator.translateKey(keyEvent, keyCode,
                            (keyEvent.getID() == KeyEvent.KEY_PRESSED),
                            messages);
                    }
                    
                    operations = new Operation [messages.size()];
                    ByteArrayOutputStream bytearraystream
                            = new ByteArrayOutputStream();
                    // Each message becomes its own operation. The stream is reset so bytes do not
                    // accumulate between messages, and a slot whose encoding failed stays null.
                    for (int index = 0; index < operations.length; index++) {
                        try {
                            bytearraystream.reset();
                            messageCodec.writeMessage((RFBMessage)
                                messages.elementAt(index),
                                new DataOutputStream(bytearraystream));
                            operations [index] = new Operation(Operation.OP_VNC_CLIENT_MESSAGE,
                                session, agent.session,
                                bytearraystream.toByteArray(), false);
                        } catch (IOException ioe) {
                            System.err.println("VNCImage: Error writing message data. "
                                + "<" + ioe + ">");
                            ioe.printStackTrace();
                        }
                    }
                    break;
                    
                case MouseEvent.MOUSE_PRESSED:
                case MouseEvent.MOUSE_RELEASED:
                case MouseEvent.MOUSE_MOVED:
                case MouseEvent.MOUSE_DRAGGED:
                    
                    if (event.getID() == MouseEvent.MOUSE_MOVED ||
                                event.getID() == MouseEvent.MOUSE_DRAGGED) {
                        sendCounter++;
                        sendCounter = 0;
                    }
                    
                    // Same encoding as the key path, with pointer messages following the modifier
                    // messages.
                    MouseEvent mouseEvent = (MouseEvent) event;
                    
                    messages = new Vector();
                    
                    this.keyState = KeyEventTranslator.translateModifiers(event,
                        this.keyState, messages);
                    
                    // draw places the image at left, and applyUpdate paints remote x at x -
                    // offset.x within it, so remote (0,0) appears at (left - offset.x, top -
                    // offset.y) on screen. Example: left 50 with offset.x -2 puts the remote
                    // origin at screen x 52.
                    KeyEventTranslator.translateMouse(mouseEvent, new Point(this.left - this.offset.x,
                        this.top - this.offset.y), messages);
                    
                    operations = new Operation [messages.size()];
                    bytearraystream = new ByteArrayOutputStream();
                    for (int index = 0; index < operations.length; index++) {
                        try {
                            bytearraystream.reset();
                            messageCodec.writeMessage((RFBMessage)
                                messages.elementAt(index),
                                new DataOutputStream(bytearraystream));
                            operations [index] = new Operation(Operation.OP_VNC_CLIENT_MESSAGE,
                                session, agent.session,
                                bytearraystream.toByteArray(), false);
                        } catch (IOException ioe) {
                            System.err.println("VNCImage: Error writing message data. "
                                + "<" + ioe + ">");
                            ioe.printStackTrace();
                        }
                    }
                    break;
            }
            
            return operations;
        } else return null;
    }

    public Tool getTemplate() { return VncImage.instance; }
    
    
    public String toString() { return "VNC Image"; }



}
