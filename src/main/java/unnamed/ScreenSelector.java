package unnamed;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;

/**
 * The choice of the screen that full-screen video uses, one entry (DisplayRegion) a screen; the
 * choice is kept in the preferences.
 */
public class ScreenSelector extends JComboBox implements ItemListener {
    public static final String SCREEN_SETTING = "prineto.video.fullscreen.screen";

    public ScreenSelector() {
        DisplayRegion[] regions = ScreenHelper.getDisplayRegions();
        for (int i = 0; i < regions.length; i++)
            addItem(regions[i]);
        if (regions.length > 0)
            setSelectedIndex(getScreenIndex());
        addItemListener(this);
    }

    /** The chosen screen's index among the screen devices; the first when the one kept is gone. */
    public int getScreenIndex() {
        int index = PreferenceStore.getInstance().getInt(SCREEN_SETTING, 0);
        int count = ScreenHelper.getScreenBounds().length;
        return index >= 0 && index < count ? index : 0;
    }

    public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED)
            PreferenceStore.getInstance().setUserSetting(SCREEN_SETTING, Integer.toString(getSelectedIndex()));
    }
}
