package unnamed;

public class VcrUtil {

  /** Debugging **/
  private static final boolean DEBUG = false;

  /** CVS/RCS revision id */
  public String revisionId = "$Id: VCRUtil.java,v 1.8 2005/11/01 09:52:37 dev Exp $";

  /** Is this a web protocol */
  public static boolean isWebProtocol(String protocol) {
    // Exact, case-sensitive matches. A null protocol gives false.
    return "wbreliable".equals(protocol) || "mstarcontrol".equals(protocol) ||
        "web".equals(protocol);
  }

  /**
   * Build VCR command logger
   * 
   * @param requestId request identification 
   * @param play playback settings 
   */
  public static Log buildRequest(int requestId, PlaybackSettings play) {
    Log vcrCmd = new Log(requestId, true);
    String session = NetUtil3.getLocalHostName();
    // embed session identification as CID to request
    String cid = "mvcr_" + play.id;
    vcrCmd.setSdes(1, cid + "@" + session);
    // "play" or "rec", chosen by vcrId.play.
    vcrCmd.setSdes(2, "VCR " + (play.vcrId.play ? "play" : "rec"));
    vcrCmd.setSdes(5, play.description);
    vcrCmd.setSdes(6, "mvcr1.2");
    return vcrCmd;
  }


  private static void discard(Object o) {

  }

}
