package unnamed;

/**
 * Which controls a video toolbar (CaptureMonitor.createToolbar) carries: the send-video switch,
 * the preview button and the rate sent.
 */
public class ToolbarSpec {
    /** All controls. */
    public static final ToolbarSpec DEFAULT = new ToolbarSpec(true, true, true);

    public final boolean sendButton;
    public final boolean previewButton;
    public final boolean rateLabel;

    public ToolbarSpec(boolean sendButton, boolean previewButton, boolean rateLabel) {
        this.sendButton = sendButton;
        this.previewButton = previewButton;
        this.rateLabel = rateLabel;
    }
}
