/*
 * Starts a whiteboard either standalone from main or as frames built for other callers through
 * createFrame. main parses command-line options into a group, port and TTL for a reliable channel
 * and for a best-effort channel. It then builds one frame, joins it to both channels, shows it and
 * parks the main thread forever on the frames monitor. In standalone mode every created frame is
 * tracked and the process exits once the last one is removed. Outside standalone mode frames stays
 * empty and removing a frame never exits the process.
 */
package unnamed;

import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

import prineto.client.ClientUtils;
import prineto.gfx.PrinetoMainFrame;

public final class WhiteboardApp implements WhiteboardConstants
{

    private WhiteboardApp()
    {
    }

    /**
     * Disposes every tracked frame, then exits with status 0.
     */
    public static void disposeAllAndExit()
    {
        for(int i = 0; i < frames.size(); i++)
        {
            WhiteboardFrame frame = (WhiteboardFrame)frames.elementAt(i);
            frame.dispose();
        }

        System.exit(0);
    }

    /**
     * Builds one model, view, controller, panel and frame and links them in both directions; view
     * and panel share a single SizeLimit object so they apply the same limit.
     */
    public static WhiteboardFrame createFrame()
    {
        WhiteboardModel model = new WhiteboardModel();
        WhiteboardView view = new WhiteboardView(model, true);
        WhiteboardController controller = new WhiteboardController(model, view);
        WhiteboardPanel panel = new WhiteboardPanel(model, controller, view);
        WhiteboardFrame frame = new WhiteboardFrame(model, panel);
        frame.setController(controller);
        view.setFrame(frame);
        panel.setFrame(frame);
        SizeLimit sizeLimit = new SizeLimit(0x4c4b40);
        view.setSizeLimit(sizeLimit);
        panel.setSizeLimit(sizeLimit);
        // frames is created lazily here; main relies on this before it synchronizes on frames.
        if(frames == null)
            frames = new Vector();
        // Only standalone frames are tracked and get the close listener, so standalone must be set
        // before this call.
        if(standalone)
        {
            frames.addElement(frame);
            frame.addWindowListener(new WindowCloseAdapter());
        }
        return frame;
    }

    public static void removeFrame(WhiteboardFrame frame)
    {
        if(frames != null)
            frames.removeElement(frame);
        // In standalone mode the process exits once no tracked frame remains.
        if(standalone && (frames == null || frames.size() == 0))
            System.exit(0);
    }

    public static void printVersion()
    {
        // Prints the product name, the revision parsed from the revision keyword, and three
        // two-character slices of this keyword string.
        String s = "$Date: 2005/11/01 09:52:46 $";
        System.out.println(WhiteboardConstants.PRODUCT_NAME + " V" + VersionUtil.parseRevision("$Revision: 1.25 $") + " Acme Software " + s.substring(9, 11) + s.substring(12, 14) + s.substring(15, 17) + ".\n");
    }

    public static void printUsage()
    {
        System.out.println("Usage: java prineto.app.wb.Whiteboard [-h] [-g <group>] [-p <port>] [-t TTL]\n                                   [-r <group/port/TTL>] [-b <group/port/TTL>]\n\n-h                  Shows this help\n-g <group>          Sets both multicast groups\n-p <port>           Sets port numbers (rel=port, b-e=port+2)\n-t <TTL>            Sets the TTL to use on both groups\n-r <group/port/TTL> Sets the reliable address\n-b <group/port/TTL> Sets the best-effort address\n\n");
    }

    public static void main(String args[])
    {
        // Defaults used when no option changes them; the best-effort port starts two above the
        // reliable one.
        String reliableGroup = "239.22.33.44";
        String bestEffortGroup = "239.22.33.44";
        int reliablePort = 5566;
        int bestEffortPort = 5568;
        int reliableTtl = 1;
        int bestEffortTtl = 1;
        Object extra = null;
        printVersion();
        OptionParser parser = new OptionParser(args, "g:p:t:hl:b:r:");
        char c = '\0';
        do
        {
            try
            {
                c = parser.nextOption();
            }
            catch(OptionException optionexception)
            {
                System.err.println(optionexception);
                printUsage();
                System.exit(1);
            }
            // A 0 from nextOption ends the option list; letters with no case below are passed over
            // silently.
            if(c == 0)
                break;
            switch(c)
            {
            case 104: // 'h'
                printUsage();
                System.exit(0);
                break;

            case 103: // 'g'
                reliableGroup = parser.getOptionValue();
                bestEffortGroup = reliableGroup;
                break;

            case 112: // 'p'
                try
                {
                    reliablePort = (new Integer(parser.getOptionValue())).intValue();
                }
                catch(NumberFormatException numberformatexception)
                {
                    printUsage();
                    System.exit(1);
                }
                // Options apply in order: -p 6000 sets the best-effort port to 6002 and a later -b
                // g/7000/3 overrides it, while a -b given before -p is reset to the port plus 2.
                bestEffortPort = reliablePort + 2;
                break;

            case 116: // 't'
                try
                {
                    reliableTtl = (new Integer(parser.getOptionValue())).intValue();
                }
                catch(NumberFormatException numberformatexception)
                {
                    printUsage();
                    System.exit(1);
                }
                // One -t value sets the TTL on both channels.
                bestEffortTtl = reliableTtl;
                break;

            case 108: // 'l'
                // The value of -l is read and discarded.
                parser.getOptionValue();
                break;

            case 98: // 'b'
                try
                {
                    // The value must be group/port/TTL; a missing token or a non-numeric port or
                    // TTL prints usage and exits with status 1.
                    StringTokenizer bestEffortTokens = new StringTokenizer(parser.getOptionValue(), "/");
                    bestEffortGroup = bestEffortTokens.nextToken();
                    bestEffortPort = Integer.parseInt(bestEffortTokens.nextToken());
                    bestEffortTtl = Integer.parseInt(bestEffortTokens.nextToken());
                }
                catch(Exception exception)
                {
                    printUsage();
                    System.exit(1);
                }
                break;

            case 114: // 'r'
                try
                {
                    StringTokenizer reliableTokens = new StringTokenizer(parser.getOptionValue(), "/");
                    reliableGroup = reliableTokens.nextToken();
                    reliablePort = Integer.parseInt(reliableTokens.nextToken());
                    reliableTtl = Integer.parseInt(reliableTokens.nextToken());
                }
                catch(Exception exception)
                {
                    printUsage();
                    System.exit(1);
                }
                break;
            }
        } while(true);
        ClientUtils.setupLookAndFeel();
        System.err.println("  Reliable   Group/Port/TTL = " + reliableGroup + '/' + reliablePort + '/' + reliableTtl);
        System.err.println("  BestEffort Group/Port/TTL = " + bestEffortGroup + '/' + bestEffortPort + '/' + bestEffortTtl);
        // Set before createFrame so the frame is tracked and closing it can end the process.
        standalone = true;
        // The reliable TTL also serves as the bandwidth code.
        BandwidthManager.getInstance().setBandwidthCode(reliableTtl);
        PrinetoMainFrame.addPrefTab(Messages.getBundle().getString("vncPrefTitle"));
        WhiteboardFrame frame = null;
        try
        {
            frame = createFrame();
            String sessionName = "Temporary session <" + reliableGroup + "/" + reliablePort + "/" + reliableTtl + ">";
            // Both channels share one session name built from the reliable settings; an
            // IOException while opening either ends the process with status 1.
            frame.addChannel(reliableGroup, reliablePort, reliablePort, reliableTtl, null, null, sessionName, Constants2.RELIABLE, null);
            frame.addChannel(bestEffortGroup, bestEffortPort, bestEffortPort, bestEffortTtl, null, null, sessionName, Constants2.BEST_EFFORT, null);
        }
        catch(IOException ioexception)
        {
            System.err.println("Error creating network connections. <" + ioexception + ">");
            System.exit(1);
        }
        PrinetoMainFrame.addFrame(frame, WhiteboardFrame.FRAME_ICON, "Whiteboard", null, AppConstants.WHITEBOARD_DESCRIPTION);
        frame.showPage(0);
        frame.showPage(0);
        frame.updateView();
        frame.updateView();
        frame.setVisible(true);
        // The main thread never returns from here; interrupts are swallowed and the wait resumes.
        synchronized(frames)
        {
            do
                try
                {
                    frames.wait();
                }
                catch(InterruptedException interruptedexception) { }
            while(true);
        }
    }

    /**
     * Frames tracked in standalone mode; also the monitor that main waits on.
     */
    private static Vector frames;
    /**
     * main sets this to true; it decides whether frames are tracked and whether removing the last
     * one exits.
     */
    public static boolean standalone = false;

}
