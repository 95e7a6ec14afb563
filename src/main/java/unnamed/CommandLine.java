/*
 * Turns the program's arguments into public fields. It does this in two passes. First, every
 * option is read through OptionParser into flags and strings, and the session header falls back to
 * the cookie. Then the first argument after the options is resolved to a file and handled by its
 * extension. A .sdx or .sdp file is parsed, deleted if marked temporary, and stored in otherSdp if
 * it is a portal SDP; otherwise it is set up for local viewing and stored in sdpPacket. A .mwb
 * file replaces mwbFile. Failures while reading that file are printed and shown in a dialog rather
 * than thrown.
 */
package unnamed;

import java.io.File;

import prineto.client.ClientUtils;
import prineto.util.ErrorMessage;

public class CommandLine implements AppConstants {
    
    public boolean 
    // Set by -V: send video.
    sendVideo;
    public boolean 
    // Set by -A.
    autoStart;
    /* Session cookie given with -c. */
    public String 
    sessionCookie;
    /**
     * Comes from -C, or from the full cookie string when only -c is given.
     */
    public String
    sessionHeader;
    public String
    host,
    url;
    /**
     * Comes from -w, but a trailing .mwb argument overrides it.
     */
    public File
    mwbFile;
    /* SDP from the file given at the command line;
     * otherSdp holds a portal SDP.
     **/
    public SessionDescription 
    sdpPacket,
    otherSdp;
    // Session to join (-j).
    public String joinSession;
    
    /**
     * The letters followed by a colon (C, c, h, j, u, w) are exactly the cases below that call
     * getOptionValue; A and V are plain flags.
     */
    private final static String optionSpec = "AC:c:h:j:u:Vw:";
    
    public CommandLine(String[] args) {

        // We do it this way since the sessionHeader
        // may appear before the sessionCookie.
        // Make sure we parse all the options before doing anything.

        OptionParser options = new OptionParser(args, optionSpec);
         
         char opt = 0; 
         // Makes sure the usage text is printed and shown at most once, however many bad options
         // there are.
         boolean error = false;

         for (;;) {
            try {
               opt = options.nextOption();
            } catch (OptionException e) {
               System.err.println(e);
               if (!error) {
                  printUsage();
                  error = true;
               }
               // Go on with the next option; opt still holds the previous one.
               continue;
            }

            // A zero character from nextOption ends the loop.
            if (opt == '\0') {
               break;
            }

            switch (opt) {
               
               case 'h': {
                   host = options.getOptionValue();
               }
               break;
               
               case 'w': {
                   mwbFile = new File(options.getOptionValue());
               }
               break;
               
               case 'u': {
                   url = options.getOptionValue();
               }
               break;
               
               case 'A': {
                  autoStart = true;
               }
               break;

               case 'C': {
                   sessionHeader = options.getOptionValue();
               }
               break;
               
               case 'V': {
                   sendVideo = true;
               }
               break;
               
               case 'c': {
                  // The value is stored with its cookie name, so "-c abc" gives "JSESSIONID=abc".
                  sessionCookie = "JSESSIONID=" + options.getOptionValue();
               }
               break;
               
               case 'j' : {
                   joinSession = options.getOptionValue();
               }
               break;

               // Reached for any letter the parser returns that has no case; only the first such
               // letter is reported.
               default : {
                  if (!error) {
                     System.err.println("Bad option: "+opt);
                     printUsage();
                     error = true;
                  }
               }
               break;
            }
         }

         // Fall back to the cookie as session header.
         if (sessionCookie != null
             && sessionHeader == null) {
            // This runs after the loop, so an explicit -C wins whatever its position relative to
            // -c.
            sessionHeader = sessionCookie;
         }
         
         // getRemainingIndex is the index of the first argument that is not an option; if it
         // equals args.length, there is nothing after the options.
         if (args.length > options.getRemainingIndex()) {
             // Anything after last option
             File sdpFile = null;
             try {
                 sdpFile = ClientUtils.getFileFromArgs(args, 
                                                       options.getRemainingIndex());
                 // The extension is compared in lower case, so "Talk.SDP" matches; any other
                 // extension is silently ignored.
                 final String path = sdpFile.getPath().toLowerCase();
                 if (path.endsWith(".sdx") || path.endsWith(".sdp")) {
                     SessionDescription sdp = ClientUtils.getSDPPacketFromFile(sdpFile);
                     // The packet has already been parsed from the file, so deleting the file here
                     // loses nothing; a failed delete is only logged.
                     if (sdp.getAttribute("temporary_file") != null) {
                         /* SDP file from argument is a temporary file.
                          * Remove it. */
                         if (!sdpFile.delete()) {
                             System.err.println("Deletion of temp file '" 
                                                + sdpFile + "' failed!");
                         }
                     }
                     
                     if (PortalSession.isPortal(sdp)) {
                         otherSdp = sdp;
                     } else {
                         // Setup local viewing if requested
                         configureLocal(sdp, sdpFile);
                         sdpPacket = sdp;
                     }
                 } else if (path.endsWith(".mwb")) {
                     mwbFile = sdpFile;
                 }
             } catch (Exception ex) {
                 System.err.println("Error reading sdx file: " + ex);
                 // sdpFile is still null if getFileFromArgs itself threw, so "unknown" stands in
                 // for the path.
                 final String message = 
                         Messages.format(FILE_ERROR_MESSAGE,
                                                 sdpFile != null 
                                                 ? sdpFile.getPath() 
                                                 : "unknown");
                 ErrorMessage.showErrorMessage(null,
                                               FILE_ERROR_TITLE, 
                                               message,
                                               "");
             }
         }
    }
    
    
    private static void configureLocal(SessionDescription sdp, File sdpFile) {
        // Setup local viewing if requested
        if (SessionDescription.findAttribute(sdp.attributes, "mvcr:autoplayback") != null) {
            if ("local".equals(sdp.getAttribute("mvcr_dist"))) {
                if (sdp.getAttribute("mvcr_recpath") == null) {
                    sdp.addAttribute("mvcr_recpath:" 
                                     + sdpFile.getAbsoluteFile().getParent());
                }
                sdp.removeAttribute("mvcr_dist");
                sdp.addAttribute("mvcr_dist:local");
                
                for (int i = 0; i < sdp.media.length; i++) {
                    sdp.media[i].setAddress("127.0.0.1");
                    sdp.media[i].setPort("0");
                    sdp.media[i].setAddressCount("0");
                }
                if (!sdp.name.startsWith("[Local]")) {
                    sdp.name = "[Local] " + sdp.name;
                }
            }
        } else {
            sdp.removeAttribute("mvcr_");
        }
    }
    
    /**
     * The text goes to standard output and to a dialog whose title and header are both "Command
     * Line Options".
     */
    private static void printUsage() {
        String usageMessage = "\n\n  Usage: cmd [options] SDP-file\n"
             + "  [ -u url ] Jump to url (can be a session to join via the web).\n"       
             + "  [ -V ] Send video.\n\n";
      System.out.println(usageMessage);
      ErrorMessage.showErrorMessage(null, "Command Line Options", 
                               "Command Line Options", usageMessage);
   }
}
