package prineto.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.UnknownHostException;

import javax.swing.PopupFactory;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

import prineto.util.OS;

import unnamed.BuildInfo;
import unnamed.Constants2;
import unnamed.DefaultNames;
import unnamed.HeavyWeightPopupFactory;
import unnamed.LockFile;
import unnamed.LockFileUpdater;
import unnamed.NetUtil3;
import unnamed.SessionDescription;
import unnamed.StartupProgressWindow;
import unnamed.TimestampPrintStream;

/**
 * Static helpers for client start-up: look and feel, the start-up progress window, log file
 * redirection, and building or checking session descriptions.
 */
public class ClientUtils implements DefaultNames {

	// peer-to-peer port defaults
	final public static int PEER_TO_PEER_MSTARCONTROL_PORT = 50500;
	/**
	 * The peer-to-peer ports are two apart, from 50500 to 50510; isPeerToPeerSDP accepts a session
	 * only when each known media type uses exactly its port here.
	 */
	final public static int PEER_TO_PEER_AUDIO_PORT = 50502;
	final public static int PEER_TO_PEER_VIDEO_PORT = 50504;
	final public static int PEER_TO_PEER_WEB_PORT = 50506;
	final public static int PEER_TO_PEER_WB_PORT = 50508;
	final public static int PEER_TO_PEER_WBBE_PORT = 50510;
	final public static String SDP_ATTRIBUTE_TEMPFILE = "temporary_file";
	final private static String LOGFILE_LOCK_SUFFIX = ".lock";
	final private static String LOG_LOCKFILE = "log.lock";
	/**
	 * Passed to LockFileUpdater as the interval for refreshing the ".lock" file timestamps, so 10
	 * s.
	 */
	final private static int LOG_LOCKFILE_UPDATE_INTERVAL = 10 * 1000; // ms

	/**
	 * Both log paths stay null until a log file has actually been opened.
	 */
	private static String errLogfilePath;
	private static String outLogfilePath;
	private static SessionDescription netlessSDP = null;
	/**
	 * Null whenever no progress window is open; it is set again on the next report after the
	 * window closes.
	 */
	private static StartupProgressWindow start;

	public static void setupLookAndFeel() {
		try {
			UIManager.setLookAndFeel(UIManager
					.getSystemLookAndFeelClassName());

			// Tool tip setup.
			ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);
			// Tool tips reappear after 100 ms and stay up for 10 s.
			ToolTipManager.sharedInstance().setReshowDelay(100);
			ToolTipManager.sharedInstance().setDismissDelay(10000);

			// heavy weight popups
			PopupFactory.setSharedInstance(new HeavyWeightPopupFactory());
		} catch (Exception e) {

			e.printStackTrace();
		} // catch
	} // setupLookAndFeel

	/**
	 * Only valid while a progress window is open; once progress has reached 100, start is null and
	 * this throws.
	 */
	public static void setProgressVisible(boolean show) {
		start.showProgress(show);
	} // setProgressVisible

	public static void reportStartupProgress(int percentDone) {
		reportStartupProgress(percentDone, null);
	} // reportStartupProgress

	/**
	 * A default title is built only when the window is first created. Later calls pass the given
	 * title, even null, straight on.
	 */
	public static void reportStartupProgress(int percentDone, String windowTitle) {
		if (start == null) {
			start = new StartupProgressWindow();

			if (windowTitle == null) {
				StringBuffer title = new StringBuffer(20);
				title.append("Prineto");

				title.append(' ').append(BuildInfo.VERSION);

				if ("build 972" != null) {
					title.append(' ').append("build 972");
				} // if

				windowTitle = title.toString();
			} // if
		} // if

		// A value of 100 or more closes the window, so the next report opens a new one.
		if (start.setProgress(percentDone, windowTitle) >= 100) {
			start.close();
			start = null;
		} // if
	} // reportStartupProgress

	/**
	 * Method redirectSystemStreamsForLogging.
	 */
	public static void redirectSystemStreamsForLogging(String logDir) {
		// These defaults stay in place for any stream whose redirection is not reached or fails.
		OutputStream newOut = System.out;
		OutputStream newErr = System.err;

		try {
			// Make sure logs are stored in the chosen directory.
			File logDirFile = new File(logDir);
			// mkdir creates only the last path element; if a parent is missing, the file creation
			// below throws into the outer catch.
			if (logDirFile.exists() == false) {
				logDirFile.mkdir();
			} // if

			boolean separateErrorLogFile = true;
			String outputStreamToLogFileName = System
					.getProperty("mstar.stdout.redirect");
			String errorStreamToLogFileName = System
					.getProperty("mstar.stderr.redirect");
			// When both properties name the same file, stderr shares stdout's stream instead of
			// opening that file twice.
			if (errorStreamToLogFileName != null
					&& errorStreamToLogFileName.equals(outputStreamToLogFileName)) {
				separateErrorLogFile = false;
			} // if

			if (outputStreamToLogFileName != null) {

				// Acquire the log directory lock.
				File logLockFile = new File(logDirFile,
						ClientUtils.LOG_LOCKFILE);
				String logLockInfo = null;
				try {
					// logLockInfo stays null when the lock cannot be taken, and that null is still
					// passed to release below. The lock covers only picking and claiming a name.
					logLockInfo = LockFile.acquire(logLockFile);
				} catch (IOException e) {
					// Continue without the lock; a failure to open the
					// log file will show up later.
				} // catch

				// Here we have a lock if we were able to acquire one
				try {

					// Find a free logfile name
					String nextFile = NetUtil3.pickIndexedFilePath(logDir,
							outputStreamToLogFileName + ClientUtils.LOGFILE_LOCK_SUFFIX, 10);
					File f = new File(nextFile);
					f.createNewFile(); // in case the file does not exist

					// Make sure the file has current time
					f.setLastModified(System.currentTimeMillis());

					// Remove the ".lock" extension from the locking file to
					// get the log file name.
					outLogfilePath = nextFile.substring(0,
							nextFile.indexOf(ClientUtils.LOGFILE_LOCK_SUFFIX));
					// FileOutputStream truncates a log left over under the same name.
					FileOutputStream fos = new FileOutputStream(outLogfilePath);
					newOut = fos;
				} finally {
					// Release the lock again.
					try {
						LockFile.release(logLockFile, logLockInfo);
					} catch (IOException ioe) {
						// Ignored.
					}
				} // finally

			} // redirection of common out stream

			if (errorStreamToLogFileName != null) {

				if (separateErrorLogFile) {
					// Acquire the log directory lock.
					File logLockFile = new File(logDirFile,
							ClientUtils.LOG_LOCKFILE);
					String logLockInfo = null;
					try {
						logLockInfo = LockFile.acquire(logLockFile);
					} catch (IOException e) {
						// Continue without the lock; a failure to open the
						// log file will show up later.
					} // catch

					// Here we have a lock if we were able to acquire one
					try {

						// Same steps as for stdout, under the same directory lock.
						String nextFile = NetUtil3.pickIndexedFilePath(logDir,
								errorStreamToLogFileName + ClientUtils.LOGFILE_LOCK_SUFFIX, 10);
						File f = new File(nextFile);
						f.createNewFile(); // in case the file does not exist

						// Make sure the file has current time
						f.setLastModified(System.currentTimeMillis());

						// Remove the ".lock" extension from the locking file
						// to get the log file name.
						errLogfilePath = nextFile.substring(0,
								nextFile.indexOf(ClientUtils.LOGFILE_LOCK_SUFFIX));
						FileOutputStream fos = new FileOutputStream(
								errLogfilePath);
						newErr = fos;
					} finally {
						try {
							LockFile.release(logLockFile, logLockInfo);
						} catch (IOException ioe) {
							// Ignored.
						}
					} // finally

				} else { // Use common log file
					// Both timestamped streams created below then write to this one
					// FileOutputStream.
					newErr = newOut;
				}
			} // redirection of error stream

			// register the log files with the timer thread that
			// periodically updates their timestamp.
			if (errLogfilePath != null || outLogfilePath != null) {
				// Only the ".lock" marker files are touched by the timer, every 10 s. Their paths
				// are rebuilt from the log paths by adding the suffix again.
				LockFileUpdater timer = LockFileUpdater.getInstance();

				if (errLogfilePath != null) {
					File f = new File(errLogfilePath + LOGFILE_LOCK_SUFFIX);
					timer.addFile(f, ClientUtils.LOG_LOCKFILE_UPDATE_INTERVAL);
				} // if

				// Avoids registering the same marker file twice.
				if (outLogfilePath != null && !outLogfilePath.equals(errLogfilePath)) {
					File f = new File(outLogfilePath + LOGFILE_LOCK_SUFFIX);
					timer.addFile(f, ClientUtils.LOG_LOCKFILE_UPDATE_INTERVAL);
				} // if

				timer.startUpdating();
			} // if
		} catch (Exception e) {

			// Some kind of error has occurred; keep the screen streams.
			System.err.println("Error setting up log files. <" + e + ">");
			// Streams opened before the failure are kept. For example, stdout can go to its file
			// while stderr stays on the console.
			e.printStackTrace();
		} // catch

		// Install the redirected streams.
		System.setOut(new TimestampPrintStream(newOut));
		System.setErr(new TimestampPrintStream(newErr));
	} // redirectSystemStreamsForLogging

	/**
	 * @return String
	 */
	public static String getOutLogfilePath() {
		return outLogfilePath;
	}

	/**
	 * @return String
	 */
	public static String getErrLogfilePath() {
		return errLogfilePath;
	}

	/**
	 * Method printStartMessage.
	 */
	public static void printStartMessage() {
		// A SecurityException from any property read skips all lines after it. Properties without
		// a default print as "null".
		try {

			// Write name version of program
			System.out.println("Prineto " + BuildInfo.VERSION + " "
					+ System.getProperty("mstar.build", ""));
			System.out.println(System.getProperty("os.name") + " "
					+ System.getProperty("os.arch") + " "
					+ System.getProperty("os.version"));
			System.out.println(System.getProperty("java.vm.name") + " "
					+ System.getProperty("java.vm.version") + " "
					+ System.getProperty("java.vm.vendor"));
			System.out.println(System.getProperty("java.version") + " "
					+ System.getProperty("java.vendor"));

		} catch (SecurityException e) {
			// Ignore any security exceptions.
		}
	} // printStartMessage

	/**
	 * Method getFileFromArgs.
	 * 
	 * @param argv
	 * @param offset
	 * @return File
	 */
	public static File getFileFromArgs(String argv[], int offset)
			throws IOException {
		// Joins the arguments from offset on with single spaces, rebuilding a path that the
		// command line split. For example, {"-x", "My", "Session"} with offset 1 gives "My
		// Session". An offset past the end throws ArrayIndexOutOfBoundsException.
		StringBuffer newName = new StringBuffer(40);
		newName.append(argv[offset]);
		for (int i = offset + 1; i < argv.length; i++) {
			newName.append(' ').append(argv[i]);
		}

		File f = new File(newName.toString());
		// Only on Windows, a missing file is retried with .sdp, then .sdx, then .mwb, and the
		// first that exists wins. If none exists, the original non-existing file is returned.
		if (!f.exists() && OS.isWindows()) {

			// We might have gotten a file name without suffix;
			// try the known suffixes before giving up.

			// Look first for SDP suffix
			File newFile = null;
			newFile = new File(newName.toString() + ".sdp");
			if (newFile != null && !newFile.exists()) {
				newFile = new File(newName.toString() + ".sdx");
			} // if not SDP file

			if (newFile != null && !newFile.exists()) {

				// Look for an MWB file
				newFile = new File(newName.toString() + ".mwb");
			} // if not SDP file

			if (newFile != null && newFile.exists()) {
				f = newFile; // Found it!
			} // if

		} // if

		return f;
	} // getFileFromArgs

	public static SessionDescription getSDPPacketFromFile(File fSDP)
			throws IOException {

		FileInputStream fis = new FileInputStream(fSDP);
		StringBuffer sbSDP = new StringBuffer(1024);
		// Reads with the platform default charset. Every line, including the last, ends in '\n',
		// so CRLF input is normalised.
		BufferedReader reader = new BufferedReader(new InputStreamReader(fis));

		String line = reader.readLine();
		while (line != null) {
			sbSDP.append(line).append('\n');
			line = reader.readLine();
		} // while
		reader.close();

		return new SessionDescription(sbSDP.toString());
	} // getSDPPacketFromFile

	public static SessionDescription getPeerToPeerSDP(String hostNameOrAddress,
			String transport, String cipher) throws UnknownHostException {

		InetAddress peerAddr = InetAddress.getByName(hostNameOrAddress);

		String theRemoteHost = peerAddr.getHostAddress();
		// Multicast addresses are rejected because a peer must be a single host. Unresolvable
		// names throw from getByName.
		if (NetUtil3.isMulticastAddress(theRemoteHost)) {
			throw new UnknownHostException("Not a host address: "
					+ theRemoteHost);
		} // if

		// Masking to 32 unsigned bits keeps the id positive; for example, a hash of -1 becomes
		// 4294967295.
		final long sessionId = 0xFFFFFFFFL & peerAddr.hashCode();
		final long sessionVersion = 1802945096;
		final String sessionOwner = "192.168.0.42";

		final int p2pTTL = 64;

		StringBuffer startSdp = new StringBuffer(1024);

		startSdp.append("v=").append("0").append("\n");
		startSdp.append("o=").append("xx").append(' ').append(sessionId);
		startSdp.append(' ').append(sessionVersion);
		startSdp.append(' ').append("IN").append(' ').append("IP4").append(' ');
		startSdp.append(sessionOwner).append("\n");
		startSdp.append("s=").append(theRemoteHost).append("\n");

		startSdp.append("t=").append("0").append(" ").append("0").append("\n");

		// The key line needs a cipher, and the cipherspec attribute also needs a transport, which
		// becomes its alg value.
		if (cipher != null) {
			startSdp.append("k=").append(cipher).append("\n");
			if (transport != null) {
				startSdp.append("a=").append("cipherspec:alg=");
				startSdp.append(transport).append(",blm=cbc,pad=pkcs5padding");
				startSdp.append("\n");
			} // if
		} // if

		// The leading newline ends the m= line before it. Each media block then reads "m=...
		// <port> ...\nc=IN IP4 <host>/64\n".
		String slightlyCommonSessionDesc = "\nc=" + "IN" + " " + "IP4" + " "
				+ theRemoteHost + "/" + p2pTTL + "\n";

		// m=application REMOTE_PORT_CONTROL_PORT SRRTP mstarcontrol
		startSdp.append("m=").append("application").append(' ');
		startSdp.append(ClientUtils.PEER_TO_PEER_MSTARCONTROL_PORT);
		startSdp.append(" ").append("SRRTP mstarcontrol");
		startSdp.append(slightlyCommonSessionDesc);

		// m=audio REMOTE_PORT_AUDIO RTP/AVP 0
		startSdp.append("m=").append("audio").append(' ');
		startSdp.append(ClientUtils.PEER_TO_PEER_AUDIO_PORT);
		startSdp.append(" ").append("RTP/AVP 0");
		startSdp.append(slightlyCommonSessionDesc);

		// m=video REMOTE_PORT_VIDEO RTP/AVP 31
		startSdp.append("m=").append("video").append(' ');
		startSdp.append(ClientUtils.PEER_TO_PEER_VIDEO_PORT);
		startSdp.append(" ").append("RTP/AVP 31");
		startSdp.append(slightlyCommonSessionDesc);

		// m=application REMOTE_PORT_WEB SRRTP web
		startSdp.append("m=").append("application").append(' ');
		startSdp.append(ClientUtils.PEER_TO_PEER_WEB_PORT);
		startSdp.append(" ").append("SRRTP web");
		startSdp.append(slightlyCommonSessionDesc);

		// m=application REMOTE_PORT_WB SRRTP wbreliable
		startSdp.append("m=").append("application").append(' ');
		startSdp.append(ClientUtils.PEER_TO_PEER_WB_PORT);
		startSdp.append(" ").append("SRRTP wbreliable");
		startSdp.append(slightlyCommonSessionDesc);

		// m=application REMOTE_PORT_WBBE RTP wbbesteffort
		startSdp.append("m=").append("application").append(' ');
		startSdp.append(ClientUtils.PEER_TO_PEER_WBBE_PORT);
		startSdp.append(" ").append("RTP wbbesteffort");
		startSdp.append(slightlyCommonSessionDesc);

		// Returns null when the text is rejected, so callers must check.
		SessionDescription sdp = null;
		try {
			sdp = new SessionDescription(startSdp.toString());
		} catch (ProtocolException e) {
			System.err.println("Error creating peer-to-peer SDP. <" + e + ">");
			if (BuildInfo.DEBUG) {
				e.printStackTrace();
			}
		} // catch

		return sdp;
	} // getPeerToPeerSDP

	/**
	 * Built once and cached. If parsing fails, the field stays null and the next call tries again.
	 */
	public static SessionDescription getNetlessSDP() {
		if (netlessSDP == null) {
			final String THE_EXPLICIT_LOCAL_HOST = "127.0.0.1";
			final int UNUSED_PORT_NUMBER = 0;
			final int p2pTTL = 0;

			final long sessionId = 982759097;
			final long sessionVersion = 1802945096;
			final String sessionOwner = "192.168.0.42";

			StringBuffer startSdp = new StringBuffer(1024);

			startSdp.append("v=").append("0").append("\n");
			startSdp.append("o=").append("xx").append(' ').append(sessionId);
			startSdp.append(' ').append(sessionVersion);
			startSdp.append(' ').append("IN").append(' ').append("IP4")
					.append(' ');
			startSdp.append(sessionOwner).append("\n");
			startSdp.append("s=").append(DefaultNames.DEFAULT_SESSION_NAME).append("\n");

			startSdp.append("t=").append("0").append(" ").append("0")
					.append("\n");

			String netlessSessionDesc = "\nc=" + "IN" + " "
					+ "IP4" + " " + THE_EXPLICIT_LOCAL_HOST
					+ "/" + p2pTTL + "\n";

			// m=application REMOTE_PORT_CONTROL_PORT SRRTP mstarcontrol
			startSdp.append("m=").append("application").append(' ');
			// All ports are 0, so this session never matches the peer-to-peer ports checked by
			// isPeerToPeerSDP.
			startSdp.append(UNUSED_PORT_NUMBER);
			startSdp.append(" ").append("SRRTP mstarcontrol");
			startSdp.append(netlessSessionDesc);

			// m=audio REMOTE_PORT_AUDIO RTP/AVP 0
			startSdp.append("m=").append("audio").append(' ');
			startSdp.append(UNUSED_PORT_NUMBER);
			startSdp.append(" ").append("RTP/AVP 0");
			startSdp.append(netlessSessionDesc);

			// m=video REMOTE_PORT_VIDEO RTP/AVP 31
			startSdp.append("m=").append("video").append(' ');
			startSdp.append(UNUSED_PORT_NUMBER);
			startSdp.append(" ").append("RTP/AVP 31");
			startSdp.append(netlessSessionDesc);

			// m=application REMOTE_PORT_WEB SRRTP web
			startSdp.append("m=").append("application").append(' ');
			startSdp.append(UNUSED_PORT_NUMBER);
			startSdp.append(" ").append("SRRTP web");
			startSdp.append(netlessSessionDesc);

			// m=application REMOTE_PORT_WB SRRTP wbreliable
			startSdp.append("m=").append("application").append(' ');
			startSdp.append(UNUSED_PORT_NUMBER);
			startSdp.append(" ").append("SRRTP wbreliable");
			startSdp.append(netlessSessionDesc);

			// m=application REMOTE_PORT_WBBE RTP wbbesteffort
			startSdp.append("m=").append("application").append(' ');
			startSdp.append(UNUSED_PORT_NUMBER);
			startSdp.append(" ").append("RTP wbbesteffort");
			startSdp.append(netlessSessionDesc);

			try {
				netlessSDP = new SessionDescription(startSdp.toString());
			} catch (ProtocolException e) {
				System.err.println("Error creating net-less SDP. <" + e + ">");
				if (BuildInfo.DEBUG) {
					e.printStackTrace();
				} // if
			} // catch

		} // if

		return netlessSDP;
	} // getNetlessSDP

	/**
	 * True only if every media entry shares one non-null connection address and is one of the six
	 * known types on its fixed port. An empty media list gives true, and a repeated type is
	 * accepted.
	 */
	public static boolean isPeerToPeerSDP(SessionDescription sdp) {
		String theRemoteHost = null;
		int numMediaDesc = sdp.media.length;

		for (int i = 0; i < numMediaDesc; i++) {
			String mediaHost = sdp.media[i].getAddress();

			// sanity check 1: connection address
			if (theRemoteHost == null) {
				theRemoteHost = mediaHost;
			} // if
			if (theRemoteHost == null || !theRemoteHost.equals(mediaHost)) {
				// not P2P because different hosts specified
				return false;
			} // if

			String mediaType = sdp.media[i].getMediaType();
			// A non-numeric port throws NumberFormatException instead of returning false.
			int mediaRemotePort = Integer.parseInt(sdp.media[i].getPortText());

			// sanity check 2: known media on the peer-to-peer ports
			if (Constants2.MSTAR_CONTROL.equals(mediaType)) {
				if (mediaRemotePort != ClientUtils.PEER_TO_PEER_MSTARCONTROL_PORT) {
					return false;
				}
			} else if (Constants2.AUDIO.equals(mediaType)) {
				if (mediaRemotePort != ClientUtils.PEER_TO_PEER_AUDIO_PORT) {
					return false;
				}
			} else if (Constants2.VIDEO.equals(mediaType)) {
				if (mediaRemotePort != ClientUtils.PEER_TO_PEER_VIDEO_PORT) {
					return false;
				}
			} else if (Constants2.WEB.equals(mediaType)) {
				if (mediaRemotePort != ClientUtils.PEER_TO_PEER_WEB_PORT) {
					return false;
				}
			} else if (Constants2.WB_RELIABLE.equals(mediaType)) {
				if (mediaRemotePort != ClientUtils.PEER_TO_PEER_WB_PORT) {
					return false;
				}
			} else if (Constants2.WB_BEST_EFFORT.equals(mediaType)) {
				if (mediaRemotePort != ClientUtils.PEER_TO_PEER_WBBE_PORT) {
					return false;
				}
			} else {
				return false;
			}
		} // for

		return true;
	} // isPeerToPeerSDP
}
