/*
 * Holds a BYE packet's SSRC list and reason text; toString adds length and text only when
 * dataLength is non-zero.
 */
package unnamed;

public class ByePacket {
  public int[] ssrcs;
  public int dataLength;
  public String data;

  public String toString() {
    String s = "SSRCs=";
    for (int i = 0; i < ssrcs.length; i++) {
      s += ssrcs[i] + " ";
    }
    if (dataLength != 0) {
      s += "len=" + dataLength + " data=" + data;
    }
    return s;
  }
}
