package unnamed;

import java.awt.Canvas;
import java.awt.Color;

/**
 * The black surface a video window shows where no video is.
 */
public class VideoCanvas extends Canvas {

    public VideoCanvas() {
        setBackground(Color.black);
    }
}
