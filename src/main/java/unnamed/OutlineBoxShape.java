/*
 * Implements a rectangle-outline tool that turns mouse input into reshape operations and applies
 * those operations back onto its own coordinates. The two corner points (startX/startY and
 * endX/endY) are the source state, and updateBounds derives the ordered edges, the centres and the
 * inherited bounds from them. applyOperation, readData, move and setBounds each call updateBounds
 * after changing the corners. In handleEvent, a press starts creation, a move or a handle drag;
 * each drag emits a reshape carrying proposed corners; the release emits a final ordered reshape
 * and resets the gesture state. Drawing, hit testing and handle lookup read only the derived
 * edges, so they show the state from the last updateBounds call.
 */
package unnamed;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import prineto.util.OS;

/**
 * The OutlineBoxShape tool draws outline boxes.
 * 
 */
public class OutlineBoxShape extends Tool {
    /**
     * Shared template instance, created in the static block and returned by getTemplate.
     */
    public static final OutlineBoxShape INSTANCE;
    
	/**
	 * Corner points in the order they were dragged, so start may lie right of or below end.
	 */
	public short startX, endX, startY, endY;
	/**
	 * Derived by updateBounds: left <= right and top <= bottom, with the centres halfway between
	 * them.
	 */
	public short left, centerX, right, top, centerY, bottom;
	/**
	 * Width-to-height ratio taken at mouse press before a handle drag; shift-drags on handles use
	 * it to keep the proportions.
	 */
	private double aspectRatio;
	
	static {
		INSTANCE = new OutlineBoxShape();
	}
	
	public int getType() {
		return 6;
	}
	
	public boolean applyOperation(Operation m) {
		switch (m.opCode) {
			case Operation.OP_RESHAPE :				
				// Payload for opcode 60 is four shorts at byte offsets 0, 2, 4 and 6: startX,
				// startY, endX, endY. buildUpdateOperation writes the same layout.
				startX = DataUtil.readShort(m.data,0);
				startY = DataUtil.readShort(m.data,2);
				endX = DataUtil.readShort(m.data,4);
				endY = DataUtil.readShort(m.data,6);
				// Recomputes the edges, centres and inherited bounds from the new corners.
				updateBounds();
				return true;
		}
		
		// Opcodes other than reshape fall through to Tool.
		return super.applyOperation(m);
	}
			
	public Operation buildUpdateOperation(Operation event) {
		Operation message = null;
		switch (event.opCode) {
			case Operation.OP_RESHAPE : {
				// The layout must stay identical to the one applyOperation reads.
				byte[] opData = new byte[8];
				DataUtil.writeShort(startX,opData,0);
				DataUtil.writeShort(startY,opData,2);
				DataUtil.writeShort(endX,opData,4);
				DataUtil.writeShort(endY,opData,6);
				// Carries the tool's current corners, not the event's payload, and keeps the
				// event's start and end values.
				message = new Operation(Operation.OP_RESHAPE,event.start,event.end,opData,false);
				break;
			}
			default :
				// Other opcodes are built by Tool; only the reshape case reaches the return below.
				return super.buildUpdateOperation(event);
		}
		
		return message;
	}
	
	// Tool ----------
	
	public void draw(Graphics2D g) {
    	Stroke origStroke = g.getStroke();
    	// Butt caps and miter joins keep the corners square at any stroke width.
    	g.setStroke(new BasicStroke(getStrokeWidth(),BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER));
    	// Subtracting 1 makes the outline cover pixels left..right-1 and top..bottom-1.
    	g.drawRect(left,top,right-left-1,bottom-top-1);
    	
		// Restores the caller's stroke so later drawing on the same Graphics2D is unaffected.
		g.setStroke(origStroke);
	}
	
	public void drawHandles(Graphics2D g) {
		// Eight handles, clockwise from top left, at the same points findHandle tests: corners,
		// edge midpoints and the centreX/centreY positions.
		g.fillRect(left-handleOffsetX , top-handleOffsetY , handleWidth , handleHeight);
		g.fillRect(centerX-handleOffsetX , top-handleOffsetY , handleWidth , handleHeight);
		g.fillRect(right-handleOffsetX , top-handleOffsetY , handleWidth , handleHeight);
		g.fillRect(right-handleOffsetX , centerY-handleOffsetY , handleWidth , handleHeight);
		g.fillRect(right-handleOffsetX , bottom-handleOffsetY , handleWidth , handleHeight);
		g.fillRect(centerX-handleOffsetX , bottom-handleOffsetY , handleWidth , handleHeight);
		g.fillRect(left-handleOffsetX , bottom-handleOffsetY , handleWidth , handleHeight);
		g.fillRect(left-handleOffsetX , centerY-handleOffsetY , handleWidth , handleHeight);
	}
	
	public int getDataSize() {
		// Matches writeData: 3 colour bytes + 1 stroke byte + 4 shorts (8 bytes) + 1 alpha byte =
		// 13.
		return 13;
	}
	
	public void writeData(DataOutputStream out)
    throws IOException {
		// Field order must match readData: red, green, blue, stroke width, startX, startY, endX, endY,
		// then alpha last so it can be left off.
		out.write(color.getRed());
		out.write(color.getGreen());
		out.write(color.getBlue());
		out.write(strokeWidth);
		out.writeShort(startX);
		out.writeShort(startY);
		out.writeShort(endX);
		out.writeShort(endY);
		out.write(color.getAlpha());
    }
    
    public void readData(DataInputStream in)
    throws IOException {
    	  int r = in.read();
    	  int g = in.read();
    	  int b = in.read();
		  // The value is read as an int and narrowed to a byte before it is passed on.
		  setStrokeWidth((byte)in.read());
		  startX = in.readShort();
		  startY = in.readShort();
		  endX = in.readShort();
		  endY = in.readShort();
		  // Opaque alpha is the default when the stream ends before the optional trailing byte.
		  int a = 255;
		  if(in.available() >= 1) {
		  	a = in.read();
	      }
		  color = new Color(r, g, b, a);
		  // Corners read from the stream are not yet reflected in the derived fields until this
		  // call.
		  updateBounds();
	}
	
	/**
     * <p>Updates left, right, top, and bottom.
     */
    public void updateBounds() {
		if (startX < endX) {
			left = startX;
			right = endX;
		} else {
			left = endX;
			right = startX;
		}
		if (startY < endY) {
			top = startY;
			bottom = endY;
		} else {
			top = endY;
			bottom = startY;
		}
		// Integer division rounds down: left 3 and right 8 give centerX 5.
		centerX = (short)((right + left) / 2);
		centerY = (short)((bottom + top) / 2);
		
		// Width and height are never negative here because the edges were ordered above.
		super.setBounds(left,top,right-left,bottom-top);
    }
    
    /**
     * <p>Moves the rectangle's start and end points by `(dx,dy)' units.
     *
     * @param dx The change in the x axis.
     * @param dy The change in the y axis.
     */
	public void move(int dx, int dy) {
		startX += dx;
		endX += dx;
		startY += dy;
		endY +=dy;
		// The shorts wrap silently if the shift pushes a coordinate past the short range.
		updateBounds();
	}
	
	/**
	 * <p>Returns true if the point specified by `x' and `y' is within a hit 
	 * margin from the shape.
	 * 
	 * @param x The location of the point in the x axis.
	 * @param y The location of the point in the y axis.
	 * 
	 * @return Returns true if the shape is near the point.
	 */
	public boolean isNearShape(int x, int y) {
		// Half the stroke width plus tolerance. A stroke of 4 widens the band by 2 on each side of
		// the edge.
		int margin = getStrokeWidth()/2 + tolerance;
		// Outer test: the point must lie in the rectangle widened by margin on every side.
		if (x >= (left - margin) && x <= (right + margin)) {			
			if (y >= (top-margin) && y <= (bottom + margin)) {
				// Points in the rectangle shrunk by margin are deep inside the box and count as
				// misses; the result is a band around the outline. For example, with left 0, right
				// 100, top 0, bottom 50 and margin 3, the point (50,25) returns false and (1,25)
				// returns true.
				if (x >= (left + margin) && 
					x <= (right - margin) && 
					y >= (top + margin) && 
					y <= (bottom - margin)) {
					return false;
				} else {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * <p>Returns the bounds of the tool.
	 * 
	 * @return The bounds of the tool.
	 */
	public Rectangle getBounds() {
		Rectangle tmp;
		int width = getStrokeWidth();
		// Wider strokes extend past the geometric edges, so the bounds grow by half the stroke,
		// rounded up: a stroke of 3 grows each side by 2.
		if (width > 1) {
			int s = (int) Math.ceil(width / 2.0);
		    // The inherited rectangle is cloned so that grow does not change it.
		    tmp = (Rectangle) super.getBounds().clone();
		    tmp.grow(s,s);
		} else if (OS.isTiger()) {
			tmp = (Rectangle) super.getBounds().clone();
			// When OS.isTiger() is true, the bounds gain one pixel above and below.
			tmp.grow(0,1);
		} else {
			// In this branch the inherited rectangle is returned without a copy.
			tmp = super.getBounds();
		}
		return tmp;
	}
	
	public Rectangle getFullBounds() {
		// Cloned because getBounds may return the inherited rectangle itself, and add would change
		// it.
		Rectangle tmp = (Rectangle)getBounds().clone();
		// Extends the bounds by the handle offsets so the handles drawn outside the outline are
		// included.
		tmp.add(left-handleOffsetX,top-handleOffsetY);
		tmp.add(right+handleOffsetX,bottom+handleOffsetY);
		return tmp;
	}

	/**
	 * <p>Sets the bounds of the tool.
	 * 
	 * @param x The left closest point
	 * @param y The top closest point.
	 * @param width The width of the bounds.
	 * @param height The height of the bounds.
	 */
	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x,y,width,height);
		// The start becomes the top-left and the end the bottom-right, so any earlier drag
		// orientation is dropped; the short casts truncate large values.
		startX = (short) x;
		startY = (short) y;
		endX = (short) (x + width);
		endY = (short) (y + height);
		// For non-negative width and height this calls super.setBounds again with the same values.
		updateBounds();
	}
	
	/**
	 * Returns the handle code for the specified point.
	 * 
	 * @param x The x coordinate.
	 * @param y The y coordinate.
	 * @return The handle code.
	 */
	public int findHandle(int x, int y) {
		// Columns are tested in order left, centre, right, and only the first column that matches
		// is checked for a row. In a box narrower than handleTolerance a point near both left and
		// centre resolves to the left column only, and returns 0 if no row there matches.
		if (Math.abs(left -x) < handleTolerance) {
			if (Math.abs(top-y) < handleTolerance) {
				return 1;
			} else if (Math.abs(centerY - y) < handleTolerance) {
				return 8;
			} else if (Math.abs(bottom - y) < handleTolerance) {
				return 7;
			}
		} else if (Math.abs(centerX -x) < handleTolerance) {
			if (Math.abs(top -y) < handleTolerance) {
				return 2;
			} else if (Math.abs(bottom - y) < handleTolerance) {
				return 6;
			}
		} else if (Math.abs(right -x) < handleTolerance) {
			if (Math.abs(top -y) < handleTolerance) {
				return 3;
			} else if (Math.abs(centerY - y) < handleTolerance) {
				return 4;
			} else if (Math.abs(bottom - y) < handleTolerance) { 
				return 5;
			}
		} 
		// 0 means no handle; handleEvent treats it as a possible move instead.
		return 0;
	}
	
	/**
	 * <p>Handles incoming InputEvents for the tool.
	 * 
	 * @param e The InputEvent that will be processed.
	 * @return An array of Operations for processing.
	 */
	public Operation[] handleEvent(InputEvent e) {
		Operation[] operations = null;
		
		switch (e.getID()) {
			case MouseEvent.MOUSE_PRESSED: {
				MouseEvent evt = (MouseEvent) e;
				if (creating) {
					short _startX = (short) evt.getX();
					short _startY= (short) evt.getY();
					// The box starts with zero size at the press point; drags then move only the
					// end corner.
					startX = endX = _startX;
					startY = endY = _startY;
					// Colour and stroke come from the global paint settings at the moment of
					// creation.
					color = PaintState.getColor();
					setStrokeWidth(PaintState.getStrokeWidth());
					// Creates the operation state
					ByteArrayOutputStream carry = new ByteArrayOutputStream();
					try {
						// writeCreateData is inherited; it serialises the tool state into the
						// create operation's payload.
						this.writeCreateData(new DataOutputStream(carry));
						byte[] opData = carry.toByteArray();
						
						operations = new Operation[1];
						operations[0] = new Operation(Operation.OP_CREATE,session,(agent != null) ? agent.session : null,opData, false);
					} catch (IOException ie) {
						// On failure the error is printed and operations stays null, so nothing is
						// sent.
						System.err.println("Rectangle: Error when building CREATE operation. <"+ie+">");
					}
				} else if (selected) {
					handleIndex = findHandle(evt.getX(), evt.getY());
					// A press away from every handle but on the outline starts a move, with the
					// press point as the first anchor.
					if (handleIndex == 0 && isNearShape(evt.getX(), evt.getY())) {
						moving = true;
						moveStartX = (short)evt.getX();
						moveStartY = (short)evt.getY();
					} else {
						// Reached for a handle press, and also for a press away from both the
						// handles and the outline, in which case drags change nothing. For
						// example, corners (10,20) and (110,70) give 100/50, a ratio of 2.0; the
						// minimum of 1 keeps the divisor above zero.
						int diffX = Math.max((this.endX - this.startX),1);
						int diffY = Math.max((this.endY - this.startY),1);
						aspectRatio =  ((double)diffX/(double)diffY);
					}
				}
				}
			break;
			case MouseEvent.MOUSE_RELEASED: {
				MouseEvent evt = (MouseEvent) e;
				// Make sure start < end
				short _startX = startX;
				short _startY = startY;
				short _endX = endX;
				short _endY = endY;
				if (_startX > _endX) {
					short tmp = _endX;
					_endX = _startX;
					_startX = tmp;
				}
				if (_startY > _endY) {
					short tmp = _endY;
					_endY = _startY;
					_startY = tmp;
				}
				
				// A zero-width or zero-height box grows to one pixel: corners (40,10) and (20,10)
				// become (20,10)-(40,11).
				if (_startX == _endX)
					_endX++;
				if (_startY == _endY)
					_endY++;

				// Creates the operation.
				byte[] opData = new byte[8];
				DataUtil.writeShort(_startX,opData,0);
				DataUtil.writeShort(_startY,opData,2);
				DataUtil.writeShort(_endX,opData,4);
				DataUtil.writeShort(_endY,opData,6);
				
				operations = new Operation[1];
				// Sent on every release, even after a press with no drag, and holds the ordered
				// corners.
				operations[0] = new Operation(Operation.OP_RESHAPE,session,(agent != null) ? agent.session : null,opData, false);
				
				creating = false;
				this.handleIndex = 0;
				this.moving = false;
				// Restarts the drag send cycle for the next gesture.
				sendCounter = 0;
				}
				break;
			case MouseEvent.MOUSE_DRAGGED:
				MouseEvent mEvt = (MouseEvent) e;
				// Pointer coordinates are clamped at 0 so no corner goes negative while dragging.
				short _endX = (short) Math.max(mEvt.getX(),0);
				short _endY = (short) Math.max(mEvt.getY(),0);
				if (creating) {
					if (e.isShiftDown()) {
						// Shift makes a square by limiting both sides to the shorter drag distance
						// and keeping each direction: start (10,10) with the pointer at (50,30)
						// gives end (30,30).
						int min = Math.min(Math.abs(_endX - startX),Math.abs(_endY - startY));
						_endX = (short)(startX + ((_endX - startX) < 0 ? -1 : 1) * min);
						_endY = (short)(startY + ((_endY - startY) < 0 ? -1 : 1) * min);
					}
					byte[] opData = new byte[8];
					DataUtil.writeShort(startX,opData,0);
					DataUtil.writeShort(startY,opData,2);
					DataUtil.writeShort(_endX,opData,4);
					DataUtil.writeShort(_endY,opData,6);
					operations = new Operation[1];
					operations[0] = new Operation(Operation.OP_RESHAPE,session,(agent != null) ? agent.session : null,opData, false);
				} else if (selected) {
					if (handleIndex > 0) {
						short newStartX = startX;
						short newStartY = startY;
						short newEndX = endX;
						short newEndY = endY;
						int diffX = 0;
						int diffY = 0;
						
						// Handles are numbered clockwise from the top left corner (1) to the left middle (8)
						switch (handleIndex) {
							case 1:
								newStartX = _endX;
                     			newStartY = _endY;
                     			if(e.isShiftDown()) {
                        			diffX = Math.abs(newStartX - startX);
                        			diffY = Math.abs(newStartY - startY);
                        			if(diffX < diffY) {
                           				newStartY = (short)(newEndY - Math.round(((double)(newEndX - newStartX))/aspectRatio));
                        			} else {
                           				newStartX = (short)(newEndX - Math.round(((double)(newEndY - newStartY)) * aspectRatio));
                        			}
                     			}
								break;
                      		case 2:
                           		newStartY = _endY;
                           		if(e.isShiftDown()) {
                              		diffY = Math.abs(newStartY - startY);                              
                              		newStartX = (short)(newEndX - Math.round(((double)(newEndY - newStartY)) * aspectRatio));
                           		}                         
                           		break;
                           	case 3:
                              	newEndX = _endX;
                              	newStartY = _endY;
                              	if(e.isShiftDown()) {
                                 	diffX = Math.abs(newEndX - endX);
                                 	diffY = Math.abs(newStartY - startY);
                                 	if(diffX < diffY) {
                                    	newStartY = (short)(newEndY - Math.round(((double)(newEndX - newStartX))/aspectRatio));
                                 	} else {
                                    	newEndX = (short)(newStartX + Math.round(((double)(newEndY - newStartY)) * aspectRatio));
                                 	}
                              	}
                              	break;
                           	case 4:
                              	newEndX = _endX;
                              	if(e.isShiftDown()) {
                                 	diffX = Math.abs(newEndX - endX);
                                 	newEndY = (short)(newStartY + Math.round(((double)(newEndX - newStartX))/aspectRatio));
                              	}
                              	break;
                           	case 5:
                              	newEndX = _endX;
                              	newEndY = _endY;
                              	if(e.isShiftDown()) {
                                 	diffX = Math.abs(newEndX - endX);
                                 	diffY = Math.abs(newEndY - endY);
                                 	if(diffX < diffY) {
                                    	newEndY = (short)(newStartY + Math.round(((double)(newEndX - newStartX))/aspectRatio));
                                 	} else {
                                    	// Example: start (10,20), end (110,70), ratio 2 and the
                                    	// pointer at (90,80) give diffX 20 and diffY 10, so
                                    	// newEndX = 10 + round(60*2) = 130 and the box becomes 120
                                    	// by 60.
                                    	newEndX = (short)(newStartX + Math.round(((double)(newEndY - newStartY)) * aspectRatio));
                                 	}
                              	}
                              	break;
                           	case 6:
                              	newEndY = _endY;
                              	if(e.isShiftDown()) {
                                 	diffY = Math.abs(newEndY - endY);
                                 	newEndX = (short)(newStartX + Math.round(((double)(newEndY - newStartY)) * aspectRatio));
                              	}
                              	break;
                           	case 7:
                              	newStartX = _endX;
                              	newEndY = _endY;
                              	if(e.isShiftDown()) {
                                 	diffX = Math.abs(newStartX - startX);
                                 	diffY = Math.abs(newEndY - endY);
                                 	if(diffX < diffY) {                              	
                                    	newEndY = (short)(newStartY + Math.round(((double)(newEndX - newStartX))/aspectRatio));
                                 	} else {
                                    	newStartX = (short)(newEndX - Math.round(((double)(newEndY - newStartY)) * aspectRatio));
                                 	}
                              	}
                              	break;
                           	case 8:
                              	newStartX = _endX;
                              	if(e.isShiftDown()) {
                                 	diffX = Math.abs(newStartX - startX);
                                 	newStartY = (short)(newEndY - Math.round(((double)(newEndX - newStartX))/aspectRatio));
                              	}
                              	break;
                      	}
						byte[] opData = new byte[8];
						DataUtil.writeShort(newStartX,opData,0);
						DataUtil.writeShort(newStartY,opData,2);
						DataUtil.writeShort(newEndX,opData,4);
						DataUtil.writeShort(newEndY,opData,6);
						operations = new Operation[1];
						operations[0] = new Operation(Operation.OP_RESHAPE,session,(agent != null) ? agent.session : null,opData, false);
					} else if (moving) {
						byte[] opData = new byte[8];
						// The shift is measured from the previous drag position, not from the
						// press point.
						int diffX = _endX - moveStartX;
						int diffY = _endY - moveStartY;
						DataUtil.writeShort((short)(startX + diffX),opData,0);
						DataUtil.writeShort((short)(startY + diffY),opData,2);
						DataUtil.writeShort((short)(endX + diffX),opData,4);
						DataUtil.writeShort((short)(endY + diffY),opData,6);
						operations = new Operation[1];
						operations[0] = new Operation(Operation.OP_RESHAPE,session,(agent != null) ? agent.session : null,opData, false);
						// Moving the anchor to the pointer makes the next drag add only its own
						// step. The corners themselves change only when a reshape is applied.
						moveStartX = _endX;
						moveStartY = _endY;
					}	
				}
				if(operations != null && operations.length > 0 && operations[0] != null) {
					// sendCounter cycles 0,1,2,3. On counts 0 to 2 the operation's enabled flag is
					// set to true. At count 3 it is left as built and the counter resets, so one
					// drag operation in each four keeps the value given to the constructor.
					if(sendCounter != 3) {
						operations[0].enabled = true;
					}
					sendCounter = (sendCounter == 3) ? 0 : sendCounter + 1;
				}
				break;
			default:
				operations = super.handleEvent(e);
				break;
		}
		
		return operations;
	}
	
	public Tool getTemplate() {
		// Every instance returns the same shared template.
		return OutlineBoxShape.INSTANCE;
	}
	
	// Object ----------
	
	public String toString() {
		return Tool.RECTANGLE_NAME;
	}
}
