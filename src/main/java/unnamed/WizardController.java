package unnamed;

/**
 * What the steps of a wizard may ask of the wizard that shows them: whether a step's input is
 * complete, so the wizard can be moved on, and which step to show.
 */
public interface WizardController {

    /**
     * Tells the wizard whether the input of a step is complete. While a step is not, the wizard
     * can neither move past it nor finish.
     *
     * @param step the step (its component)
     * @param complete <code>true</code> if the step's input is complete
     */
    public void setComplete(Object step, boolean complete);

    /**
     * Shows the step with the given index.
     */
    public void showStep(int index);
}
