/*
 * A whiteboard pointer that draws a red arrow at a shared position with a tooltip-styled name
 * label, and turns mouse input into Operations. A press sends OP_CREATE with the full create data;
 * a release sends OP_DELETE. Drags send OP_CREATE with a 5-byte move payload, and sendCounter
 * enables only three of every four of them. updateLabel looks up the name through IdMapper,
 * updates the item bounds and marks the label dirty; draw then renders the label once into
 * cachedImage and reuses it. lock guards the label state shared by those two methods, and incoming
 * operations or data set the changed flag.
 */
package unnamed;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.swing.JToolTip;

public class TelePointer extends ArrowPointer {
    
    /**
     * The shared template that getTemplate returns.
     */
    public static final TelePointer 
    INSTANCE = new TelePointer();
    
    /**
     * Used only as a source of font, colors and image observer for the label.
     */
    public final static JToolTip 
    tooltip = new JToolTip();
    
    public final static Font
    labelFont = tooltip.getFont();
    public final static FontMetrics
    metrics = Toolkit.getDefaultToolkit().getFontMetrics(labelFont);
    public final IdMapper
    settings = IdMapper.getInstance();
    
    public final Object 
    lock = new Object();
    
    /**
     * Set by updateLabel when the label text changes, and cleared by draw after it rebuilds
     * cachedImage.
     */
    public boolean
    dirty;
    public BufferedImage 
    cachedImage;
    /**
     * The label box relative to the pointer position. It hides the inherited bounds field, which
     * the code reaches as super.bounds for the item's whole area.
     */
    public Rectangle
    bounds;
    
    /**
     * Set by applyOperation and readData; callers read and reset it through getChanged and
     * setChanged.
     */
    private boolean
    changed;

    public boolean getChanged() {
        return changed;
    }
    
    public void setChanged(boolean set) {
        this.changed = set;
    }
    
    /**
     * sendCounter counts drag events from 0 to 3; nonzero means the current cycle of drag moves
     * has not yet wrapped back to 0.
     */
    public boolean isPending() {
        return (sendCounter != 0);
    }
    
    public Operation[] takePendingOps() {
        // Builds the move from the stored position; the constructor leaves it with enabled false.
        // Resetting the counter starts a new cycle, so isPending is false afterwards.
        final Operation[] ops = buildMoveOps((short)position.x, 
                                             (short)position.y);
        
        sendCounter = 0;
        
        return ops;
    }
    
    public boolean applyOperation(Operation op) {
        setChanged(true);
        return super.applyOperation(op);
    }
    
    public void readData(DataInputStream in) throws IOException {
        setChanged(true);
        super.readData(in);
    }

    public Object clone() {
        TelePointer o = (TelePointer)super.clone();
        
        // Gives the clone its own Point, so moving one pointer does not move the other.
        o.position = new Point(position);
        
        return o;
    }

    /**
     * The same value is written as the first payload byte in buildMoveOps.
     */
    public int getType() { return 12; }
    
    public void draw(Graphics2D g) {
        // A negative coordinate means the pointer is hidden, so nothing is drawn.
        if (position.x < 0 
            || position.y < 0) return;
        
        Point pos = position;
        Graphics2D alt = null;
        AffineTransform tr = g.getTransform();
        // Undo any scaling so the pointer keeps its size on screen.
        if ((tr.getType() & 
            AffineTransform.TYPE_MASK_SCALE) != 0) {
            // The scale is undone on a copy of g, leaving the caller's transform intact. The
            // position is scaled up to compensate, so the arrow lands on the same spot at its
            // normal size. Example: with scale 2, position (10,5) is drawn at (20,10) in unscaled
            // space.
            alt = (Graphics2D)g.create();
            final double scaleX = tr.getScaleX();
            final double scaleY = tr.getScaleY();
            alt.scale(1.0/scaleX, 1.0/scaleY);
            g = alt;
            pos = new Point((int)Math.round(position.x * scaleX),
                            (int)Math.round(position.y * scaleY));
        }
        
        Polygon outline = getOutline(pos);

        g.setColor(Color.red);
        g.fillPolygon(outline); 
        g.setColor(Color.black);
        g.drawPolygon(outline);
        
        if (dirty) {
            synchronized (lock) {
                // The label box sits 25 pixels right of the pointer with its baseline 25 pixels
                // below. Example: text width 40, ascent 12 and descent 3 give x 25, y 13, width 46
                // and height 19.
                bounds = new Rectangle(25, 25 - metrics.getMaxAscent(), 
                                       metrics.stringWidth(label) + 6, 
                       metrics.getMaxDescent() + metrics.getMaxAscent() + 4);
                // The old image is flushed only after the new one replaces it.
                BufferedImage deathRow = cachedImage;
                cachedImage = new BufferedImage(bounds.width, bounds.height, 
                                                BufferedImage.TYPE_INT_RGB);
                Graphics ig = cachedImage.createGraphics();
                
                int color = tooltip.getBackground().getRGB();
                // TYPE_INT_RGB has no alpha, so every pixel is first set to the tooltip
                // background.
                int[] rgb = new int[bounds.width * bounds.height];
                for (int i = 0; i < rgb.length; i++) {
                    rgb[i] = color;
                }
                cachedImage.setRGB(0, 0, bounds.width, bounds.height, rgb, 0,
                                   bounds.width);

                ig.setColor(tooltip.getForeground());
                ig.drawRect(0, 0, bounds.width - 1, bounds.height - 1);
                
                ig.setFont(labelFont);
                ig.drawString(label, 3, metrics.getMaxAscent() + 2);
                ig.dispose();
                if (deathRow != null) deathRow.flush();
                dirty = false;
            }
        }
        
        if (cachedImage != null) {
            // The label image is drawn at the pointer position plus the label offset.
            g.drawImage(cachedImage, pos.x + bounds.x, 
                        pos.y + bounds.y, tooltip);
        }

        if (alt != null) {
            alt.dispose();
        }
        
    }
    
    /**
     * Label falls back from name, to alias, to the host text before its last "@" (all of it
     * without one), and finally to NAME_UNKNOWN.
     */
    public void updateLabel() {
        String name = settings.getName(session.first);
        if (name.equals(IdMapper.NAME_UNKNOWN)) {
            name = settings.getAlias(session.first); 
            if (name.equals(IdMapper.ALIAS_UNKNOWN)) {
                String host = settings.getHost(session.first);
                if (host.equals(IdMapper.HOST_UNKNOWN)) {
                    name = IdMapper.NAME_UNKNOWN;
                } else {
                    name = host.lastIndexOf("@") >= 0 ? host.substring(0, host.lastIndexOf("@")) : host;
                }
            }
        }
        
        // Rebuilds only when the name changed or no image exists yet. The item's area is the union
        // of the arrow outline bounds and the label box, with its top-left corner moved to
        // position and grown by one pixel on each side.
        if (cachedImage == null || label == null
            || !label.equals(name)) {
            Rectangle r = new Rectangle(25, 25 - metrics.getMaxAscent(), 
                                        metrics.stringWidth(name) + 6, 
                       metrics.getMaxDescent() + metrics.getMaxAscent() + 4);
            Rectangle newBounds = new Rectangle(OUTLINE.getBounds());
            newBounds.add(r);
            newBounds.setLocation(position);
            newBounds.grow(1, 1);
            synchronized (lock) {
                dirty = true;
                label = name;
                super.bounds.setBounds(newBounds);
            }
        }
    }
    
    public Rectangle getBounds() {
        // Refreshes the label first, so the returned area follows name changes.
        updateLabel();
        return super.bounds;
    }

    
    public Operation[] handleEvent(InputEvent evt) {

        Operation[] ops = null;
        
        switch (evt.getID()) {

            case MouseEvent.MOUSE_PRESSED :
                MouseEvent mev = (MouseEvent)evt;
                this.position.setLocation(mev.getX(), mev.getY());
                ByteArrayOutputStream dest = new ByteArrayOutputStream();
                try {
                    writeCreateData(new DataOutputStream(dest));
                    ops = new Operation[] {
                        new Operation(Operation.OP_CREATE, 
                                      session, 
                                      (agent != null) ? agent.session : null, 
                                      dest.toByteArray(), false)};
                } catch (IOException ex) { 
                    System.err.println("TelePointer: Error when building "
                                       + "CREATE operation. <" + ex + ">"); 
                }
                
                sendCounter = 0;
                
                break;
            

            case MouseEvent.MOUSE_RELEASED :
                ops = new Operation[] {
                    new Operation(Operation.OP_DELETE, 
                                  session, (agent != null) ? agent.session : null, null, false)};
                sendCounter = 0;
                break;

            case MouseEvent.MOUSE_DRAGGED :
              MouseEvent mev1 = (MouseEvent)evt;
              // Coordinates are clamped at 0 and cast to short, so only values up to 32767 survive
              // unchanged.
              ops = buildMoveOps((short)Math.max(mev1.getX(), 0), 
                                 (short)Math.max(mev1.getY(), 0));
              
              if (sendCounter != 3) {
                  // Sets enabled on every op for counter values 0 to 2; at 3 the ops keep the
                  // enabled false given to the constructor.
                  for (int i = 0; i < ops.length; ops[i++].enabled = true);
              }
              
              // The counter cycles 0, 1, 2, 3, 0, so the fourth drag of each cycle is the one left
              // disabled.
              sendCounter = (sendCounter == 3) ? 0 : sendCounter + 1;
              
              break;
            default :
        }

        // Null for any other event type, and also if building the CREATE data failed.
        return ops;
    }
    
    /**
     * Payload is 5 bytes: tag 12, then x at offset 1 and y at offset 3, each written as two bytes
     * by DataUtil.
     */
    private Operation[] buildMoveOps(short x, short y) {
        byte[] data = new byte[5];
        data[0] = 12;
        DataUtil.writeShort(x, data, 1);
        DataUtil.writeShort(y, data, 3);
        return new Operation[] {
            new Operation(Operation.OP_CREATE, 
                          session, (agent != null) ? agent.session : null, data, false)};
    }

    public boolean canRemove() { return false; }

    public BoardItem getTemplate() { return INSTANCE; }

    public String toString() { 
        return POINTER_NAME; 
    }
    
    // Bit 0x10 of the flags marks the pointer as disabled.
    public Operation[] buildEnableOp(boolean enable) {
        // Works on a copy, so the item's own flags stay unchanged and only the operation carries
        // the new byte. Example: flags 0x13 with enable true gives 0x03.
        byte flags = this.flags;
        if (enable) {
            flags = (byte)(flags & ~0x10);
        } else {
            flags = (byte)(flags | 0x10);
        }
        
        return new Operation[] {
            new Operation(Operation.OP_FLAGS, session, 
                          agent != null ? agent.session : null,
                          new byte[] {flags}, false)
        };
        
    }
    
    public boolean isEnabled() {
        return ((flags & 0x10) == 0);
    }
}
