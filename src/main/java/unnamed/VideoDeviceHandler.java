/*
 * Drives a native video capture device and sends what it produces as RTP packets.
 * setTransmitting(true) starts a transmit thread running run(). run opens the device, reapplies
 * the options stored in fields, and then loops: it grabs buffer chains, wraps each buffer in an
 * RtpPacket queued on the VideoSender, and sleeps to keep to the frame interval. The lock object
 * and the locked flag let only one start or stop proceed at a time. setTransmitting sets locked,
 * and run or the stop branch clears it, so waitUnlocked lets a caller wait until a start or stop
 * has settled. On Linux, names ending in "magic" are resolved through a cache that is filled by
 * GetDeviceInfo replies over the ControlBus. handleEvent takes ControlPackets that are already
 * encoded and sends them straight on the session.
 */
package unnamed;

import java.awt.Component;
import java.awt.Cursor;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

import prineto.nativeinterface.Buffer;
import prineto.nativeinterface.DeviceHandlerNative;
import prineto.nativeinterface.VideoFormatException;
import prineto.util.BufferHandler;
import prineto.util.ErrorMessage;
import prineto.util.OS;

public class VideoDeviceHandler extends DeviceHandlerNative implements Runnable, EventHandler {
  /**
   * Dialog texts, each read from Messages.getBundle() in the static block below; a missing key
   * makes ResourceBundle.getString throw, so the class fails to initialize.
   */
  private static final String busyMessage;
  private static final String busyHeader;
  private static final String transmitFailureMessage;
  private static final String transmitFailureHeader;
  private static final String transmittingFailureMessage;
  private static final String transmittingFailureHeader;
  private static final String invalidDeviceMessage;
  private static final String invalidDeviceHeader;
  private static final String unsupportedFormatMessage;
  private static final String unsupportedFormatHeader;

  /**
   * The width of the cif format (352).
   */
  public static final int cifWidth = 352;

  /**
   * The height of the cif format (288).
   */
  public static final int cifHeight = 288;

  public static final int defaultMode = 0;
  /**
   * Shared by every instance and created lazily by getStatistics, bound to whatever instance is
   * current at that moment.
   */
  private static Statistics statistics;
  /**
   * Static, with -1 meaning no device chosen yet; the constructor reads the preference only while
   * it is still -1, so later instances keep the earlier choice.
   */
  private static int deviceIndex = -1;
  /**
   * Both stay -1 until setCodec; run passes codec to open, codecType 5 adds a FrameHeader, and
   * codec 4 switches on adaptiveRate and a smaller quality range.
   */
  private static int codecType = -1;
  private static int codec = -1;
  /**
   * Kept statically so that run can reapply it to the device after every open.
   */
  private static byte[] label = null;

  /**
   * Set only by setStreaming; when there is no transmit thread, it makes setTransmitting(false)
   * close the DeviceManager source and release the lock itself.
   */
  private boolean running = false;
  private boolean lowFrameRate;
  /**
   * The number of grabs in a row that may return no bytes before run breaks out and restarts
   * transmission, except on Macintosh.
   */
  private static final int zeroFrameLimit = 50;
  private ControlBus module;
  private boolean locked; // only one user at a time
  private final Object lock = new Object();
  /**
   * Both are set only when start fails outside dialog mode and the device is acquired through
   * DeviceManager; the stop branch of setTransmitting closes them and sets them to null.
   */
  private RtpSession sourceHandle = null;
  private Connection videoSource = null;
  /**
   * Zero means no frame is open; handleEvent sets it on the next packet and clears it after each
   * key frame.
   */
  private long frameStartTime; // sample time of the frame being sent
  private VideoSender packetSender = null;

  /**
   * Bandwidth manager for the video medium; it is active only while transmitting and supplies the
   * bitrate, divided by 1000 before it reaches setBitrate.
   */
  private MediaBandwidthManager rateController;
  /**
   * Compared with Clock.now(); the statistics are refreshed once more than 10000 Clock units have
   * passed.
   */
  private long lastStatsTime;

  public static final boolean debug = false;

  public int port;

  public static final int defaultBitrate = 2;
  public static final int bufferCount = 32;
  public static final int bufferSize;
  public static final int defaultQuality = 13;

  public static final int codecTypeOne = 1;
  public static final int codecTypeTwo = 2;
  public static final int maxPacketSize = 128;
  public static final int defaultFps = 25;
  public static final int lowFps = 15;

  static {
	ResourceBundle bundle = Messages.getBundle();
	String tmp = "videoDeviceBusyMessage";
	busyMessage = bundle.getString(tmp);

	tmp = "videoDeviceBusyHeader";
	busyHeader = bundle.getString(tmp);

	tmp = "videoTransmitFailureMessage";
	transmitFailureMessage = bundle.getString(tmp);

	tmp = "videoTransmitFailureHeader";
	transmitFailureHeader = bundle.getString(tmp);

	tmp = "videoTransmittingFailureMessage";
	transmittingFailureMessage = bundle.getString(tmp);

	tmp = "videoTransmittingFailureHeader";
	transmittingFailureHeader = bundle.getString(tmp);

	tmp = "invalidVideoDeviceMessage";
	invalidDeviceMessage = bundle.getString(tmp);

	tmp = "invalidVideoDeviceHeader";
	invalidDeviceHeader = bundle.getString(tmp);

	tmp = "unsupportedVideoFormatMessage";
	unsupportedFormatMessage = bundle.getString(tmp);

	tmp = "unsupportedVideoFormatHeader";
	unsupportedFormatHeader = bundle.getString(tmp);

	// Each pool buffer holds one MTU of payload plus 12 + 4 + 500 bytes; the 12 matches the RTP
	// header offset used when packets are built. If getMtu returned 1500, each buffer would be
	// 2016 bytes.
	bufferSize = BandwidthManager.getMtu(Constants2.VIDEO) + 12 + 4 + 500;
  }

  /**
   * Recomputed by setCodec as codec == 4. When true, setBitrate also sets the frame rate and run
   * paces by the frame interval alone; when false, run waits at least the send duration of each
   * frame.
   */
  private boolean adaptiveRate = true;

  /**
   * Passed to setdecimate and used to size frames as 704/scale by 576/scale, so 2 gives 352x288,
   * the cif size.
   */
  public int scale = 2;

  public BufferHandler buffers;
  public FrameRateLimiter frameRate;
  public String deviceName;
  public RtpSession session;
  public boolean transmitting = false;
  public Thread transmitThread;
  
  public ExponentialAverage bitrateAverage;
  public ExponentialAverage keyFrameAverage;

  /**
   * Running total of bytes grabbed or forwarded; getBitrate feeds bytesSent * 8 into
   * bitrateAverage.
   */
  public int bytesSent = 0;
  public int keyFrameCount = 0;
  public int quality = defaultQuality;
  public boolean pendingReset = false;

  public EventHandler callback;
  public Object callbackData;
  /**
   * When set, run calls setTransmitting(true) again after its loop ends.
   */
  public boolean restartPending = false;
  /**
   * Makes run open the device, show the source dialog and stop again without streaming.
   */
  public boolean startWithDialog = false;
  /**
   * Makes the next run show the source dialog once after open and then clear the flag.
   */
  public boolean restartWithDialog = false;
  public boolean ready = false;
  public boolean dialogRunning = false;

  public PreferenceStore preferences = PreferenceStore.getInstance();

  /**
   * These are applied after open in run only when inputPort > 0, colorStandard > 0 or invert > -1,
   * so the defaults leave the device as it is.
   */
  public int inputPort = -1;
  public int invert = -1;
  public int colorStandard = 0;
  private static VideoDeviceHandler instance;
  /**
   * Recorded by setWaitCursor and applied and cleared by restoreCursor when a start or stop
   * finishes.
   */
  private Hashtable cursorComponents;
  private Cursor cursor;
  /**
   * getDeviceName and getInputPortNames wait on this object for at most 500 ms, and setDeviceInfo
   * wakes them after each reply.
   */
  public final Object infoLock = new Object();
  /**
   * Maps an Integer device index to the DeviceInfo parsed from a remote GetDeviceInfo reply.
   */
  public Hashtable deviceInfoCache = new Hashtable(4);

  // Debug logging is disabled.
  public static final void log(String text) {
  }

  public VideoDeviceHandler(RtpSession channel) {
	log("constructor start");
	session = channel;
	port = 0;

	instance = this;
	// Clears locked and wakes any waiter, so the first setTransmitting call is not refused.
	unlock();
	ready = true;
	
	rateController = BandwidthManager.getInstance().getMediaManager(Constants2.VIDEO);

	packetSender = new VideoSender(channel);
	packetSender.start();
	// This must come before the device name lookup below, because getDeviceName on Linux sends its
	// query through module.
	registerCommands();

	// The index is static, so only the first instance takes it from the preference; setDeviceIndex
	// checks it against the native device count.
	if (deviceIndex == -1) {
	  setDeviceIndex(preferences.getInt("prineto.video.video_device_index", 0));
	}

	updateDeviceName();
	// The channel may be null, as in main; then nothing is started here.
	if (channel != null) {
		channel.start();
	}

	frameRate = new FrameRateLimiter(defaultFps);

	bitrateAverage = new ExponentialAverage(0.75);
	keyFrameAverage = new ExponentialAverage();
	buffers = new BufferHandler(bufferCount, bufferSize);
	
	
	new DeviceManager();
	log("constructor end");
  }

  /**
   * Clears counters and flags and releases the DeviceManager if one exists; it neither stops the
   * transmit thread nor changes transmitting.
   */
  public void reset() {
	running = false;
	lowFrameRate = false;
	scale = 2;
	bytesSent = 0;
	keyFrameCount = 0;
	quality = defaultQuality;
	pendingReset = false;
	ready = false;
	dialogRunning = false;

	DeviceManager manager = DeviceManager.getInstance();
	if (manager != null) {
	  manager.release();
	}
  }

  /**
   * Writes the native settings blob to a file in the user directory. The file is named from the
   * letters and digits of the current device name plus ".dat", so "USB Cam #2" gives
   * "USBCam2.dat". Every error, including a null device name, is only printed.
   */
  public void saveSettings() {
	System.err.println("writeVideoSettings called");
	try {
	  byte[] settings = getVideoSettings();
	  if (settings == null) {
		System.out.println("No settings.");
		return;
	  }
	  String name = getCurrentDeviceName();
	  StringBuffer buf = new StringBuffer();
	  for (int i = 0; i < name.length(); i++) {
		char ch = name.charAt(i);
		if (Character.isLetterOrDigit(ch)) {
		  buf.append(ch);
		}
	  }
	  buf.append(".dat");

	  System.err.println("Homepath: " + NetUtil3.getUserDirectory() + " ,filename: " + buf);
	  File file = new File(NetUtil3.getUserDirectory(), buf.toString());
	  FileOutputStream fos = new FileOutputStream(file);
	  try {
		System.err.println("settings.length: " + settings.length);
		fos.write(settings);
		fos.flush();
	  } finally {
		fos.close();
	  }
	} catch (Exception e) {
	  System.err.println("Error writing videosetings: " + e);
	}
	System.err.println("writeVideoSettings DONE");
  }

  /**
   * Reads the settings file written by saveSettings for the current device and passes it to
   * setVideoSettings. A missing file does nothing; the buffer is sized from available() and filled
   * by one read call.
   */
  public void loadSettings() {
	try {
	  String name = getCurrentDeviceName();
	  StringBuffer buf = new StringBuffer();
	  for (int i = 0; i < name.length(); i++) {
		char ch = name.charAt(i);
		if (Character.isLetterOrDigit(ch)) {
		  buf.append(ch);
		}
	  }
	  buf.append(".dat");
	  File file = new File(NetUtil3.getUserDirectory(), buf.toString());
	  if (file.exists()) {
		FileInputStream fis = new FileInputStream(file);
		byte[] buffer;
		try {
		  buffer = new byte[fis.available()];
		  fis.read(buffer, 0, buffer.length);
		} finally {
		  fis.close();
		}
		setVideoSettings(buffer, buffer.length);
	  }
	} catch (Exception e) {
	  System.err.println("Error reading videosettings: " + e);
	}
  }

  public void attachStatistics() {
	if (statistics != null) {
	  statistics.attach(this);
	}
  }

  /**
   * Registers the commands for this object.
   */
  public void registerCommands() {
	// The ControlBus module is kept in a field because getDeviceName, notifyRunning and the
	// GetDeviceInfo handler all send through it.
	module = new ControlBus(null, null, "VideoDeviceHandler", hashCode(), "This is the video device handler which is the main interface the local video grabbers.");

	CommandRegistry registry = new CommandRegistry();
	CommandBuilder cb = new CommandBuilder();

	// getValue answers a remote request by sending [index, info] back to the sender. setValue
	// handles such a reply by storing it with setDeviceInfo.
	cb.define("GetDeviceInfo", "Query about device info from other DeviceHandler.", new CommandHandler() {
	  private final VideoDeviceHandler owner;
	  {
		this.owner = VideoDeviceHandler.this;
	  }

	  public String getValue(Message2 msg) {
		int deviceIndex = -1;
		try {
		  if (msg.argument2 != null) {
			// An index that cannot be parsed leaves -1, and the request is dropped.
			deviceIndex = new Integer(NetUtil3.decodeLengthPrefixed(msg.argument2)).intValue();
		  }
		} catch (NumberFormatException nfe) {
		}
		if (deviceIndex == -1) {
		  System.err.println("DeviceHandler: CBAccessInterfaceObjectGetDeviceInfo called but index cannot be parsed.");
		  System.err.println(msg);
		  return null;
		}
		// justAsk is true, so a local placeholder device is not queried remotely in turn; that
		// would send another broadcast and wait 500 ms.
		String deviceInfo = owner.queryDeviceInfo(deviceIndex, true);
		if (deviceInfo == null) {
		  // Deviceinfo not available
		  return null;
		}

		String[] par = new String[2];
		par[0] = deviceIndex + "";
		par[1] = deviceInfo;
		CommandRegistry.send(VideoDeviceHandler.getModule(owner), msg.fromAddress, msg.toScope, msg.fromGroup, msg.fromInstance, "GetDeviceInfo", par);
		return null;
	  }

	  // The body is the [index, info] pair that getValue sends.
	  public void setValue(Message2 m, String[] body) {
		try {
		  if (body.length < 1 || body[0] == null) {
			return;
		  }
		  owner.setDeviceInfo(body[0], body[1]);
		} catch (Exception e) {
		  e.printStackTrace();
		}
	  }
	}, 2, "deviceinfo");

	registry.add(cb);
	module.addCommands(registry);
  }

  public static VideoDeviceHandler getInstance() {
	return instance;
  }

  /**
   * Adds the session as another receiver of the packets queued by run and marks the statistics
   * session as active; null is ignored.
   */
  public void addSession(RtpSession ssession) {
	if (ssession == null)
	  return;

	if (packetSender != null) {
	  packetSender.addReceiver(ssession);
	}
	getStatistics().setSessionActive(true);
  }

  public void removeSession(RtpSession ssession) {
	if (ssession == null)
	  return;
	if (packetSender != null) {
	  packetSender.removeReceiver(ssession);
	}
  }

  public void showBusyError() {
	ErrorMessage.showErrorMessage(null, busyHeader, busyMessage, "");
  }

  /**
   * The first call builds Statistics with the current instance, which is null before the
   * constructor has run.
   */
  public static Statistics getStatistics() {
	if (statistics == null) {
	  statistics = new Statistics(instance);
	}
	return statistics;
  }

  /**
   * Returns a flag indicating if the device is transmitting.
   *
   * @return A flag indicating if the device is transmitting.
   */
  public boolean isTransmitting() {
	return transmitting;
  }

  /**
   * Ignored while a start or stop is in progress, so the stored cursor cannot change under
   * restoreCursor.
   */
  public void setWaitCursor(Hashtable components, Cursor cursor) {
	synchronized (lock) {
	  if (locked) {
		return;
	  }
	  this.cursorComponents = components;
	  this.cursor = cursor;
	}
  }

  /**
   * Applies the stored cursor to every component in the table and then forgets both, so a second
   * call does nothing.
   */
  public void restoreCursor() {
	if (cursorComponents != null && cursor != null) {
	  Enumeration enumeration = cursorComponents.elements();
	  while (enumeration.hasMoreElements()) {
		Component comp = (Component) enumeration.nextElement();
		comp.setCursor(cursor);
	  }
	}
	cursorComponents = null;
	cursor = null;
  }

  /**
   * Requests a stop and then blocks until run or the stop branch releases the lock, before
   * clearing the static instance.
   */
  public void shutdown() {
	log("shutdown start");
	setTransmitting(false);
	waitUnlocked();
	instance = null;
	log("shutdown end");
	session = null;
  }

  public void setCallback(EventHandler cb, Object data) {
	callback = cb;
	callbackData = data;
  }

  /**
   * An unset index (-1) falls back to device 0.
   */
  private void updateDeviceName() {
	
	if (deviceIndex > -1) {
	  deviceName = getDeviceName(deviceIndex, false); 
	} else {
	  deviceName = getDeviceName(0, false);
	}
  }

  public String getCurrentDeviceName() {
	
	// A Linux placeholder name is looked up again, because the cache may have been filled by a
	// reply since the last lookup.
	if (deviceName == null
	    || (OS.isLinux() && deviceName != null && deviceName.endsWith("magic"))) {
	  updateDeviceName();
	}
	
	return deviceName;
  }

  public String getDeviceNameAt(int index) {
	return getDeviceName(index, false);
  }

  /**
   * Get the device name.
   *
   * On Linux a device whose name ends in "magic" is looked up in the cache
   * or asked for from other device handlers.
   *
   * @param index The device index.
   * @param justAsk If true, return null instead of asking other handlers.
   * @return The device name.
   */
  public String getDeviceName(int index, boolean justAsk) {
	String ncd = getDeviceAt(index);
	if (OS.isLinux() && ncd != null && ncd.endsWith("magic")) {
	  if (justAsk) {
		return null;
	  }

		  Object deviceInfo = deviceInfoCache.get(new Integer(index));
		  if (deviceInfo != null) {
			  DeviceInfo ii = (DeviceInfo) deviceInfo;
			  ncd = ii.name;
		  } else {
			  // Broadcasts a GetDeviceInfo request and waits up to 500 ms for setDeviceInfo to
			  // notify. The cache is read again afterwards, so a reply that arrived before the
			  // wait began is still found, only after the full timeout. With no reply, the
			  // placeholder name is returned.
			  CommandRegistry.send(module, "*", "HostCommon", "VideoDeviceHandler", "*", "GetDeviceInfo", "" + index);
			  try {
				  synchronized (infoLock) {
					  infoLock.wait(500);
				  }
			  } catch (InterruptedException itex) {
			  }
			  deviceInfo = deviceInfoCache.get(new Integer(index));
			  if (deviceInfo != null) {
				  DeviceInfo ii = (DeviceInfo) deviceInfo;
				  ncd = ii.name;
			  }
	}
	}
	return ncd;
  }

  /**
   * Parses a reply into the cache; an unparsable index or info string is printed and not stored.
   * Waiters are notified in every case, so they stop waiting and read the cache again.
   */
  public void setDeviceInfo(String sdeviceIndex, String sdeviceInfo) {
	int deviceIndex = -1;
	try {
	  deviceIndex = new Integer(sdeviceIndex).intValue();
	} catch (NumberFormatException nfe) {
	}
	DeviceInfo deviceInfo = new DeviceInfo();
	if (deviceIndex != -1 && deviceInfo.parse(sdeviceInfo)) {
	  deviceInfoCache.put(new Integer(deviceIndex), deviceInfo);
	} else {
	  System.err.println("DeviceHandler setAllDeviceInfo: Got garbled data.");
	  System.err.println(deviceIndex + " " + sdeviceInfo);
	}

	synchronized (infoLock) {
	  infoLock.notifyAll();
	}
  }

  /**
   * Builds the string that a GetDeviceInfo reply carries and that setDeviceInfo parses on the
   * other side. It returns null when the name is still a placeholder or the native port count is
   * negative.
   */
  public String queryDeviceInfo(int deviceIndex, boolean justAsk) {
	String ncd = getDeviceName(deviceIndex, justAsk);
		if (OS.isLinux() && ncd != null && ncd.endsWith("magic")) {
		// Private mode
		return null;
	}

		DeviceInfo deviceInfo = new DeviceInfo();
	deviceInfo.name = ncd;

	deviceInfo.inputPortCount = getnumberinputportsfordevice(deviceIndex);
	if (deviceInfo.inputPortCount < 0) {
	  return null;
	}
	deviceInfo.inputPortNames = new String[deviceInfo.inputPortCount];

	getinputportnamesfordevice(deviceIndex, deviceInfo.inputPortNames);

	return deviceInfo.toString();
  }

  /**
   * Locks the transmitter.
   */
  private void lock() {
	log("lock start");
	synchronized (lock) {
	  this.locked = true;
	}
	log("lock end");
  }

  /**
   * Unlock the transmitter.
   */
  private void unlock() {
	log("unlock start");
	synchronized (lock) {
	  this.locked = false;
	  // This is the only notifyAll on lock, so waitUnlocked wakes only here.
	  lock.notifyAll();
	}
	log("unlock end");
  }

  /**
   * Start or stop the transmitter.
   *
   * @param state true to start, false to stop.
   */
  public void setTransmitting(boolean state) {
	// Checking and setting the flag under one monitor lets only one caller proceed. Any other
	// start or stop request made meanwhile returns at once and is lost.
	synchronized(lock)
	{
	  if(locked)
	  {
		  log("already in startstop state. returning from transmit");
		  return;
	  }
	  lock();
	}
	
	// The callback is told the requested state before the no-change check, so it hears even a
	// request that changes nothing.
	notifyRunning(state, false);

	if (state == this.transmitting) {
	  restoreCursor();

	  unlock();
	  return;
	}

	this.transmitting = state;

	// On start, locked stays true until run finishes its setup or fails, and a thread is created
	// only if none exists.
	if (state) {
	  rateController.setActive(true);
	  if (!startWithDialog) {
		notifyRunning(state, false);
	  }

	  //
	  // Create a new transmit thread and run it
	  //
	  if (transmitThread == null) {
		log("transmit new thread");
		transmitThread = ThreadUtil.createThread(this, "mStar - video.DeviceHandler");
		transmitThread.setPriority(Thread.MIN_PRIORITY);
		transmitThread.start();
	  }
	} else {
	  //
	  // Set thread to null so it stops
	  //
	  if (transmitThread != null) {
		log("transmit thread->null");
		// A call from the transmit thread itself is not interrupted. Otherwise, interrupting wakes
		// its sleep, and setting the field to null ends its while loop; run then clears locked.
		if (Thread.currentThread() != transmitThread) {
		  transmitThread.interrupt();
		}

		transmitThread = null;
	  } else if (running) {
		DeviceManager.getInstance().stop();

		if (videoSource != null) {
		  videoSource.close();
		  videoSource = null;
		}

		if (sourceHandle != null) {
		  sourceHandle.close();
		  sourceHandle = null;
		}

		unlock();
	  }

	  keyFrameAverage.reset();
	  bitrateAverage.reset();
	  
	  rateController.setActive(false);
	}
	log("transmit end");
  }

  /**
   * The callback gets the state as a Boolean, and its exceptions are printed and swallowed. When
   * sendNotification is true, "VideoSending" with "1" or "0" is broadcast, and a stop also sets
   * the shown kbps to -1.
   */
  private void notifyRunning(boolean running, boolean sendNotification) {
	log("setRunning start " + running + " " + sendNotification);
	if (callback != null) {
	  try {
		callback.handleEvent(new Boolean(running), callbackData);
	  } catch (Exception e) {
		System.err.println("Something went wrong in callback from video." + "DeviceHandler to " + callback + ".");
		e.printStackTrace();
	  }
	}

	try {
	  if (!OS.isPocketPC()) {
		CaptureMonitor.setRunning(running);
	  }
	} catch (IllegalMonitorStateException e) {
	  e.printStackTrace();
	}

	if (sendNotification) {
	  String[] par = {(running ? "1" : "0")};
	  CommandRegistry.send(module, "*", "App", "*", "*", "VideoSending", par);

	  if (!running) {
		getStatistics().setKbps(-1);
	  }
	}
	log("setRunning end");

  }

  public void run() {

	log("run start");

	// Every early exit below undoes the start in the same order: it notifies, clears the thread
	// and cursor, sets transmitting to false and unlocks last, so waitUnlocked only returns once
	// the state is final.
	if (deviceName == null) {
	  updateDeviceName();
	}

	if (deviceName == null) {
	  log("Cannot find device");
	  notifyRunning(false, false);
	  transmitThread = null;
	  restoreCursor();
	  transmitting = false;
	  unlock();
	  return;
	}

	if (!startWithDialog) {
	  notifyRunning(true, false);
	}

	try {
	  // Options kept in fields are reapplied after each open, so a restart keeps the label, port,
	  // color standard and invert setting.
	  open(deviceIndex, "cif", codec, 0, false);
	  if (label != null) {
		setlabel(label);
	  }

	  if (inputPort > 0) {
		setInputPort(inputPort);
	  }

	  if (colorStandard > 0) {
		setColorStandard(colorStandard);
	  }

	  if (invert > -1) {
		setinvert(invert);
	  }
	} catch (Exception e) {
	  // Failures while showing the dialog are swallowed, so the cleanup that follows always runs.
	  try {
		log("error transmitting video");
		ErrorMessage.showErrorMessage(null, transmitFailureHeader, transmitFailureMessage, "");
		e.printStackTrace();
	  } catch (Exception e2) {}

	  notifyRunning(false, false);
	  stop();
	  close();
	  transmitThread = null;
	  restoreCursor();
	  transmitting = false;
	  unlock();
	  return;

	}
	setdecimate(scale);

	if (startWithDialog) {
	  showvideosourcedialog();
	}

	if (restartWithDialog) {
	  showvideosourcedialog();
	  restartWithDialog = false;
	}

	if (OS.isMacintosh()) {
	}
	{
	  try {
		// A VideoFormatException asks the user; choosing option 0 opens the format dialog before
		// the start is undone. Any other exception counts as a busy device.
		start();
	  } catch (VideoFormatException vfe) {
		int selected = JOptionPane.showOptionDialog(null, unsupportedFormatMessage, unsupportedFormatHeader,
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, DialogOptions.OPTIONS, DialogOptions.OPTIONS[0]);
		if (selected == 0) {
		  showvideoformatdialog();
		}
		notifyRunning(false, false);
		stop();
		close();

		transmitThread = null;
		restoreCursor();
		transmitting = false;

		unlock();

		return;
	  } catch (Exception ioe) {
		log("video device busy error");
		notifyRunning(false, false);
		stop();
		close();

		transmitThread = null;
		restoreCursor();
		transmitting = false;
		unlock();

		if (startWithDialog) {
		  startWithDialog = false;
		  return;
		} else {
		  // When the statistics are not in the failed state, the device is acquired through
		  // DeviceManager and wrapped in a Connection that has this object as its handler, instead
		  // of showing the busy error.
		  if (getStatistics().isFailed()) {
			ErrorMessage.showErrorMessage(null, busyHeader, busyMessage, "");
			return;
		  } else {
			sourceHandle = DeviceManager.getInstance().acquire(session, getCurrentDeviceName());
			if (sourceHandle != null) {
			  videoSource = new Connection(this, null, sourceHandle.socket);
			}
			return;
		  }
		}
	  }
	}
	if (isLinuxPlatform()) {
	  getStatistics().startPolling();
	}

	// A dialog-only start ends here; the device was opened just so the source dialog could be
	// shown.
	if (startWithDialog) {
	  startWithDialog = false;

	  stop();
	  close();

	  notifyRunning(false, false);

	  transmitThread = null;
	  restoreCursor();
	  transmitting = false;

	  unlock();

	  return;
	}

	// The stored level is 0..2 after clamping, so the default of 13 becomes 2 here. The bitrate
	// comes from the bandwidth manager divided by 1000.
	setQuality(quality);
	setBitrate(rateController.getCurrentBandwidth() / 1000);

	long diff = 0;
	long motionEstimationTime = 10;

	int encodedLength = 0;
	Buffer buf = buffers.getFree();
	Buffer current;

	int stressCounter = 0; // consecutive frames sent behind schedule
	int zeroFrames = 0;

	int byteCount = 0;
	keyFrameCount = 0;
	// With the default scale of 2, these are 352 and 288.
	int frameWidth = 704 / scale;
	int frameHeight = 576 / scale;

	RtpPacket transmitPacket;

	FrameHeader frameHeader = null;
	// Only codecType 5 writes a FrameHeader at offset 12 of each buffer and switches the session
	// to payload type 96.
	boolean useHeader = (codecType == 5);
	if (useHeader) {
	  frameHeader = new FrameHeader();

	  frameHeader.setType(0);
	  frameHeader.setWidth(frameWidth);
	  frameHeader.setHeight(frameHeight);

	  session.setPayloadType(96);

	  
	}

	// Setup is finished: the cursor is restored, the start is broadcast, and unlocking lets
	// waitUnlocked callers continue.
	restoreCursor();
	notifyRunning(true, true);

	unlock();

	log("entering mainloop");
	long nextDeliveryTime = System.currentTimeMillis();
	// Ends when setTransmitting(false) clears transmitThread, or through the break on too many
	// empty grabs.
	while (transmitThread != null) {
	  long startTime = System.currentTimeMillis();

	  if (Clock.now() - lastStatsTime > 10000) {
		setBitrate(rateController.getCurrentBandwidth() / 1000);
		
		int bitsPerSecond =(int) (getBitrate() / 1000);

		getStatistics().setKbps(bitsPerSecond);
		lastStatsTime = Clock.now();
	  }

	  // A negative count is a device error, zero means no frame was ready, and a positive count
	  // means buf holds a chain of filled buffers.
	  byteCount = grab(buf);

	  if (byteCount < 0) {
		ErrorMessage.showErrorMessage(null, transmittingFailureHeader, transmittingFailureMessage, "");
		// The lock is held during teardown so that setTransmitting calls are refused. Every buffer
		// in the chain is returned to the pool.
		lock();

		stop();
		close();

		// Clean up ...
		current = buf;
		while (current != null) {
		  Buffer done = current;
		  current = current.getNext();
		  done.returnToPool();
		}

		notifyRunning(false, true);
		transmitThread = null;
		transmitting = false;
		unlock();
		

		return;
	  }
	  
	  
	  motionEstimationTime = System.currentTimeMillis() - startTime;
	  long timeToNextFrame = (long) frameRate.getFrameInterval() - motionEstimationTime;

	  if (timeToNextFrame < 0) {
		timeToNextFrame = 0;
	  }

	  if (byteCount > 0) {
		zeroFrames = 0;
		current = buf;
		buffers.getUsed();

		try {
		  while (current != null) {
			// Each buffer in the chain becomes one packet with its RTP header at offset 12. Every
			// packet takes the timestamp and sample time of the first buffer, buf, so the whole
			// chain shares one frame time.
			transmitPacket = new RtpPacket(current.getBuffer(), 12);
			transmitPacket.setBuffer(current);
			transmitPacket.setValid(true);
			
			try{
				transmitPacket.setLength(current.getLength());
			}catch(Exception ee){
				System.out.println("\n"+ current.getLength() + " " + current.getBuffer().length);
			}

			if (useHeader) {
			  frameHeader.write(current.getBuffer(), 12);
			}
			transmitPacket.setMarker(true);
			transmitPacket.setTimestamp(buf.getTimeStamp());

			transmitPacket.setSampleTime(buf.getSampleTime());
			
			// Mark packets that carry a key frame
			if ((current.getBuffer()[1] & 0x80) != 0) {
			  transmitPacket.setKeyFrame(true);
			  keyFrameCount++;
			} else {
			  transmitPacket.setKeyFrame(false);
			}

			// The next buffer is read before the packet is queued, and the packet carries its
			// buffer with it.
			current = current.getNext();
			packetSender.enqueue(transmitPacket);
		  }
		} catch (Exception e) {
		  log("something went wrong in the main grabb loop");
		  e.printStackTrace();
		}

		bytesSent += byteCount;

		// A fresh chain is taken for the next grab; run no longer refers to the chain just sent.
		buf = buffers.getFree();

		double interval = ((double) frameRate.getFrameInterval());
		if(!adaptiveRate)
		{
			// Without adaptive rate, the wait is the larger of the frame interval and the time the
			// bandwidth manager needs to send byteCount bytes.
			double sendDuration = rateController.getSendDuration(byteCount);
			interval = (sendDuration < interval ? interval : sendDuration);
		}
		nextDeliveryTime += interval;
		long now = System.currentTimeMillis();
		diff = nextDeliveryTime - now;

		// nextDeliveryTime advances by one interval per frame. With a 40 ms interval and 50 ms
		// spent, diff is -10: the thread does not sleep, and stressCounter goes to 1. When diff
		// falls below -200, or stressCounter passes 10 after eleven late frames in a row, the
		// schedule restarts from now.
		if (diff >= -200 && stressCounter <= 10) {
		  if (diff < 0) {
			diff = 0;
			stressCounter++;
		  } else {
			stressCounter = 0;
		  }
		} else { // Too far behind schedule: restart it from now
		  diff = 0;
		  nextDeliveryTime = now;
		  stressCounter = 0;
		}
	  } else {
		// Each empty grab in a row adds 10 ms of back-off, so the fifth one sleeps 50 ms. Past 50,
		// a restart is requested, except on Macintosh, where the count starts over.
		if (++zeroFrames > 20) {
		  log("zeroframes: " + zeroFrames);
		}

		if (zeroFrames > zeroFrameLimit) {
		  if (!OS.isMacintosh()) {

			System.err.println("To many zero frames in the video grabber" + ", restarting!\n");
			restartPending = true;
			break;
		  } else {
			System.err.println("Failed to get frames from the video" + " capture device!");
			zeroFrames = 0;
		  }
		}
		diff = (10 * zeroFrames);
	  }

	  try {
		// Only waits longer than 10 ms are slept. An interrupt from setFrameRate or a stop ends
		// the sleep early and is ignored.
		if (diff > 10) {
		  Thread.sleep(diff);
		}
	  } catch (Exception e) {
	  }
	}

	// Normal teardown follows the same steps as the error path. A pending restart then calls
	// setTransmitting(true); this works because locked and transmitting are already false.
	lock();
	stop();
	close();

	current = buf;
	while (current != null) {
	  Buffer done = current;
	  current = current.getNext();
	  done.returnToPool();
	}

	notifyRunning(false, true);
	transmitThread = null;
	transmitting = false;
	unlock();

	restoreCursor();
	if (restartPending) {
	  log("pendingnative flag true... calling transmit");
	  restartPending = false;
	  setTransmitting(true);
	}
	log("run end");
  }

  /**
   * Marks the DeviceManager streaming path as running or stopped without a transmit thread, and
   * broadcasts the change.
   */
  public void setStreaming(boolean state) {
	  running= state;
	  notifyRunning(state, true);
	  restoreCursor(); 
	  transmitting = state;
	  getStatistics().setStreamingState(state);
  }
  
  public double getKeyFrameAverage() {
	return keyFrameAverage.update(keyFrameCount);
  }

  /**
   * Each call feeds the total bits sent so far into the average, so calling it also moves the
   * average.
   */
  public double getBitrate() {
	return bitrateAverage.update(bytesSent * 8);
  }

  /**
   * In low frame rate mode, requests above 15 are capped to 15. An unchanged rate does nothing;
   * otherwise the limiter and the native device both change.
   */
  public void setFrameRate(int frameRate) {
	int i = frameRate;
	if (lowFrameRate && frameRate > lowFps) {
	  i = lowFps;
	}

	if (i == this.frameRate.getRate()) {
	  return;
	}

	this.frameRate.setRate(i);
	setframerate(i);

	// Wake the transmit thread so the new rate takes effect.
	if (transmitThread != null) {
	  transmitThread.interrupt();
	}
  }

  /**
   * In adaptive mode, a bitrate below 200 sets the frame rate to bitrate / 10, at least 1, so 85
   * gives 8 fps and 5 gives 1. From 200 upward the frame rate returns to 25, which setFrameRate
   * caps to 15 in low mode.
   */
  public void setBitrate(int bitrate) {
	if (adaptiveRate) {
	  if (bitrate < 200) {
		int frameRate = bitrate / 10;
		if (frameRate < 1) {
		  frameRate = 1;
		}
		setFrameRate(frameRate);
		setbitrate(bitrate);
	  } else {
		setbitrate(bitrate);
		setFrameRate(defaultFps);
	  }
	} else {
	  setbitrate(bitrate);
	}
  }

  public int getSessionId() {
	return session.getId();
  }
  
  /**
   * Points the sender at the new session and reapplies the current codec. That restarts
   * transmission if it is on and sets the payload type on the new session.
   */
  public void setSession(RtpSession newSess) {
	session = newSess;
	if (packetSender != null) {
	  packetSender.setTarget(newSess);
	}
	setCodec(codecType, codec); 
  }

  public RtpSession getSession() {
	return session;
  }

  public int getMaxQuality() {
	int maxQuality;
 	if (codec == 4) {
	  maxQuality = 3;
	} else {
	  maxQuality = 27;
	} 
 	return maxQuality;
  }
  
  /**
   * Clamps the level to 0..2 and scales it to getMaxQuality: val = (level+1)/3 * max. For a max of
   * 27, levels 0, 1 and 2 give 9, 18 and 27. codecTypeOne then sends |val-30|+1, that is 22, 13
   * and 4, and codecTypeTwo sends floor(val*3.15), that is 28, 56 and 85.
   */
  public void setQuality(int quality) {
	int maxQuality = 2;
	quality = Math.min(maxQuality, Math.max(0, quality));

	int val = (int) ((quality + 1) / (float) (maxQuality + 1) * getMaxQuality());
	switch (codecType) {
	  case (codecTypeOne):
		setquality(Math.abs(val - 30) + 1);
		break;
	  case (codecTypeTwo):
		setquality((int) Math.floor(val * 3.15));
		break;
	  case 6:
		setquality(val - 1);
		break;
	  default:

		setquality(val);                               
	} 

	this.quality = quality;
  }

  /**
   * The statistics display is updated only if statistics already exist.
   */
  public void applyQuality(int quality, boolean updateUi) {
	setQuality(quality);
	if (updateUi && statistics != null) {
	  getStatistics().setQualityLevel(quality);
	}
  }

  public int getQuality() {
	return quality;
  }

  /**
   * The native maximum frame rate, capped at 25.
   */
  public int getMaxFps() {
	if (getmaxfps() > defaultFps) { 
	  return defaultFps;
	}
	return getmaxfps();
  }
  
  public int getRateValue() {
	return rateController.getCurrentBandwidth();
  } 

  public int getFrameRateValue() {
	return frameRate.getRate();
  }


  public DeviceHandlerNative.GrabberInfo getGrabberInfo(int deviceIndex) {
	return super.getGrabberInfo(deviceIndex);
  }

  /**
   * On Windows, the dialog is shown and restartPending is set. A running stream is stopped, and
   * run restarts it with the dialog shown again; otherwise a dialog-only start runs. On Macintosh,
   * the stream is stopped and waited for, the dialog is shown, settings are saved, and the stream
   * is restarted. Other systems do nothing.
   */
  public void showSourceDialog() {
	if (OS.isWindows()) {
	  showvideosourcedialog();
	  restartPending = true;
	  if (transmitting) {
		restartWithDialog = true;
		setTransmitting(false);
	  } else {
		startWithDialog = true;
		setTransmitting(true);
	  }
	} else if (OS.isMacintosh()) {
	  boolean restartAfter = transmitting;
	  if (restartAfter) {
		setTransmitting(false);
		waitUnlocked();
	  }
	  showvideosourcedialog();
	  saveSettings();
	  if (restartAfter) {
		setTransmitting(true);
	  }
	}
  }

  /**
   * An 80x60 JPEG at quality 30.
   */
  public byte[] grabThumbnail() {
	return grabJpeg(80, 60, 30);
  }

  public byte[] grabJpeg(int width, int height, int quality) {
	return grabjpeg(width, height, quality);
  }

  /**
   * A new scale takes effect only on the next open. Stopping a running stream makes run restart
   * with the new size; otherwise restartPending just stays set.
   */
  public void setScale(int scale) {
	if (scale == this.scale) {
	  return;
	}

	this.scale = scale;

	restartPending = true;
	if (transmitting) {
	  setTransmitting(false);
	}
  }

  /**
   * Tries in order: the open device's ports, then the chosen device's ports, then on Linux the
   * cache, or a remote query followed by a further wait of up to 500 ms. If all of these fail,
   * three fixed names are returned.
   */
  public String[] getInputPortNames() {
	if (!isPortSupported()) {
	  System.err.println("Error: " + getClass().getName() + ":" + "getInputPortNames() is " + "not supported under Windows!");
	  return null;
	}

	int count = getnumberinputports();

	if (count < 1) {
	  int i = 0;
	  if (deviceIndex > -1) {
		i = deviceIndex;
	  }
	  count = getnumberinputportsfordevice(i);

	  if (count > 0) {
		String[] returnString = new String[count];
		if (getinputportnamesfordevice(i, returnString) > -1) {
		  return returnString;
		}
	  } else if (OS.isLinux()) {
		Object deviceInfo = deviceInfoCache.get(new Integer(i));
		if (deviceInfo != null) {
		  DeviceInfo ii = (DeviceInfo) deviceInfo;
		  return ii.inputPortNames;
		} 

		getDeviceName(i, false);

		synchronized (infoLock) {
		  try {
			infoLock.wait(500);
		  } catch (InterruptedException itex) {
		  }
		}
		deviceInfo = deviceInfoCache.get(new Integer(i));
		if (deviceInfo != null) {
		  DeviceInfo ii = (DeviceInfo) deviceInfo;
		  return ii.inputPortNames;
		}
	  }
	} else if (count > 0) {
	  String[] returnString = new String[count];

	  if (getinputportnames(returnString) > -1) {
		return returnString;
	  }
	}
	String[] returnString = new String[3];

	if (OS.isSolaris()) {
	  returnString[0] = "S-Video";
	  returnString[1] = "Composite 1";
	  returnString[2] = "Composite 2";
	} else {
	  returnString[0] = "Port 0";
	  returnString[1] = "Port 1";
	  returnString[2] = "Port 2";
	}
	return returnString;
  }

  public int getInputPort() {
	if (!isPortSupported()) {
	  System.err.println("Error: " + getClass().getName() + ":" + "getInputPort() is " + "not supported under Windows!");
	  return -1;
	}

	// A negative native answer falls back to the stored port, or to 1 if none was stored.
	int retval = getinputport();

	if (retval < 0) {
	  if (inputPort > 0) {
		retval = inputPort;
	  } else {
		retval = 1;
	  }
	}

	return retval;
  }
  
  public void setInputPort(int inputPort) {
	if (!isPortSupported()) {
	  System.err.println("Error: " + getClass().getName() + ":" + "setInputPort() is " + "not supported under Windows!");
	  return;
	}

	this.inputPort = inputPort;

	setinputport(inputPort);
  }

  public void setInvert(boolean invert) {
	this.invert = (invert ? 1 : 0);
	setinvert(this.invert);
  }

  public boolean isInverted() {
	return (getinvert() == 0 ? false : true);
  }

  public int getNumberInputPorts() {
	if (!isPortSupported()) {
	  System.err.println("Error: " + getClass().getName() + ":" + "getNumberInputPorts() is " + "not supported under Windows!");
	  return -1;
	}

	return getnumberinputports();
  }

  /**
   * Waits for at most one unlock and does not loop, so it returns as soon as any unlock happens.
   */
  public void waitUnlocked() {
	synchronized (lock) {
	  if (!locked) {
		return;
	  }
	  try {
		lock.wait();
	  } catch (Exception e) {
		e.printStackTrace();
	  }
	}
  }

  /**
   * An out-of-range index with devices present falls back to 0, saves that choice and shows a
   * message. With no devices, the index stays unchanged. A running stream is restarted on the new
   * device.
   */
  public void setDeviceIndex(int index) {
	if (index == deviceIndex) {
	  return;
	}
	int noDev = getNrOfDevices();

	if (noDev > 0 && index >= 0 && index < noDev) {
	  deviceIndex = index;
	} else if (noDev > 0) {
	  deviceIndex = 0;
	  preferences.setUserSetting("prineto.video.video_device_index", Integer.toString(0));
	  String deviceName = getDeviceNameAt(0);
	  String message = Messages.format(invalidDeviceMessage, deviceName);
	  ErrorMessage.showErrorMessage(null, invalidDeviceHeader, message, "");
	}

	if (transmitting) {
	  setTransmitting(false);
	  waitUnlocked();
	  setTransmitting(true);
	}
	updateDeviceName();
  }

  /**
   * Stops and waits if transmitting, sets the payload type for the codec when it is known, stores
   * both values and restarts. Codec 4 alone enables adaptive rate.
   */
  public void setCodec(int codecType, int codec) {
	boolean runState = transmitting;

	if (runState) {
	  setTransmitting(false);
	  waitUnlocked();
	}

	if (session != null) {
	  int payloadType = getCodecPayloadType(codec);
	  if (payloadType != 0) {
		session.setPayloadType(payloadType);
		if (packetSender != null) {
		  packetSender.setFrameWidth(704 / scale);
		}
	  }
	}

	this.codecType = codecType;
	this.codec = codec;
	adaptiveRate = (codec == 4);
	if (runState) {
	  setTransmitting(true);
	}
  }

  public int getCodecPayloadType(int localCodec) {
	int payloadType = 0;

	// Codecs 1, 2 and 4 map to payload types 31, 26 and 36; any other codec gives 0, and setCodec
	// then leaves the session's payload type as it is.
	switch (localCodec) {
	  case 1:
		payloadType = 31;
		break;
	  case 2:
		payloadType = 26;
		break;
	  case 4:
		payloadType = 36;
		break;
	  default:
		log("DeviceHandler.getCodecPayloadType, Unknown codec type: " + localCodec);
	}
	return payloadType;
  }
 
  // Caps the frame rate at 15 fps while the low frame rate mode is on.
  public void setLowFrameRate(boolean state) {
	// Besides capping the rate, it restarts a running stream so that the device reopens at that
	// rate.
	if (state != this.lowFrameRate) {
	  this.lowFrameRate = state;
	  setFrameRate((state ? lowFps : defaultFps));
	  if (transmitting) {
		setTransmitting(false);
		waitUnlocked();
		setTransmitting(true);
	  }
	}
  }

  // Note: The label MUST be a least 6336 bytes long.
  public void setLabel(byte[] label) {
	// The length is checked before the native call, and the label is stored statically so that run
	// reapplies it after each open.
	if (label.length < 6336) {
	  throw new IllegalArgumentException("Label to short. Should be at least 6336 bytes long.");
	}
	setlabel(label);
	VideoDeviceHandler.label = label;
  }

  public static boolean isPortSupported() {
	return OS.isSolaris() || OS.isLinux();
  }

  public static boolean supportsColorStandard() {
	return OS.isLinux() || OS.isSolaris();
  }

  public static boolean isLinuxPlatform() {
	return (OS.isLinux());
  }

  public void setHue(int hue) {
	if (isLinuxPlatform()) {
	  sethue(hue);
	}
  }

  public void setBrightness(int brightness) {
	if (isLinuxPlatform()) {
	  setbrightness(brightness);
	}
  }

  public void setContrast(int contrast) {
	if (isLinuxPlatform()) {
	  setcontrast(contrast);
	}
  }

  public void setSaturation(int saturation) {
	if (isLinuxPlatform()) {
	  setsaturation(saturation);
	}
  }
  
  public void setColorStandard(int colorStandard) {
	// The value is stored only where it is supported; run reapplies it after open when it is above
	// 0.
	if (supportsColorStandard()) {
	  setcolorstandard(colorStandard);
	  this.colorStandard = colorStandard;
	}
  }

  /**
   * Forwards an encoded ControlPacket directly on the session, not through packetSender. All
   * packets from the first one after a key frame up to and including the next key frame share one
   * sample time, because frameStartTime is set once and cleared only by a key frame.
   */
  public Object handleEvent(Object data, Object data0) {
	ControlPacket video = (ControlPacket) data;
	RtpPacket p = new RtpPacket(video.payload.getData(), 12);
	p.setValid(true);
	
	try{
		p.setLength(video.payload.getLength());
	}catch(Exception ee){
		ee.printStackTrace();
	}
	
	p.setMarker(true);
	p.setTimestamp((long) video.timestamp);

	if (frameStartTime == 0) {
	  frameStartTime = System.currentTimeMillis();
	} 

	p.setSampleTime(frameStartTime); 
	p.setKeyFrame(video.keyFrame);
	
	if (video.keyFrame) {
	  frameStartTime = 0;
	  keyFrameCount++ ;
	}

	// Update statistics
	if (Clock.now() - lastStatsTime > 10000) {
	  int bitRate = rateController.getCurrentBandwidth() / 1000;
	  DeviceManager.getInstance().updateStats(bitRate);

	  int bitsPerSecond = (int) (getBitrate() / 1000);
	  getStatistics().setKbps(bitsPerSecond);

	  lastStatsTime = Clock.now();
	}

	// Integer.MIN_VALUE and the packet's flags are passed unchanged to sendPacket.
	session.sendPacket(p, video.flags, Integer.MIN_VALUE);
	bytesSent += video.payload.getLength();
	return null;
  }

  /**
   * Manual check: it opens device 0 as cif with codec 1 and no session, prints the port count,
   * names and current port, then switches to port 2.
   */
  public static void main(String[] args) {
	try {

	  VideoDeviceHandler v = new VideoDeviceHandler(null);
	  v.open(0, "cif", 1, 0, false);
	  System.out.println(v.getNumberInputPorts());
	  String[] names = v.getInputPortNames();
	  for (int i = 0; i < names.length; i++) {
		System.out.println(names[i]);
	  }
	  System.out.println(v.getInputPort());
	  v.setInputPort(2);
	  System.out.println(v.getInputPort());
	} catch (Exception e) {
	  e.printStackTrace();
	}
  }

  /**
   * Static access to the module, used by the GetDeviceInfo handler to send its reply.
   */
  public static ControlBus getModule(VideoDeviceHandler vdh) {
	return vdh.module;
  }
}
