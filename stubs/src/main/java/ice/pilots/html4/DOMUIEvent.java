package ice.pilots.html4;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventTarget;

/**
 * Stand-in for the browser engine's DOM mouse event (the engine itself is not in this tree):
 * "click", "mousedown" or "mouseup" on a node of the page, with the DOM's button number (0 left,
 * 1 middle, 2 right).
 */
public class DOMUIEvent implements Event {

    /** Type ids. */
    static final int CLICK = 1;

    static final int MOUSEDOWN = 2;

    static final int MOUSEUP = 3;

    private String type;

    private int button;

    private long timeStamp = System.currentTimeMillis();

    DNode target;

    DNode currentTarget;

    boolean prevented;

    boolean stopped;

    DOMUIEvent(String type, int button) {
        this.type = type;
        this.button = button;
    }

    public int getButton() {
        return button;
    }

    /** CLICK, MOUSEDOWN, MOUSEUP, or 0 for other types. */
    public int getTypeId() {
        return "click".equals(type) ? CLICK : "mousedown".equals(type) ? MOUSEDOWN : "mouseup".equals(type) ? MOUSEUP : 0;
    }

    public String getType() {
        return type;
    }

    public EventTarget getTarget() {
        return target;
    }

    public EventTarget getCurrentTarget() {
        return currentTarget;
    }

    public short getEventPhase() {
        return currentTarget == target ? AT_TARGET : BUBBLING_PHASE;
    }

    public boolean getBubbles() {
        return true;
    }

    public boolean getCancelable() {
        return true;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void stopPropagation() {
        stopped = true;
    }

    public void preventDefault() {
        prevented = true;
    }

    public void initEvent(String eventType, boolean canBubble, boolean cancelable) {
        type = eventType;
    }
}
