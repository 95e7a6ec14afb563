/*
 * Starts the client, then acts as the session listener, call handler and timer listener for the
 * shared session launcher. The constructor runs startup in a fixed order: an optional Mac OS hook,
 * the security policy and manager, the user home directory, the first-run wizard, a stored cname
 * suffix, tool and media agent registration, home-status dialogs, the portal session, and finally
 * the session chosen on the command line. After startup, the launcher calls handleRejoin and
 * joinedSession, and SIP calls arrive through joinSIPSession and leaveSIPSession. The sipsession
 * field records which session a call started, so a later leave can compare it with the launcher's
 * current session.
 */
package prineto.client;

import com.sun.media.JMFSecurityManager;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.net.URI;
import java.security.Policy;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.Timer;

import prineto.app.basic.BasicFrame;
import prineto.gfx.PrinetoMainFrame;
import prineto.util.ErrorMessage;
import prineto.util.OS;

import unnamed.AppConstants;
import unnamed.BaseFrame;
import unnamed.CallHandler;
import unnamed.CommandLine;
import unnamed.Constants2;
import unnamed.DebugFlags;
import unnamed.FeatureFlags;
import unnamed.FontNameResolver;
import unnamed.FrameIds;
import unnamed.IncomingCall;
import unnamed.Messages;
import unnamed.MediaMixer;
import unnamed.MediaSyncHandler;
import unnamed.NetUtil3;
import unnamed.PortalSession;
import unnamed.PreferenceStore;
import unnamed.ProxySecurityManager;
import unnamed.ResourcePermission;
import unnamed.SandboxPolicy;
import unnamed.SelectiveRepeatManager;
import unnamed.SessionDescription;
import unnamed.SessionLauncher;
import unnamed.SessionListener;
import unnamed.SessionMonitor;
import unnamed.SipAgent;
import unnamed.SipAgentException;
import unnamed.LoggerFactory;
import unnamed.StartupWizard;
import unnamed.CaptureMonitor;
import unnamed.ChatPanel;
import unnamed.ClientSession;
import unnamed.ConferenceController;
import unnamed.VideoIds;
import unnamed.WebSessionManager;
import unnamed.WhiteboardApp;
import unnamed.WhiteboardFrame;
import unnamed.SessionException;

public class ProClient
  implements AppConstants, SessionListener, CallHandler, ActionListener
{
  /**
   * These values are indices into the option array that handleRejoin builds: 0 is Leave, 1 is New
   * instance, and 2 is Cancel. In the two-option dialog, index 1 is Cancel, which handleRejoin
   * remaps.
   */
  private static final int JOIN_OPTION_LEAVE = 0;
  private static final int JOIN_OPTION_NEW = 1;
  private static final int JOIN_OPTION_CANCEL = 2;
  private ConferenceController browser;
  private WhiteboardFrame whiteboard;
  private SessionLauncher launcher;
  private PortalSession portalConnector;
  private MediaSyncHandler mediaSyncHandler;
  /**
   * Holds the session a SIP call started. It is null after a failed join, after a leave, and after
   * the command-line session is joined. It is compared by reference with the launcher's current
   * session.
   */
  private SessionDescription sipsession;
  /**
   * Kept so that the expiry handler in actionPerformed can hide and dispose the warning if it is
   * still open.
   */
  private JDialog evalMessage;
  /**
   * actionPerformed tells these two timers apart by comparing the event source by reference.
   */
  private Timer timerWarn;
  private Timer timerExit;

  public ProClient(String[] args)
  {
    CommandLine commandLine = new CommandLine(args);
    if (OS.isMacintosh()) {
      try {
        // Because the class is loaded by reflection, a missing class or method only prints a
        // message, and startup continues with the original arguments.
        Class macProClass = Class.forName("prineto.client.MacPro");
        Object[] constructorArgs = { args };
        Object macPro = macProClass.getConstructor(new Class[] { args.getClass() }).newInstance(constructorArgs);
        // commandLine was already parsed from the original arguments, so the replacement array is
        // used only by the argument printout further down.
        args = (String[])macProClass.getMethod("getArguments", new Class[0]).invoke(macPro, new Object[0]);
        String desktopFileName = "prineto";
        // The desktop file name defaults to "prineto" unless a non-empty session name to join was
        // given.
        if ((commandLine.joinSession != null) && (commandLine.joinSession.length() > 0)) {
          desktopFileName = commandLine.joinSession;
        }
        macProClass.getMethod("deleteTemporaryDesktopFiles", new Class[] { String.class }).invoke(macPro, new Object[] { desktopFileName });
      } catch (Exception e) { System.out.println("Failed looking up MacPro class, exception: " + e); }

    }

    this.launcher = SessionLauncher.getInstance();

    // The listener is registered before any agent exists, so launcher callbacks reach this object
    // from the start.
    this.launcher.setSessionListener(this);

    ClientUtils.reportStartupProgress(5);

    setupSecurityManager();
    ClientUtils.reportStartupProgress(5);

    // setupUserHomeDirectory may end the process. The status it returns later selects the
    // information or warning dialog.
    int homeStatus = setupUserHomeDirectory();
    String userDir = NetUtil3.getUserDirectory();
    ClientUtils.reportStartupProgress(5);

    ClientUtils.redirectSystemStreamsForLogging(userDir + File.separator + "log");
    ClientUtils.printStartMessage();
    System.out.println("Using locale: " + Messages.getLocale());

    if ((args != null) && (args.length > 0)) {
      System.out.print("Commandline arguments : ");
      for (int i = 0; i < args.length; i++) {
        System.out.print(args[i]);
        System.out.print(' ');
      }
      System.out.println();
    }
    ClientUtils.reportStartupProgress(5);

    PreferenceStore prefs = PreferenceStore.getInstance();

    // The wizard runs only when no preferences file exists. The progress display is hidden while
    // waitForClose blocks until the wizard closes.
    if (!prefs.prefsFileExists()) {
      StartupWizard wizard = new StartupWizard();
      wizard.setLocation(FontNameResolver.getCenteredLocation(wizard.getPreferredSize()));
      ClientUtils.setProgressVisible(false);
      wizard.setVisible(true);
      wizard.waitForClose();
      ClientUtils.setProgressVisible(true);
    }

    String cnameExtension = prefs.getSetting("prineto.user.cname_extension");
    if (cnameExtension == null) {
      // Masking with 0xFFFFFFFFL keeps the text non-negative; for example, -1 becomes 4294967295.
      // The value is stored, so later runs reuse the same suffix.
      cnameExtension = String.valueOf(NetUtil3.randomInt() & 0xFFFFFFFFL);
      prefs.storeSetting("prineto.user.cname_extension", cnameExtension);
    }
    NetUtil3.setCnameSuffix(cnameExtension);

    // Defaults to true when unset. It selects the main frame mode and which frame handles playback
    // and viewer visibility.
    DebugFlags.basicMode = prefs.getBoolean("prineto.mode", true);

    ClientUtils.reportStartupProgress(5);

    // This holds the same launcher lock that handleOptions takes for joining, so other code
    // synchronizing on the launcher waits until registration is done.
    synchronized (this.launcher) {
      launchAgents(commandLine);
    }

    String message = null;
    // DIR_CREATED shows an information dialog and DIR_TEMPORARY shows a warning. Any other status
    // shows nothing.
    if (homeStatus == NetUtil3.DIR_CREATED)
    {
      String title = AppConstants.HOME_STATUS_INFO_TITLE;
      message = Messages.format(AppConstants.HOME_STATUS_INFO_MESSAGE, userDir);
      JOptionPane.showOptionDialog(new BaseFrame(), message, title, JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, AppConstants.OK_OPTIONS, AppConstants.OK_OPTIONS[0]);
    }
    else if (homeStatus == NetUtil3.DIR_TEMPORARY)
    {
      String title = AppConstants.HOME_STATUS_WARNING_TITLE;
      message = Messages.format(AppConstants.HOME_STATUS_WARNING_MESSAGE, userDir);
      JOptionPane.showOptionDialog(new BaseFrame(), message, title, JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, AppConstants.OK_OPTIONS, AppConstants.OK_OPTIONS[0]);
    }

    ClientUtils.reportStartupProgress(5);

    // The portal session is created after the agents and before handleOptions, which may join a
    // portal session through the launcher.
    this.portalConnector = new PortalSession();
    this.launcher.setPortalSession(this.portalConnector);

    ClientUtils.reportStartupProgress(100);

    // Any property value containing "gui" enables the logger factory; for example, "net,gui" does.
    String srmDebug = System.getProperty("mstar.srmdebug");
    if ((srmDebug != null) && (srmDebug.indexOf("gui") != -1)) {
      SelectiveRepeatManager.setLoggerFactory(new LoggerFactory());
    }

    // This runs last because it uses the browser, the whiteboard and the launcher state set up
    // above.
    handleOptions(commandLine);
  }

  private void setupSecurityManager() {
    // Constructed for its side effects only
    new ResourcePermission("/", "read");
    try
    {
      // Any exception here is swallowed, and security setup continues.
      JMFSecurityManager.getJMFSecurity();
    }
    catch (Exception e)
    {
    }

    // The existing policy is wrapped instead of replaced. The policy is set before the security
    // manager is installed, because once a manager is present, Policy.setPolicy requires the
    // setPolicy permission.
    Policy.setPolicy(new SandboxPolicy(Policy.getPolicy()));
    System.setSecurityManager(new ProxySecurityManager());
  }

  private int setupUserHomeDirectory() {
    String userDir = NetUtil3.getUserDirectory();
    int status = NetUtil3.getUserDirStatus();
    // DIR_UNAVAILABLE ends the process with exit code 1 before anything else is set up.
    if (status == NetUtil3.DIR_UNAVAILABLE) {
      ErrorMessage.showErrorMessage(null, AppConstants.HOME_STATUS_ERROR_TITLE, AppConstants.HOME_STATUS_ERROR_MESSAGE, "");
      System.exit(1);
    }

    // DIR_EXISTING skips the copy. Otherwise every file in the install's sessions/private is copied
    // into the user's sessions/private, replacing files with the same name. Any exception stops
    // the remaining copies but not startup.
    if (status != NetUtil3.DIR_EXISTING) {
      try {
        // The copy happens only when mstar.home is set and the install's sessions/private folder
        // exists. mkdirs creates any missing parent folders of the user folder.
        String installHome = System.getProperty("mstar.home");
        if (installHome != null) {
          File defaultSessionsDir = new File(installHome + File.separatorChar + "sessions" + File.separatorChar + "private");

          if (defaultSessionsDir.exists()) {
            File userSessionsDir = new File(userDir + File.separatorChar + "sessions" + File.separatorChar + "private");

            userSessionsDir.mkdirs();
            File[] files = defaultSessionsDir.listFiles();
            for (int i = 0; i < files.length; i++) {
              // Each file is read fully into memory and then written. The finally blocks close
              // both streams even when a read or write throws.
              FileInputStream in = new FileInputStream(files[i]);
              byte[] data;
              try {
                data = new byte[in.available()];
                in.read(data);
              } finally {
                in.close();
              }
              FileOutputStream out = new FileOutputStream(new File(userSessionsDir, files[i].getName()));

              try {
                out.write(data);
                out.flush();
              } finally {
                out.close();
              }
            }
          }
        }
      } catch (Exception e) {
        System.err.println("Error installing default private sessions. <" + e + ">");
      }
    }
    return status;
  }

  private void launchAgents(CommandLine commandLine)
  {
    // Preference tabs and the security panel are added before any tool frame is created.
    PrinetoMainFrame.addPrefTab(AppConstants.GENERAL_PREFS_TAB);
    PrinetoMainFrame.addPrefTab(AppConstants.PERSONAL_PREFS_TAB);
    PrinetoMainFrame.addPrefTab(AppConstants.AUDIO_PREFS_TAB);
    PrinetoMainFrame.addPrefTab(AppConstants.VIDEO_PREFS_TAB);
    PrinetoMainFrame.addPrefTab(AppConstants.NETWORK_PREFS_TAB);
    PrinetoMainFrame.addPrefTab(AppConstants.CHAT_PREFS_TAB);
    PrinetoMainFrame.addPrefTab(AppConstants.WHITEBOARD_PREFS_TAB);
    PrinetoMainFrame.addPrefTab(AppConstants.ADVANCED_PREFS_TAB);

    ClientUtils.reportStartupProgress(5);
    PrinetoMainFrame.addSecurityPanel();
    ClientUtils.reportStartupProgress(5);

    BasicFrame frame = new BasicFrame(AppConstants.VIDEO_TOOL, AppConstants.CHAT_TOOL, AppConstants.WHITEBOARD_TOOL, AppConstants.CORRIDOR_TOOL, AppConstants.BROWSER_TOOL);

    // The browser is created with true only when no URL was given on the command line.
    this.browser = ConferenceController.create(commandLine.url == null);
    ClientUtils.reportStartupProgress(5);
    // Each tool follows the same pattern: it is added to the main frame with its translated
    // control-key shortcut, then registered with the launcher under its media key.
    PrinetoMainFrame.addFrame(this.browser, ConferenceController.FRAME_ICON, AppConstants.BROWSER_TOOL, KeyStroke.getKeyStroke(NetUtil3.translateControlKey(AppConstants.BROWSER_SHORTCUT)), AppConstants.BROWSER_DESCRIPTION);

    this.launcher.registerMediaAgent(Constants2.BROWSER_MEDIA, this.browser);
    ClientUtils.reportStartupProgress(5);
    this.whiteboard = WhiteboardApp.createFrame();
    ClientUtils.reportStartupProgress(5);
    PrinetoMainFrame.addFrame(this.whiteboard, WhiteboardFrame.FRAME_ICON, AppConstants.WHITEBOARD_TOOL, KeyStroke.getKeyStroke(NetUtil3.translateControlKey(AppConstants.WHITEBOARD_SHORTCUT)), AppConstants.WHITEBOARD_DESCRIPTION);

    // One whiteboard frame is registered under two media keys, so both whiteboard media types
    // reach the same object.
    this.launcher.registerMediaAgent(Constants2.WHITEBOARD_MEDIA, this.whiteboard);
    this.launcher.registerMediaAgent(Constants2.WHITEBOARD_SYNC_MEDIA, this.whiteboard);

    ClientUtils.reportStartupProgress(5);
    ChatPanel chatPanel = new ChatPanel(false);
    ClientUtils.reportStartupProgress(5);

    PrinetoMainFrame.addFrame(chatPanel.getFrame(), FrameIds.FRAME_ICON, AppConstants.CHAT_TOOL, KeyStroke.getKeyStroke(NetUtil3.translateControlKey(AppConstants.CHAT_SHORTCUT)), AppConstants.CHAT_DESCRIPTION);

    this.launcher.registerMediaAgent(Constants2.CHAT_MEDIA, chatPanel);

    ClientUtils.reportStartupProgress(5);
    // The monitor supplies two tool frames: its video display and itself as the corridor.
    SessionMonitor sessionMonitor = new SessionMonitor();
    this.launcher.setSessionMonitor(sessionMonitor);
    ClientUtils.reportStartupProgress(5);
    PrinetoMainFrame.addFrame(sessionMonitor.getVideoDisplay(), VideoIds.FRAME_ICON, AppConstants.VIDEO_TOOL, KeyStroke.getKeyStroke(NetUtil3.translateControlKey(AppConstants.VIDEO_SHORTCUT)), AppConstants.VIDEO_DESCRIPTION);

    PrinetoMainFrame.addFrame(sessionMonitor, SessionMonitor.FRAME_ICON, AppConstants.CORRIDOR_TOOL, KeyStroke.getKeyStroke(NetUtil3.translateControlKey(AppConstants.CORRIDOR_SHORTCUT)), AppConstants.CORRIDOR_DESCRIPTION);

    ClientUtils.reportStartupProgress(5);
    // audioAgent stays null when creation returns null or throws. In both cases audio and audio
    // capture are switched off, and MediaSyncHandler receives the null.
    ClientSession audioAgent = null;
    try {
      audioAgent = CaptureMonitor.createAudioAgent();
      if (audioAgent != null) {
        audioAgent.setAutoStart(commandLine.autoStart);
        this.launcher.registerMediaAgent(Constants2.AUDIO, audioAgent);
      }
      else {
        CaptureMonitor.setAudioEnabled(false);
        CaptureMonitor.setAudioCaptureEnabled(false);
      }
    }
    catch (Exception e) {
      JOptionPane.showOptionDialog(new BaseFrame(), AppConstants.AUDIO_INIT_ERROR_MESSAGE, AppConstants.AUDIO_INIT_ERROR_TITLE, JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, AppConstants.OK_OPTIONS, AppConstants.OK_OPTIONS[0]);

      CaptureMonitor.setAudioEnabled(false);
      CaptureMonitor.setAudioCaptureEnabled(false);
    }

    // The video agent is registered whether or not audio started.
    MediaMixer mediaMixer = CaptureMonitor.getVideoAgent();
    mediaMixer.setSessionMonitor(sessionMonitor);
    mediaMixer.setSendVideo(commandLine.sendVideo);
    this.launcher.registerMediaAgent(Constants2.VIDEO, mediaMixer);

    this.mediaSyncHandler = new MediaSyncHandler(audioAgent, mediaMixer, chatPanel);

    // The basic frame combines the same components that were already added as separate tools.
    frame.setInputHandler(this.whiteboard.getInputHandler());
    frame.setChat(chatPanel);
    frame.setVideoDisplay(sessionMonitor.getVideoDisplay());
    frame.setCorridor(sessionMonitor);
    frame.setBrowser(this.browser);
    KeyStroke keyStroke = KeyStroke.getKeyStroke(NetUtil3.translateControlKey(AppConstants.BASIC_SHORTCUT));
    PrinetoMainFrame.addFrame(frame, null, AppConstants.BASIC_TOOL, keyStroke, AppConstants.BASIC_DESCRIPTION, false);
    PrinetoMainFrame.setBasicFrame(frame);

    // Mode 1 is used for basic mode and mode 2 otherwise.
    PrinetoMainFrame.setMode(DebugFlags.basicMode ? 1 : 2);
    if (FeatureFlags.isSipEnabled()) {
      try {
        // The agent receives this object as its call handler. A SipAgentException only prints a
        // stack trace, and startup continues.
        new SipAgent(this);
      } catch (SipAgentException e) {
        e.printStackTrace();
      }
    }
    PrinetoMainFrame.initiatePushToTalk();
    PrinetoMainFrame.enableTools(AppConstants.CORRIDOR_TOOL, true);
    PrinetoMainFrame.enableTools(AppConstants.BROWSER_TOOL, true);
  }

  public boolean handleRejoin(SessionDescription session)
    throws SessionException
  {
    // A second instance can only be started outside Mac OS and Web Start
    boolean canLaunchNewInstance = (!OS.isMacintosh()) && (System.getProperty("mstar.webstart") == null);

    String message;

    // Returns false so the caller leaves the current session and joins. Returns true after a new
    // instance starts and the browser is told about the session. Every other outcome throws
    // SessionException.
    SessionDescription current = this.launcher.getCurrentSdp();

    if (session.getId().equals(current.getId()))
    {
      // Same id: a higher version number gives the newer-version message. An equal or lower one
      // gives the already-joined message; for example, 3 against 3 means already joined.
      if (session.origin.getSessionVersionNumber() > 
        current.origin.getSessionVersionNumber())
      {
        message = AppConstants.NEWER_VERSION_MESSAGE;
      } else {
        message = AppConstants.ALREADY_JOINED_MESSAGE;
      }
    }
    else
    {
      message = Messages.format(canLaunchNewInstance ? AppConstants.LEAVE_OR_NEW_INSTANCE_MESSAGE : AppConstants.LEAVE_SESSION_MESSAGE, current.name);
    }

    String title = Messages.format(AppConstants.REJOIN_TITLE, current.name);

    String newInstanceOption = canLaunchNewInstance ? AppConstants.NEW_INSTANCE_OPTION : null;

    String[] options = canLaunchNewInstance ? new String[] { AppConstants.LEAVE_OPTION, newInstanceOption, AppConstants.CANCEL_OPTION } : new String[] { AppConstants.LEAVE_OPTION, AppConstants.CANCEL_OPTION };

    int choice = showLeaveNewInstanceDialog(title, message, options);
    // In the two-option dialog, index 1 is Cancel and closing the dialog gives -1, so every choice
    // except Leave becomes cancel. In the three-option case, -1 falls through to the final throw.
    if ((!canLaunchNewInstance) && (choice != JOIN_OPTION_LEAVE)) {
      choice = JOIN_OPTION_CANCEL;
    }
    switch (choice) {
    case JOIN_OPTION_LEAVE:
      return false;
    case JOIN_OPTION_NEW:
      if (launchNewInstance(session)) {
        this.browser.sessionLaunched(session);
        return true;
      }
      throw new SessionException("Failed to create new instance.");
    }

    throw new SessionException("Join aborted by user.");
  }

  public void joinedSession(int mode)
  {
    // Mode 3 only shows the viewer and skips the media update.
    if (mode == 3) {
      showViewer();
    } else {
      // The viewer is shown only when no tool is visible and, in basic mode, the basic frame is
      // hidden as well.
      if ((!PrinetoMainFrame.anyToolsVisible()) && ((!DebugFlags.basicMode) || (!BasicFrame.getInstance().isVisible()))) {
        showViewer();
      }

      if (this.mediaSyncHandler != null) {
        boolean hasAudio = false;
        boolean hasVideo = false;
        boolean hasChat = false;
        // In mode 2 all flags stay false. Otherwise, a session with audio and video media gives
        // updateMedia(true, true, false). hasChat is never set.
        if (mode != 2) {
          SessionDescription session = this.launcher.getCurrentSdp();
          for (int i = 0; i < session.media.length; i++) {
            if (Constants2.AUDIO.equals(session.media[i].getMediaType()))
              hasAudio = true;
            else if (Constants2.VIDEO.equals(session.media[i].getMediaType()))
              hasVideo = true;
            else if (Constants2.CHAT_MEDIA.equals(session.media[i].getMediaType())) {
              // chat media is recognised but left unflagged
            }
          }
        }
        this.mediaSyncHandler.updateMedia(hasAudio, hasVideo, hasChat);
      }
    }
  }

  private void showViewer()
  {
    if (!this.browser.isShowing())
    {
      // fixGeometry runs before the browser becomes visible, and only when it is not already
      // showing.
      this.browser.fixGeometry();
      this.browser.setVisible(true);
    }
  }

  public void actionPerformed(ActionEvent event)
  {
    if (event.getSource() == this.timerWarn)
    {
      // Stopping the timer and removing the listener makes each timer act only once.
      this.timerWarn.stop();
      this.timerWarn.removeActionListener(this);
      String message = AppConstants.EVAL_WARNING_MESSAGE;

      // In this constructor, 1 is INFORMATION_MESSAGE and -1 is DEFAULT_OPTION. The dialog is
      // non-modal, so the client keeps running behind it.
      this.evalMessage = new JOptionPane(message, 1, -1, null, AppConstants.OK_OPTIONS).createDialog(this.browser.getTopFrame(), AppConstants.EVAL_WARNING_TITLE);

      this.evalMessage.setModal(false);
      this.evalMessage.setVisible(true);
    }
    else if (event.getSource() == this.timerExit)
    {
      this.timerExit.stop();
      this.timerExit.removeActionListener(this);
      // The session is exited before the expiry dialog. That dialog is modal, so System.exit(0)
      // runs only after it is closed.
      this.launcher.exitSession();
      String message = AppConstants.EVAL_EXPIRED_MESSAGE;

      if ((this.evalMessage != null) && (this.evalMessage.isVisible()))
      {
        this.evalMessage.setVisible(false);
        this.evalMessage.dispose();
      }
      JOptionPane.showOptionDialog(this.browser.getTopFrame(), message, AppConstants.EVAL_EXPIRED_TITLE, -1, 1, null, AppConstants.OK_OPTIONS, AppConstants.OK_OPTIONS[0]);

      System.exit(0);
    }
  }

  private int showLeaveNewInstanceDialog(String title, String message, String[] options) {
    // Returns the index of the chosen option, or -1 if the dialog is closed. options must be
    // non-empty, because options[0] (Leave) is the default.
    return JOptionPane.showOptionDialog(this.browser.getTopFrame(), message, title, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
  }

  public boolean launchNewInstance(SessionDescription session)
  {
    String sdpFile = null;
    String executable = null;
    if (session != null) {
      try {
        // The attribute is present only while the text is built, so the caller's session object
        // has it removed again afterwards.
        session.addAttribute("temporary_file");
        String sdp = session.toString();
        session.removeAttribute("temporary_file");

        // If writing the file fails, an error is shown, sdpFile stays null and the launch is still
        // attempted without a file argument. A null session takes the same path.
        File tempFile = File.createTempFile("mpro_save", ".sdp");
        FileWriter writer = new FileWriter(tempFile);
        try {
          writer.write(sdp);
        } finally {
          writer.close();
        }
        sdpFile = tempFile.getPath();
      } catch (Exception e) {
        System.err.println("Error writing tmp file " + e);
        String message = Messages.format(AppConstants.LAUNCH_ERROR_MESSAGE, "Confero");
        ErrorMessage.showErrorMessage(this.browser.getTopFrame(), AppConstants.LAUNCH_ERROR_TITLE, message, "");
      }
    }
    try
    {
      // The executable comes only from the mstar.exe property. When it is unset, a dialog is shown
      // and false is returned.
      String property = System.getProperty("mstar.exe");
      if (property != null) {
        executable = property;
      }
      if (executable == null) {
        String title = Messages.format(AppConstants.NO_EXECUTABLE_TITLE, "Confero");
        String message = Messages.format(AppConstants.NO_EXECUTABLE_MESSAGE, "Confero");
        JOptionPane.showOptionDialog(this.browser.getTopFrame(), message, title, JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, AppConstants.OK_OPTIONS, AppConstants.OK_OPTIONS[0]);
        return false;
      }
      String command = executable.trim();
      if (sdpFile != null) {
        String[] cmdArray = { command, sdpFile };
        // Passing an array keeps the path and the file as single arguments. true means exec
        // returned, not that the new process ran successfully.
        Runtime.getRuntime().exec(cmdArray);
      } else {
        String[] cmdArray = new String[] { command };
        Runtime.getRuntime().exec(cmdArray);
      }
      return true;
    } catch (Exception e) {
      System.err.println("Failed to start new instance. <" + e + ">");
      String message = Messages.format(AppConstants.LAUNCH_ERROR_MESSAGE, "Confero");
      ErrorMessage.showErrorMessage(this.browser.getTopFrame(), AppConstants.LAUNCH_ERROR_TITLE, message, "");
    }
    return false;
  }

  public Component getSIPParentComponent()
  {
    return this.browser;
  }

  public void joinSIPSession(SessionDescription session, IncomingCall call)
  {
    try
    {
      // If this is the same object as the current session, nothing is started and sipsession is
      // cleared.
      if (session == this.launcher.getCurrentSdp()) {
        this.sipsession = null;
        return;
      }

      // sipsession is set only after startSession returns. Any failure prints the error and clears
      // the field.
      this.launcher.startSession(session, 0, false, false);
      this.sipsession = session;
    } catch (Exception e) {
      System.out.println("Join failed, " + e); e.printStackTrace();
      this.sipsession = null;
    }
  }

  public void leaveSIPSession(IncomingCall call)
  {
    // A call on hold changes nothing.
    if (!call.isOnHold()) {
      // The call-ended dialog appears only if the call's session is still the current one. The
      // client then always moves to the netless session and clears the browser.
      if (this.sipsession == this.launcher.getCurrentSdp()) {
        JOptionPane.showOptionDialog(this.browser.getTopFrame(), AppConstants.CALL_ENDED_MESSAGE, AppConstants.CALL_ENDED_TITLE, JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, AppConstants.OK_OPTIONS, AppConstants.OK_OPTIONS[0]);
      }

      this.launcher.joinNetlessSession();
      this.browser.clearSession();
      this.sipsession = null;
    }
  }

  public void endCall(IncomingCall call)
  {
  }

  private void handleOptions(CommandLine commandLine) {
    SessionDescription session = null;
    boolean portalSession = false;
    // A host takes priority and gives a peer-to-peer session. Otherwise otherSdp is preferred over
    // sdpPacket and marks the join as a portal join.
    if (commandLine.host != null)
    {
      try {
        session = ClientUtils.getPeerToPeerSDP(commandLine.host, null, null);
      }
      catch (Exception e)
      {
        System.err.println("Error joining Peer-To-Peer session to '" + commandLine.host + "'. <" + e + ">");
      }
    }
    else {
      portalSession = commandLine.otherSdp != null;
      session = portalSession ? commandLine.otherSdp : commandLine.sdpPacket;
    }

    // The viewer is shown before joining whenever any session was requested.
    if (session != null) {
      showViewer();
    }

    try
    {
      synchronized (this.launcher) {
        // Without a requested session, an active portal session is left alone
        if ((session != null) || (!SessionLauncher.isPortalActive())) {
          if (portalSession) {
            this.launcher.joinPortalSession(session);
          } else {
            // With no session, the netless session is used. If that is also null, the process
            // exits with code 1.
            if (session == null) {
              session = ClientUtils.getNetlessSDP();
              if (session == null) {
                System.err.println("Error setting up net-less session!");
                System.exit(1);
              }
            }
            this.launcher.joinSdp(session);
            // A session carrying an "mvcr:" attribute starts playback in the basic frame or the
            // browser, depending on the mode.
            if (SessionDescription.findAttribute(session.attributes, "mvcr:") != null)
              if (DebugFlags.basicMode)
                BasicFrame.getInstance().startAutoPlayback(session);
              else {
                this.browser.startAutoPlayback(session);
              }
          }
        }
      }
      this.sipsession = null;
    } catch (Exception e) {
      System.err.println("Error starting up: " + e.toString());
      if (DebugFlags.debug) {
        e.printStackTrace();
      }

      // Any exception above falls back to the netless session shown in the browser. A second
      // failure is only printed.
      try
      {
        System.err.println("Using fallback session");
        this.launcher.joinSdp(ClientUtils.getNetlessSDP());
        this.browser.showFallbackSession();
      } catch (Exception fallbackException) {
        System.err.println("Error Using fallback session " + fallbackException);
      }
    }
    if (commandLine.url != null) {
      try {
        if (commandLine.sessionHeader != null) {
          URI uri = new URI(commandLine.url);
          String port = String.valueOf(uri.getPort() > 0 ? uri.getPort() : ("https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80));
          WebSessionManager.getInstance().registerPortal(uri.getHost(), port, commandLine.sessionHeader, null);
        }
      }
      catch (Exception e) {
        System.err.println("Failed setting session cookie for url: " + commandLine.url);
        e.printStackTrace();
      }
      // The URL is opened even if registering the session header failed.
      this.browser.openUrl(commandLine.url.trim());
      showViewer();
    }
    if ((commandLine.mwbFile != null) && 
      (this.whiteboard != null))
    {
      // The whiteboard is shown only outside basic mode and when hidden. The file is opened in
      // either mode.
      if ((!DebugFlags.basicMode) && (!this.whiteboard.isVisible()))
      {
        this.whiteboard.fixGeometry();
        this.whiteboard.setVisible(true);
      }

      File[] files = new File[] { commandLine.mwbFile };
      this.whiteboard.getInputHandler().openFiles(files);
    }
  }
}
