package unnamed;

import java.util.Properties;

/**
 * The settings edited in a wizard, shared by its steps until they commit them to the preferences.
 * A setting not edited yet reads as its current preference value.
 */
public class WizardModel {

    private final Properties values = new Properties();

    /**
     * Returns the edited value of a setting, else its preference value, else
     * <code>defaultValue</code>.
     */
    public String getValue(String key, String defaultValue) {
        String value = this.values.getProperty(key);
        if (value == null) {
            value = PreferenceStore.getInstance().getSetting(key, defaultValue);
        }
        return value;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return Boolean.valueOf(getValue(key, String.valueOf(defaultValue))).booleanValue();
    }

    public void setValue(String key, String value) {
        this.values.setProperty(key, value);
    }

    /**
     * Writes an edited setting to the user preferences; a setting not edited is left alone.
     */
    public void commit(String key) {
        String value = this.values.getProperty(key);
        if (value != null) {
            PreferenceStore.getInstance().setUserSetting(key, value);
        }
    }
}
