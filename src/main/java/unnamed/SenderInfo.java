/*
 * Holds the sender-info fields read from or written to an RTCP sender report, with a one-line
 * toString for debugging.
 */
package unnamed;

public class SenderInfo {
  public int ssrc;

  public long ntpTimestamp;

  public int rtpTimestamp;

  public int packetCount;

  public int octetCount;

  public String toString() {
    return "SSRC="
      + ssrc
      + " ntptimestamp="
      + ntpTimestamp
      + " rtptimestamp="
      + rtpTimestamp
      + " packetcount="
      + packetCount
      + " octetcount="
      + octetCount;
  }
}
