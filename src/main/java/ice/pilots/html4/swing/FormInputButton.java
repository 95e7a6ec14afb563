/*
 * Shows a push button for a form input element inside laid-out document content. The document
 * layout sizes it from its Swing preferred size, and the document panel moves it by the scroll
 * offset. Its text and enabled state follow the element's value and disabled attribute.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.AWTEvent;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Point;

import javax.swing.JButton;

class FormInputButton
   extends JButton
   implements ObjectPainter, Movable {

   private TheFactory factory;
   private DInputElement element;
   private ObjectBox box;

   /**
    * The button is enabled exactly when the element is not disabled.
    */
   private final void checkAttributes() {setEnabled(element.getDisabled() == false);}

   public void onElementAttrChange(DElement e,
                                   DAttr attr) {
      String val = element.getValue();
      // A changed value can change the preferred width, so the box is invalidated and a reflow is
      // requested; the disabled state is not re-read on this path.
      if (val != null && !val.equals(getText())) {
         setText(val);
         box.invalidate();
         box.reqReflow();
      }
      else
         checkAttributes();
   }

   public void dispose() {
      Container parent = getParent();
      if (parent != null)
         parent.remove(this);
   }
   public void setBox(ObjectBox box) {
      this.box = box;
      factory.checkAwtTree(this, this);
   }
   public ObjectBox getBox() {return box;}
   public int getPrefWidth() {
      return getPreferredSize().width;
   }
   public int getPrefHeight() {return getPreferredSize().height;}
   public void setPainterSize(int w, int h) {
      setSize(w, h);
   }
   /**
    * Nothing is painted here because the Swing button paints itself as a child component.
    */
   public void draw(Graphics g) {}
   public void applyVisibility() {
      if (box != null) {
         this.setVisible(box.checkIfVisible());
      }
   }
   /**
    * Example: a box at absolute (50,400) with sy=300 places the button at (50,100).
    */
   public void syncLocation(int sx, int sy) {
      if (box != null) {
         Point pt = new Point(0, 0);
         box.findAbsolutePosition(pt);
         this.setLocation(pt.x - sx, pt.y - sy);
      }
   }

   protected void processEvent(AWTEvent e) {
      if (factory.onComponentEvent(this, e))
         super.processEvent(e);
   }

   FormInputButton(TheFactory factory,
                   DElement element,
                   String value) {
      super(value);
      this.factory = factory;
      if ("true".equals(System.getProperty("apple.awt.brushMetalLook")))
         setOpaque(false);
      // The element must be a DInputElement, or this cast throws ClassCastException.
      this.element = (DInputElement) element;
      String val = this.element.getValue();
      // A non-null element value replaces the text given to the constructor.
      if (val != null)
         setText(val);
      checkAttributes();
   }
}
