package unnamed;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * VCR Identification class. This class holds the first line of the MVCR file structure.
 */
public class VcrId {

  /**
   * represents the unique id for this recording
   */
  public String id;

  /** long start */
  public long start = 0;

  /** long end */
  public long end = 0;

  /**
   * if this mvcr description was recorded for playback or just to keep a log of the transmission
   */
  public boolean play;

  /**
   * number of entries
   */
  public int count;

  /**
   * time to live
   */
  public int ttl;

  /**
   * SDP destination IP address
   */
  public String destination;

  /**
   * Synchronized vector of MediaDescription instances
   * 
   * @see MediaDescription
   */
  public Vector entries;

  /** Recording label */
  public String label;

  /**
   * is this session tunnelled from a multicast address
   */
  public boolean looping;

  /** text */
  public String text;

  /** TCP port of the control server of this recording or playback, -1 while none is chosen */
  public int controlPort = -1;

  /**
   * false: toString leaves out id and start (the alive answer puts them in front itself);
   * true: it writes the whole first line, as the parser reads it
   */
  public boolean detailed = false;

  // Standard constructor and parser methods 

  public VcrId() {
    this.looping = false;
    this.entries = new Vector();
  }

  /**
   * Expected text: a first line "id start end play count ttl destination looping", separated by
   * spaces; a second line with the label; then count lines, one MediaDescription each. Any missing
   * or malformed token is caught and logged. Fields parsed before the failure keep their values,
   * and entries then holds the media descriptions parsed so far, with count set to their number.
   */
  public VcrId(String text) {
    this.text = text;
    try {
      StringTokenizer st = new StringTokenizer(text, "\n");

      // Id and timestamp
      String firstLine = st.nextToken(); // first line

      // recording label
      this.label = st.nextToken();

      StringTokenizer fields = new StringTokenizer(firstLine, " ");

      // the id of the recording
      this.id = fields.nextToken();
      this.start = new Long(fields.nextToken()).longValue();
      this.end = new Long(fields.nextToken()).longValue();

      // Only the exact token "1" means true; any other token means false.
      if (fields.nextToken().equals("1")) {
        this.play = true;
      }
      else {
        this.play = false;
      }

      this.count = new Integer(fields.nextToken()).intValue();
      this.ttl = new Integer(fields.nextToken()).intValue();
      this.destination = fields.nextToken();

      // looping
      if (fields.nextToken().equals("1")) {
        this.looping = true;
      }
      else {
        this.looping = false;
      }

      // create vector
      this.entries = new Vector(count);

      // Parse all media descriptions, one per following line
      for (int i = 0; i < this.count; i++) {
        this.entries.addElement(new MediaDescription(st.nextToken()));
      }

    }
    catch (Exception e) {
      // VcrId not available
      System.err.println("Error parsing VCRid, " + text);
      if (this.entries == null) {
        this.entries = new Vector();
      }
      this.count = this.entries.size();
    }

  }

  /**
   * returns a String object representing the VcrId.
   * @return a  String object
   */
  public String toString() {
    // Unless detailed, the output starts with end; id and start are not written.
    String str = (this.detailed ? this.id + " " + this.start + " " : "") + this.end + " ";
    if (this.play == true) {
      str += "1";
    }
    else {
      str += "0";
    }
    str += " " + this.count + " " + this.ttl + " " + this.destination + " ";
    if (this.looping == true) {
      str += "1";
    }
    else {
      str += "0";
    }
    // vcrId contains label, so append
    str += "\n" + this.label;

    // append all media descriptions
    for (int i = 0; i < this.count; i++) {
      str += "\n" + (MediaDescription) this.entries.elementAt(i);
    }
    return str;
  }

  /** 
   * Creates new element of media description
   * @param address address 
   * @param label label 
   * @param codec codec 
   * @param port port 
   */
  public void addEntry(String address, String label, String codec, int port) {
    this.addEntry(address, label, codec, port, -1);
  }

  /**
   * Creates new element of media description
   * @param address address 
   * @param label label 
   * @param codec codec 
   * @param port port 
   * @param channel channel
   */
  /**
   * Notes a media being recorded: its type, its file and the address it is received on.
   */
  public void register(String type, String fileName, java.net.InetAddress address, int port) {
    this.addEntry(type, fileName, address.getHostAddress(), port);
  }

  /**
   * Notes a media being played back from its file: it is sent from this host as the source
   * ssrc, to the given port with the given ttl.
   */
  public void registerStream(String type, String fileName, int ssrc, int port, int ttl) {
    this.addEntry(type, fileName, NetUtil3.getLocalHostName(), port, ttl);
  }

  public void addEntry(String address, String label, String codec, int port, int channel) {
    // Adding and counting together keeps toString's loop within entries.
    this.entries.addElement(new MediaDescription(address, label, codec, port, channel));
    this.count++;
  }

}
