package unnamed;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Vector;

/** Turns AWT key and mouse events into RFB key and pointer messages.
  * Keys are sent as X keysyms: printable characters as themselves, the
  * other keys from a table.
  */
public class KeyEventTranslator {

    /** Modifier masks and the keysyms sent for them. */
    private static final int[] MODIFIERS = {
        InputEvent.SHIFT_DOWN_MASK, InputEvent.CTRL_DOWN_MASK,
        InputEvent.ALT_DOWN_MASK, InputEvent.META_DOWN_MASK };
    private static final int[] MODIFIER_KEYSYMS = { 0xFFE1, 0xFFE3, 0xFFE9, 0xFFE7 };

    /** Key codes of keys without a character and their keysyms. */
    private static final int[] KEYS = {
        KeyEvent.VK_BACK_SPACE, 0xFF08, KeyEvent.VK_TAB, 0xFF09,
        KeyEvent.VK_ENTER, 0xFF0D, KeyEvent.VK_ESCAPE, 0xFF1B,
        KeyEvent.VK_DELETE, 0xFFFF, KeyEvent.VK_INSERT, 0xFF63,
        KeyEvent.VK_HOME, 0xFF50, KeyEvent.VK_END, 0xFF57,
        KeyEvent.VK_PAGE_UP, 0xFF55, KeyEvent.VK_PAGE_DOWN, 0xFF56,
        KeyEvent.VK_LEFT, 0xFF51, KeyEvent.VK_UP, 0xFF52,
        KeyEvent.VK_RIGHT, 0xFF53, KeyEvent.VK_DOWN, 0xFF54,
        KeyEvent.VK_F1, 0xFFBE, KeyEvent.VK_F2, 0xFFBF, KeyEvent.VK_F3, 0xFFC0,
        KeyEvent.VK_F4, 0xFFC1, KeyEvent.VK_F5, 0xFFC2, KeyEvent.VK_F6, 0xFFC3,
        KeyEvent.VK_F7, 0xFFC4, KeyEvent.VK_F8, 0xFFC5, KeyEvent.VK_F9, 0xFFC6,
        KeyEvent.VK_F10, 0xFFC7, KeyEvent.VK_F11, 0xFFC8, KeyEvent.VK_F12, 0xFFC9 };

    /** Add key messages for the modifiers whose state differs from keyState
      * (a mask of InputEvent's extended modifiers) and return the new state.
      */
    public static int translateModifiers(InputEvent event, int keyState, Vector messages) {
        int state = 0;
        for (int i = 0; i < MODIFIERS.length; i++) {
            boolean down = (event.getModifiersEx() & MODIFIERS[i]) != 0;
            if (down != ((keyState & MODIFIERS[i]) != 0)) {
                messages.addElement(new KeyMessage(down, MODIFIER_KEYSYMS[i]));
            }
            if (down) state |= MODIFIERS[i];
        }
        return state;
    }

    /** Add messages that release every modifier, so none stays held down. */
    public static void addMessages(Vector messages) {
        for (int i = 0; i < MODIFIER_KEYSYMS.length; i++) {
            messages.addElement(new KeyMessage(false, MODIFIER_KEYSYMS[i]));
        }
    }

    /** The keysym for a key event: from the table for keys without a
      * character, the character itself when printable, else the letter or
      * digit of the key code (as with Ctrl); -1 if there is none.
      */
    public static int calculateKeyCode(KeyEvent event, int keyCode) {
        for (int i = 0; i < KEYS.length; i += 2) {
            if (KEYS[i] == keyCode) return KEYS[i + 1];
        }
        char c = event.getKeyChar();
        if (c != KeyEvent.CHAR_UNDEFINED && c >= 0x20 && c != 0x7F) return c;
        if (keyCode >= KeyEvent.VK_A && keyCode <= KeyEvent.VK_Z) return 'a' + keyCode - KeyEvent.VK_A;
        if (keyCode >= KeyEvent.VK_0 && keyCode <= KeyEvent.VK_9) return keyCode;
        return -1;
    }

    /** Add a key message for the key pressed or released, if it has a keysym. */
    public static void translateKey(KeyEvent event, int keyCode, boolean down, Vector messages) {
        int keysym = calculateKeyCode(event, keyCode);
        if (keysym >= 0) {
            messages.addElement(new KeyMessage(down, keysym));
        }
    }

    /** Add a pointer message for a mouse event; origin is where the remote
      * screen's (0,0) lies in the event's coordinates.
      */
    public static void translateMouse(MouseEvent event, Point origin, Vector messages) {
        int buttons = 0;
        int modifiers = event.getModifiersEx();
        if ((modifiers & InputEvent.BUTTON1_DOWN_MASK) != 0) buttons |= 1;
        if ((modifiers & InputEvent.BUTTON2_DOWN_MASK) != 0) buttons |= 2;
        if ((modifiers & InputEvent.BUTTON3_DOWN_MASK) != 0) buttons |= 4;
        messages.addElement(new PointerMessage(buttons, event.getX() - origin.x,
            event.getY() - origin.y));
    }

}
