package ice.storm;

import java.awt.Container;

/**
 * Stand-in for the browser engine's viewport callback (the engine itself is not in this tree):
 * the application gives each top-level viewport, the first one and pop-ups, the container it shows
 * in, and takes it back when the viewport closes.
 */
public interface ViewportCallback {

    /** Called once, when the callback is set on the engine. */
    void init(StormBase storm);

    Container createTopLevelContainer(Viewport viewport);

    void disposeTopLevelContainer(Viewport viewport);
}
