/*
 * Holds one RTCP reception report block; blocks chain through nextReport, and toString appends
 * each later block's text directly, with no separator.
 */
package unnamed;

public class ReceiverReport {
  public int ssrc;

  public int fractionLost;

  public int cumulativeLost;

  public int extendedSeqNum;

  public int jitter;

  public int lastSr;

  public int delaySinceLastSr;

  public ReceiverReport nextReport = null;

  public String toString() {
    String s = "SSRC="
      + ssrc
      + " fractionlost="
      + fractionLost
      + " cumpacketlost="
      + cumulativeLost
      + " extseqnum="
      + extendedSeqNum
      + " ijitter="
      + jitter
      + " LSR="
      + lastSr
      + " DLSR="
      + delaySinceLastSr;
    if (nextReport != null) {
      s += nextReport.toString();
    }
    return s;
  }
}
