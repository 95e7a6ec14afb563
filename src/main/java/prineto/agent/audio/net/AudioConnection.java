package prineto.agent.audio.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.URL;
import java.util.Hashtable;

import prineto.agent.audio.AudioComponent;
import prineto.agent.audio.device.AudioDevice;

import unnamed.CipherSpec;
import unnamed.ControlPacket;
import unnamed.EventHandler;
import unnamed.MessageQueue;
import unnamed.NetControl;
import unnamed.RtpSession;

/**
 * The network side of the audio agent: one RTP session of the audio medium. What the device
 * hands it as its send transport goes out as the payload of RTP packets; what arrives from the
 * other sources is handed to the device's writeData under the sender's ssrc. Sending, receiving,
 * the sources listened to and local loopback are switched here by the audio control.
 */
public class AudioConnection implements AudioComponent, AudioDevice.SendTransport, EventHandler {

  private RtpSession session = null;
  private MessageQueue incoming = null;
  private AudioDevice device = null;

  private boolean sending = false;
  private boolean receiving = false;
  private boolean loopback = false;
  /** The ssrcs listened to only; null for all. Kept for the control, sending goes to the group. */
  private int[] destinations = null;
  /** Sources switched off (ssrc to Boolean.FALSE). */
  private final Hashtable disabled = new Hashtable();

  private long packetsSent = 0;
  private long packetsReceived = 0;

  /**
   * Joins the audio medium: port is the local port, sendPort the one sent to (0 for the local one).
   */
  public synchronized void join(String host, int port, int sendPort, int ttl, URL url,
                                CipherSpec cipher, String mediaName) throws IOException {
    leave();
    if(sendPort <= 0) sendPort = port;
    incoming = new MessageQueue();
    incoming.setCallback(this, null);
    incoming.setDirect(true);
    session = NetControl.getInstance().createSession(incoming, new MessageQueue(), host,
      port, sendPort, ttl, url, 0, 50, mediaName, false, false, true, null, cipher, null);
    session.setMuted(!sending);
    session.start();
  }

  /**
   * Leaves the medium (with an RTCP BYE).
   */
  public synchronized void leave() {
    if(session != null) session.leave(null);
    session = null;
    incoming = null;
  }

  /**
   * Sets the device that plays what is received.
   */
  public void setDevice(AudioDevice device) {
    this.device = device;
  }

  /**
   * Gets the RTP session, null when not joined.
   */
  public RtpSession getSession() {
    return session;
  }

  public long getPacketsReceived() {
    return packetsReceived;
  }

  public long getPacketsSent() {
    return packetsSent;
  }

  //
  // Switches used by the audio control
  //

  public void setDestinations(int[] destinations) {
    this.destinations = destinations;
  }

  /** Data go out only while sending; RTCP goes on either way. */
  public synchronized void setSending(boolean sending) {
    this.sending = sending;
    if(session != null) session.setMuted(!sending);
  }

  public void setReceiving(boolean receiving) {
    this.receiving = receiving;
  }

  public void setSourceEnabled(int ssrc, boolean enabled) {
    if(enabled) disabled.remove(new Integer(ssrc));
    else disabled.put(new Integer(ssrc), Boolean.FALSE);
  }

  public boolean isSourceEnabled(int ssrc) {
    return !disabled.containsKey(new Integer(ssrc));
  }

  /** With loopback on, what this program sends is played here too. */
  public void setLoopback(boolean loopback) {
    this.loopback = loopback;
  }

  //
  // AudioDevice.SendTransport
  //

  public void setThreadPriority(int priority) {
    Thread.currentThread().setPriority(priority);
  }

  public void sendData(byte[] data, int offset, int length) {
    RtpSession s = session;
    if(!sending || s == null) return;
    byte[] payload = new byte[length];
    System.arraycopy(data, offset, payload, 0, length);
    s.getMessageQueue().put(payload);
    packetsSent++;
    if(loopback) play(s.ssrc, payload, 0, length);
  }

  public void sendCtrl(byte[] data, int offset, int length) {
    RtpSession s = session;
    if(s != null) s.sendPacket(new DatagramPacket(data, offset, length), Integer.MIN_VALUE);
  }

  //
  // Receiving
  //

  /**
   * A packet the session received: RTP data of another source goes to the device.
   */
  public Object handleEvent(Object packet, Object arg) {
    RtpSession s = session;
    if(!(packet instanceof ControlPacket) || s == null) return null;
    ControlPacket rtp = (ControlPacket) packet;
    if(rtp.ssrc == s.ssrc || rtp.payload == null) return null;
    packetsReceived++;
    play(rtp.ssrc, rtp.payload.getData(), rtp.payload.getOffset(), rtp.payload.getLength());
    return null;
  }

  private void play(int ssrc, byte[] data, int offset, int length) {
    AudioDevice d = device;
    if(receiving && d != null && isSourceEnabled(ssrc)) d.writeData(ssrc, data, offset, length);
  }

  //
  // AudioComponent
  //

  public void open() {
  }

  public void close() {
    setSending(false);
    receiving = false;
    leave();
  }

  public double getVolume() {
    return 1.0;
  }

  public String getName2() {
    return "Audio Connection";
  }

  public String getValue(String indent) {
    return "Sends and receives the audio as RTP.";
  }

  public void appendInfo(StringBuffer buffer, String delim) {
    if(buffer == null) return;
    buffer.append(delim).append(getName2()).append(' ').append(getVolume()).append('\n');
    buffer.append(delim).append("  + session     : ").append(session != null ? session.getAddress() + " ssrc " + session.ssrc : "not joined").append('\n');
    buffer.append(delim).append("  + sending     : ").append(sending).append(", sent ").append(packetsSent).append('\n');
    buffer.append(delim).append("  + receiving   : ").append(receiving).append(", received ").append(packetsReceived).append('\n');
    buffer.append(delim).append("  + loopback    : ").append(loopback).append('\n');
    buffer.append(delim).append("  + destinations: ");
    if(destinations == null) buffer.append("public");
    else for(int i = 0; i < destinations.length; i++) buffer.append(i > 0 ? ", " : "").append(destinations[i]);
    buffer.append('\n');
  }
}
