package unnamed;

import java.awt.Component;

import javax.swing.Popup;
import javax.swing.PopupFactory;

/**
 * Popup factory whose popups are always heavyweight windows, so menus, combo lists and tool tips
 * stay above the native video and browser components.
 */
public class HeavyWeightPopupFactory extends PopupFactory {

    public Popup getPopup(Component owner, Component contents, int x, int y) {
        return getPopup(owner, contents, x, y, true);
    }
}
