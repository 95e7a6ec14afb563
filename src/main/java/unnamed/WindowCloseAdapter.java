package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class WindowCloseAdapter extends WindowAdapter {
    
    public void windowClosing(final WindowEvent windowEvent) {
        // Only WhiteboardFrame windows are removed from the app; others are ignored.
        if (windowEvent.getWindow() instanceof WhiteboardFrame) {
            WhiteboardApp.removeFrame((WhiteboardFrame) windowEvent.getWindow());
        }
    }
    
}
