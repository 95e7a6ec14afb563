package unnamed;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A special drawable class to create a rectangle for selection.
 **/
public class SelectionRectangle
extends OutlineBoxShape {
    /**
     * getTemplate always returns this shared instance.
     */
    public static final SelectionRectangle INSTANCE = new SelectionRectangle();

    /**
     * Get the object type.
     *
     * @return The type of the object.
     */
    public int getType() {
        return 0;
    }

    /**
     * Paint the shape in XOR mode, restoring paint mode afterwards.
     *
     * @param g2 Used to paint the shape.
     */
    public void draw(Graphics2D g2) {
        // In XOR mode, drawing the same rectangle twice erases it. Paint mode is restored
        // afterwards so that later drawing is not XORed.
        g2.setXORMode(Color.white);
        // drawRect covers width + 1 pixels, so width and height are reduced by one. With left 10
        // and right 20 the width is 9, and the outline covers x from 10 to 19.
        g2.drawRect(this.left, this.top, this.right - this.left - 1,
         this.bottom - this.top - 1);
        g2.setPaintMode();
    }

    /**
     * Gets the cursor to use on creation of the object.
     *
     * @return The default cursor.
     */
    public Cursor getCursor() {
        return Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
    }

    /**
     * Respond to events first created as mouse events used to create bounding
     * box for objects. Most often, an initial MOUSE_PRESS followed by some
     * MOUSE_DRAGGED events, until final MOUSE_RELEASED event
     * signals that the tool drawing is complete.
     *
     * @param event The event to respond to.
     * @return New Operation obtained from processing the event, or null for
     * other events.
     */
    public Operation[] handleEvent(InputEvent event) {
        Operation[] ops = null;
        switch (event.getID()) {
            case MouseEvent.MOUSE_PRESSED: {
                MouseEvent me = (MouseEvent)event;
                // assign values to these fields to synch bounding box edges
                this.startX = (short)me.getX();
                this.endX = this.startX;
                this.startY = (short)me.getY();
                this.endY = this.startY;
                updateBounds();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                try {
                    writeCreateData(new DataOutputStream(bos));
                    ops = new Operation[1];
                    // The agent may still be null at the press, so its key is passed only when one
                    // exists.
                    ops[0] = new Operation(Operation.OP_CREATE,
                     this.session, (this.agent != null
                     ? this.agent.session : null), bos.toByteArray(), false);
                    ops[0].enabled = true;
                } 
                catch (IOException ioe) {
                    System.err.println("SelectionRectangle: Error when " +
                     "building CREATE operation. <"+ioe+">");
                }
                break;
            }
            case MouseEvent.MOUSE_RELEASED: {
                // the drawing operation (mouse-dragging) has
                // finished, and the object can become selected
                ops = new Operation[1];
                // Release and drag read this.agent.session without a null check, so an agent must be
                // set by then.
                ops[0] = new Operation(Operation.OP_DELETE,
                 this.session, this.agent.session, null, false);
                ops[0].enabled = true;
                break;
            }
            case MouseEvent.MOUSE_DRAGGED: {
                // send the start point and the current edge of the shape
                MouseEvent me = (MouseEvent)event;
                // A drag past the left or top edge is clamped to 0.
                short newX = (short)Math.max(me.getX(), 0);
                short newY = (short)Math.max(me.getY(), 0);

                // Four shorts are written at offsets 0, 2, 4 and 6: startX, startY, newX and newY.
                byte[] edgeData = new byte[8];
                DataUtil.writeShort(this.startX, edgeData, 0);
                DataUtil.writeShort(this.startY, edgeData, 2);
                DataUtil.writeShort(newX, edgeData, 4);
                DataUtil.writeShort(newY, edgeData, 6);
                ops = new Operation[1];
                ops[0] = new Operation(Operation.OP_RESHAPE,
                 this.session, this.agent.session, edgeData, false);
                ops[0].enabled = true;
                break;
            }
        }
        // Events other than press, drag and release give null.
        return ops;
    }

    /**
     * Get the static instance of SelectionRectangle.
     *
     * @return BoardItem instance of this class
     */
    public Tool getTemplate() {
        return SelectionRectangle.INSTANCE;
    }

    /**
     * Get the text description of this Tool, so that it can be appropriately
     * labeled when added to the toolbar.
     *
     * @return A String containing a description of this object.
     */
    public String toString() {
        return "Selection";
    }
}
