package unnamed;

/**
 * Settings for running on a Mac, made before the first window or look and feel: the menu bar at
 * the top of the screen, and the program's name in the application menu.
 */
public class MacSetup {

    public static void initialize() {
        System.setProperty("apple.laf.useScreenMenuBar", "true");
        System.setProperty("com.apple.mrj.application.apple.menu.about.name", "Prineto");
        System.setProperty("com.apple.mrj.application.growbox.intrudes", "false");
    }
}
