package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Reads and writes RFB messages in their wire form, by direction:
  * readMessage/write carry server messages (framebuffer update, colour map,
  * bell, cut text), writeMessage/read carry client messages (pixel format,
  * encodings, update request, key, pointer, cut text). Pixel values are
  * read and written in the size and byte order of the pixel format.
  */
public class MessageCodec {

    /** Pixel format of the rectangles. */
    public PixelFormat pixelFormat;

    public MessageCodec(PixelFormat pixelFormat) {
        this.pixelFormat = pixelFormat;
    }

// Server messages.

    /** Read a message the server sends. */
    public RFBMessage readMessage(DataInputStream in) throws IOException {
        int type = in.readUnsignedByte();
        switch (type) {
            case 0: {
                in.readUnsignedByte();
                RectanglesMessage update = new RectanglesMessage();
                update.rectangles = new RectangleHeader[in.readUnsignedShort()];
                for (int i = 0; i < update.rectangles.length; i++) {
                    update.rectangles[i] = readRectangle(in);
                }
                return update;
            }
            case 1: {
                in.readUnsignedByte();
                PaletteMessage palette = new PaletteMessage();
                palette.firstColor = in.readUnsignedShort();
                int count = in.readUnsignedShort();
                palette.red = new int[count];
                palette.green = new int[count];
                palette.blue = new int[count];
                for (int i = 0; i < count; i++) {
                    palette.red[i] = in.readUnsignedShort();
                    palette.green[i] = in.readUnsignedShort();
                    palette.blue[i] = in.readUnsignedShort();
                }
                return palette;
            }
            case 2:
                return new RFBMessage(2);
            case 3: {
                in.skipBytes(3);
                ClipboardMessage clipboard = new ClipboardMessage();
                clipboard.text = new byte[in.readInt()];
                in.readFully(clipboard.text);
                return clipboard;
            }
            default:
                throw new IOException("Unknown RFB server message type " + type);
        }
    }

    /** Write a message as the server sends it. */
    public void write(RFBMessage m, DataOutputStream out) throws IOException {
        out.writeByte(m.messageType);
        switch (m.messageType) {
            case 0: {
                RectangleHeader[] rectangles = ((RectanglesMessage) m).rectangles;
                out.writeByte(0);
                out.writeShort(rectangles.length);
                for (int i = 0; i < rectangles.length; i++) {
                    writeRectangle(rectangles[i], out);
                }
                break;
            }
            case 1: {
                PaletteMessage palette = (PaletteMessage) m;
                out.writeByte(0);
                out.writeShort(palette.firstColor);
                out.writeShort(palette.red.length);
                for (int i = 0; i < palette.red.length; i++) {
                    out.writeShort(palette.red[i]);
                    out.writeShort(palette.green[i]);
                    out.writeShort(palette.blue[i]);
                }
                break;
            }
            case 2:
                break;
            case 3: {
                byte[] text = ((ClipboardMessage) m).text;
                out.write(new byte[3]);
                out.writeInt(text.length);
                out.write(text);
                break;
            }
            default:
                throw new IOException("Unknown RFB server message type " + m.messageType);
        }
    }

// Client messages.

    /** Read a message the client sends. */
    public RFBMessage read(DataInputStream in) throws IOException {
        int type = in.readUnsignedByte();
        switch (type) {
            case 0: {
                in.skipBytes(3);
                SetPixelFormat format = new SetPixelFormat();
                format.bitsPerPixel = in.readUnsignedByte();
                format.depth = in.readUnsignedByte();
                format.bigEndian = in.readUnsignedByte() != 0;
                format.trueColour = in.readUnsignedByte() != 0;
                format.redMax = in.readUnsignedShort();
                format.greenMax = in.readUnsignedShort();
                format.blueMax = in.readUnsignedShort();
                format.redShift = in.readUnsignedByte();
                format.greenShift = in.readUnsignedByte();
                format.blueShift = in.readUnsignedByte();
                in.skipBytes(3);
                return format;
            }
            case 2: {
                in.readUnsignedByte();
                int[] encodings = new int[in.readUnsignedShort()];
                for (int i = 0; i < encodings.length; i++) {
                    encodings[i] = in.readInt();
                }
                return new SetEncodings(encodings);
            }
            case 3: {
                UpdateRequest request = new UpdateRequest();
                request.incremental = in.readUnsignedByte() != 0;
                request.x = in.readUnsignedShort();
                request.y = in.readUnsignedShort();
                request.width = in.readUnsignedShort();
                request.height = in.readUnsignedShort();
                return request;
            }
            case 4: {
                boolean down = in.readUnsignedByte() != 0;
                in.skipBytes(2);
                return new KeyMessage(down, in.readInt());
            }
            case 5: {
                int buttonMask = in.readUnsignedByte();
                int x = in.readUnsignedShort();
                return new PointerMessage(buttonMask, x, in.readUnsignedShort());
            }
            case 6: {
                in.skipBytes(3);
                PasteMessage paste = new PasteMessage();
                paste.length = in.readInt();
                paste.text = new byte[paste.length];
                in.readFully(paste.text);
                return paste;
            }
            default:
                throw new IOException("Unknown RFB client message type " + type);
        }
    }

    /** Write a message as the client sends it. */
    public void writeMessage(RFBMessage m, DataOutputStream out) throws IOException {
        out.writeByte(m.messageType);
        switch (m.messageType) {
            case 0: {
                SetPixelFormat format = (SetPixelFormat) m;
                out.write(new byte[3]);
                out.writeByte(format.bitsPerPixel);
                out.writeByte(format.depth);
                out.writeByte(format.bigEndian ? 1 : 0);
                out.writeByte(format.trueColour ? 1 : 0);
                out.writeShort(format.redMax);
                out.writeShort(format.greenMax);
                out.writeShort(format.blueMax);
                out.writeByte(format.redShift);
                out.writeByte(format.greenShift);
                out.writeByte(format.blueShift);
                out.write(new byte[3]);
                break;
            }
            case 2: {
                int[] encodings = ((SetEncodings) m).encodings;
                out.writeByte(0);
                out.writeShort(encodings.length);
                for (int i = 0; i < encodings.length; i++) {
                    out.writeInt(encodings[i]);
                }
                break;
            }
            case 3: {
                UpdateRequest request = (UpdateRequest) m;
                out.writeByte(request.incremental ? 1 : 0);
                out.writeShort(request.x);
                out.writeShort(request.y);
                out.writeShort(request.width);
                out.writeShort(request.height);
                break;
            }
            case 4: {
                KeyMessage key = (KeyMessage) m;
                out.writeByte(key.down ? 1 : 0);
                out.writeShort(0);
                out.writeInt(key.key);
                break;
            }
            case 5: {
                PointerMessage pointer = (PointerMessage) m;
                out.writeByte(pointer.buttonMask);
                out.writeShort(pointer.x);
                out.writeShort(pointer.y);
                break;
            }
            case 6: {
                PasteMessage paste = (PasteMessage) m;
                out.write(new byte[3]);
                out.writeInt(paste.length);
                out.write(paste.text, 0, paste.length);
                break;
            }
            default:
                throw new IOException("Unknown RFB client message type " + m.messageType);
        }
    }

// Rectangles.

    private RectangleHeader readRectangle(DataInputStream in) throws IOException {
        int x = in.readUnsignedShort();
        int y = in.readUnsignedShort();
        int width = in.readUnsignedShort();
        int height = in.readUnsignedShort();
        int encoding = in.readInt();
        switch (encoding) {
            case 0: {
                RawRectangle raw = new RawRectangle(x, y, width, height);
                raw.pixelData = new byte[width * height * bytesPerPixel()];
                in.readFully(raw.pixelData);
                return raw;
            }
            case 1: {
                CopyRectangle copy = new CopyRectangle(x, y, width, height);
                copy.sourceX = in.readUnsignedShort();
                copy.sourceY = in.readUnsignedShort();
                return copy;
            }
            case 2: {
                SubrectFillRectangle rre = new SubrectFillRectangle(x, y, width, height);
                rre.subrects = new SubrectFillRectangle[in.readInt()];
                rre.backgroundColor = readPixel(in);
                for (int i = 0; i < rre.subrects.length; i++) {
                    int pixel = readPixel(in);
                    SubrectFillRectangle subrect = new SubrectFillRectangle(in.readUnsignedShort(),
                        in.readUnsignedShort(), in.readUnsignedShort(), in.readUnsignedShort());
                    subrect.backgroundColor = pixel;
                    rre.subrects[i] = subrect;
                }
                return rre;
            }
            case 4: {
                SubrectFillRectangleV2 corre = new SubrectFillRectangleV2(x, y, width, height);
                corre.subrects = new SubrectFillRectangleV2[in.readInt()];
                corre.backgroundColor = readPixel(in);
                for (int i = 0; i < corre.subrects.length; i++) {
                    int pixel = readPixel(in);
                    SubrectFillRectangleV2 subrect = new SubrectFillRectangleV2(in.readUnsignedByte(),
                        in.readUnsignedByte(), in.readUnsignedByte(), in.readUnsignedByte());
                    subrect.backgroundColor = pixel;
                    corre.subrects[i] = subrect;
                }
                return corre;
            }
            case 5: {
                TileRectangle hextile = new TileRectangle(x, y, width, height);
                int columns = (width + 15) / 16;
                hextile.children = new TileRectangle[columns * ((height + 15) / 16)];
                for (int i = 0; i < hextile.children.length; i++) {
                    int tileX = (i % columns) * 16;
                    int tileY = (i / columns) * 16;
                    TileRectangle tile = new TileRectangle(tileX, tileY,
                        Math.min(16, width - tileX), Math.min(16, height - tileY));
                    tile.subEncoding = in.readUnsignedByte();
                    if ((tile.subEncoding & 0x01) != 0) {
                        tile.pixelData = new byte[tile.width * tile.height * bytesPerPixel()];
                        in.readFully(tile.pixelData);
                    } else {
                        if ((tile.subEncoding & 0x02) != 0) tile.backgroundColor = readPixel(in);
                        if ((tile.subEncoding & 0x04) != 0) tile.foregroundColor = readPixel(in);
                        if ((tile.subEncoding & 0x08) != 0) {
                            tile.children = new TileRectangle[in.readUnsignedByte()];
                            for (int k = 0; k < tile.children.length; k++) {
                                int pixel = ((tile.subEncoding & 0x10) != 0) ? readPixel(in) : 0;
                                int xy = in.readUnsignedByte();
                                int wh = in.readUnsignedByte();
                                TileRectangle subrect = new TileRectangle(xy >> 4, xy & 0x0F,
                                    (wh >> 4) + 1, (wh & 0x0F) + 1);
                                subrect.foregroundColor = pixel;
                                tile.children[k] = subrect;
                            }
                        }
                    }
                    hextile.children[i] = tile;
                }
                return hextile;
            }
            default:
                throw new IOException("Unknown RFB rectangle encoding " + encoding);
        }
    }

    private void writeRectangle(RectangleHeader r, DataOutputStream out) throws IOException {
        out.writeShort(r.x);
        out.writeShort(r.y);
        out.writeShort(r.width);
        out.writeShort(r.height);
        out.writeInt(r.rectangleType);
        switch (r.rectangleType) {
            case 0:
                out.write(((RawRectangle) r).pixelData);
                break;
            case 1:
                out.writeShort(((CopyRectangle) r).sourceX);
                out.writeShort(((CopyRectangle) r).sourceY);
                break;
            case 2: {
                SubrectFillRectangle rre = (SubrectFillRectangle) r;
                out.writeInt(rre.subrects.length);
                writePixel(rre.backgroundColor, out);
                for (int i = 0; i < rre.subrects.length; i++) {
                    SubrectFillRectangle subrect = rre.subrects[i];
                    writePixel(subrect.backgroundColor, out);
                    out.writeShort(subrect.x);
                    out.writeShort(subrect.y);
                    out.writeShort(subrect.width);
                    out.writeShort(subrect.height);
                }
                break;
            }
            case 4: {
                SubrectFillRectangleV2 corre = (SubrectFillRectangleV2) r;
                out.writeInt(corre.subrects.length);
                writePixel(corre.backgroundColor, out);
                for (int i = 0; i < corre.subrects.length; i++) {
                    SubrectFillRectangleV2 subrect = corre.subrects[i];
                    writePixel(subrect.backgroundColor, out);
                    out.writeByte(subrect.x);
                    out.writeByte(subrect.y);
                    out.writeByte(subrect.width);
                    out.writeByte(subrect.height);
                }
                break;
            }
            case 5: {
                TileRectangle[] tiles = ((TileRectangle) r).children;
                for (int i = 0; i < tiles.length; i++) {
                    TileRectangle tile = tiles[i];
                    out.writeByte(tile.subEncoding);
                    if ((tile.subEncoding & 0x01) != 0) {
                        out.write(tile.pixelData);
                        continue;
                    }
                    if ((tile.subEncoding & 0x02) != 0) writePixel(tile.backgroundColor, out);
                    if ((tile.subEncoding & 0x04) != 0) writePixel(tile.foregroundColor, out);
                    if ((tile.subEncoding & 0x08) != 0) {
                        out.writeByte(tile.children.length);
                        for (int k = 0; k < tile.children.length; k++) {
                            TileRectangle subrect = tile.children[k];
                            if ((tile.subEncoding & 0x10) != 0) writePixel(subrect.foregroundColor, out);
                            out.writeByte((subrect.x << 4) | subrect.y);
                            out.writeByte(((subrect.width - 1) << 4) | (subrect.height - 1));
                        }
                    }
                }
                break;
            }
            default:
                throw new IOException("Unknown RFB rectangle encoding " + r.rectangleType);
        }
    }

    private int bytesPerPixel() {
        return pixelFormat.bitsPerPixel / 8;
    }

    /** Read one pixel value in the pixel format's size and byte order. */
    private int readPixel(DataInputStream in) throws IOException {
        int n = bytesPerPixel();
        int pixel = 0;
        for (int i = 0; i < n; i++) {
            int b = in.readUnsignedByte();
            pixel = pixelFormat.bigEndian ? (pixel << 8) | b : pixel | (b << (8 * i));
        }
        return pixel;
    }

    private void writePixel(int pixel, DataOutputStream out) throws IOException {
        int n = bytesPerPixel();
        for (int i = 0; i < n; i++) {
            int shift = pixelFormat.bigEndian ? 8 * (n - 1 - i) : 8 * i;
            out.writeByte(pixel >>> shift);
        }
    }

}
