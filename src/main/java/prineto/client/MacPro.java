package prineto.client;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationEvent;
import com.apple.eawt.ApplicationListener;

import java.io.File;
import java.net.URLDecoder;

import prineto.gfx.PrinetoMainFrame;
import prineto.nativeinterface.Desktop;

import unnamed.ExtensionFileFilter;
import unnamed.MacSetup;

/**
 * Receives macOS application events. The static argument list grows as files are opened after
 * start-up.
 */
public class MacPro implements ApplicationListener {

    /**
      * holds all the command line arguments we give to the mstar executable.
      */
     public static String[] arguments;

	/**
	 * Constructor for MacPro.
	 */
	public MacPro(String[] args) {

        	// Save the command line arguments
        	arguments = args;

		// Mac setup runs before the look and feel is installed and before the first progress
		// report.
		MacSetup.initialize();

		// Setup system specific Look And Feel
		ClientUtils.setupLookAndFeel();

		// Make sure the progress bar shows some progress on start.
		ClientUtils.reportStartupProgress(5);

		// Register listeners with the application.
		Application app = new Application();
		app.addApplicationListener(this);
		app.setEnabledPreferencesMenu(true);

		// If launched with JNLP, set the application icon here.
		if(System.getProperty("mstar.webstart") != null) {
			setApplicationIcon();
		} // if

		// Delete temporary JNLP files left on the desktop.
		String tmpJnlpName = System.getProperty("mstar.jnlpname");
		if(tmpJnlpName == null) tmpJnlpName = "prineto"; // default launcher name
		deleteTemporaryDesktopFiles(tmpJnlpName);

		try { Thread.sleep(500); } catch (Exception e) { }

		String[] startArguments = arguments;
	}

    /**
	 * Method setApplicationIcon.
	 * 
	 * This method is only needed when using JavaWebStart on OSX (otherwise) it
	 * will fail to find the correct icon.
	 */
	public void setApplicationIcon() {

		StringBuffer sb = new StringBuffer();

		// The code source path is URL-encoded. For example, "My%20Dir" becomes "My Dir"; if
		// decoding fails, the encoded path is used as is.
		String sourcePath = getClass().getProtectionDomain().getCodeSource().getLocation().getPath();
        try {
            sourcePath = URLDecoder.decode(sourcePath, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        } // catch
		sb.append(new File(sourcePath).getParent());
		sb.append(File.separatorChar).append("RNicons.jar").append(File.separatorChar);
		sb.append("Prineto.icns");
		// The native call receives raw bytes, so the path is given an explicit terminating zero.
		sb.append('\0');
		
		Desktop.setApplicationIcon(sb.toString().getBytes());
	}
	
        /**
         * Method deleteTemporaryDesktopFiles.
         * @param jnlpName
         */
        public void deleteTemporaryDesktopFiles(String jnlpName) {
                // Delete any temporary JNLP files located on the desktop.
                String file_path_desktop = new String(System.getProperty("user.home") + File.separatorChar + "Desktop");
                File dir = new File(file_path_desktop);
                String jnlp_extension = new String("jnlp");
                String jnlp_description = new String("Java Web Start property file.");
                ExtensionFileFilter filter = new ExtensionFileFilter(jnlp_extension, jnlp_description, false);
                // listFiles returns null when the Desktop folder is missing or unreadable.
                File[] jnlp_desktop_files = dir.listFiles(filter);
                if(jnlp_desktop_files == null) {
                        return;
                } // if

                for(int i = 0; i < jnlp_desktop_files.length; i++) {
                        // Only delete JNLP files whose name contains the launcher name.
                        if(jnlp_desktop_files[i].getName().indexOf(jnlpName) >= 0) {
                                System.out.println("Found Prineto JNLP file on desktop.");
                                System.out.println("Deleting file: " + jnlp_desktop_files[i]);
                                jnlp_desktop_files[i].delete();
                        } // if
                } // for
        } // deleteTemporaryDesktopFiles

	public static void main(String[] args) {
		// The client builds its MacPro itself on Mac OS, after MacSetup and before the look and
		// feel, so only the start-up that Pro makes before the client is made here.
		System.setProperty("java.net.preferIPv4Stack", "true");
		new ProClient(args);
	} // main

    /**
     * returns a string array with the command line arguments used to start the
     * mstar executable, including files opened later.
     *
     * @return  a string array with the command line arguments.
     */
    public String[] getArguments() {
        return arguments;
    }

    public void handleOpenApplication(ApplicationEvent event) {
    }

    /**
     * Shows pending chats when the application is reopened.
     */
    public void handleReOpenApplication(ApplicationEvent event) {
        PrinetoMainFrame.showPendingChats();
        
        // Marks the event as handled.
        event.setHandled(true);
    }

    
    /**
     * Add a new temporary argument for an opened file.
     */
    public void handleOpenFile(ApplicationEvent event) {
       // The array is replaced rather than changed in place, so a reference taken earlier keeps
       // the old list.
       String[] newArgs = new String[arguments.length + 1];
       System.arraycopy(arguments, 0, newArgs, 0, arguments.length);
       newArgs[arguments.length] =  new String(event.getFilename());
       arguments = newArgs;
    }
    
    /** 
     * Printing files is not supported.
     */
    public void handlePrintFile(ApplicationEvent event) {
    }
    
    /** A click on about box */
    public void handleAbout(ApplicationEvent event) {
        PrinetoMainFrame.showAboutDialog(null);
        event.setHandled(true);
    }
    
    /** A click on options */
    public void handlePreferences(ApplicationEvent event) {
        PrinetoMainFrame.showOptions(null);
    }
    
    /** A click on exit */
    public void handleQuit(ApplicationEvent event) {
        PrinetoMainFrame.doExit(null);
    }

}
