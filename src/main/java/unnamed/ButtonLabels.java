package unnamed;

/**
 * Labels of dialog buttons.
 */
public class ButtonLabels {

    public static final String[] labels = DialogOptions.OPTIONS;
}
