package ice.storm;

/**
 * Stand-in for the browser engine's pilot description (the engine itself is not in this tree): a
 * pilot class and the content types it shows, as the {@link PilotFactory} knows it.
 */
public class PilotInfo {

    private String name;

    private String author;

    private String description;

    private String version;

    private String className;

    private boolean enabled = true;

    private String[] supportedContentTypes;

    public void setName(String name) {
        this.name = name;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /** The pilot class, made with its public no-argument constructor. */
    public void setClassName(String className) {
        this.className = className;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setSupportedContentTypes(String[] types) {
        supportedContentTypes = types;
    }

    public String[] getSupportedContentTypes() {
        return supportedContentTypes;
    }

    boolean isEnabled() {
        return enabled;
    }

    String getClassName() {
        return className;
    }

    boolean supports(String contentType) {
        for (int i = 0; supportedContentTypes != null && i < supportedContentTypes.length; i++) {
            if (supportedContentTypes[i].equalsIgnoreCase(contentType)) {
                return true;
            }
        }
        return false;
    }

    public String toString() {
        return name + " " + version + " (" + className + ")";
    }
}
