/*
 * Serializes and parses chains of RTCP packets. Each object holds one packet's header plus the
 * body section for its packetType, and nextPacket links the following packet of a compound packet.
 * write lays out the header and that body in a caller-supplied array, back-fills the 16-bit
 * length, then recurses into nextPacket and returns the bytes written. parse reads the same
 * layout, builds the linked body objects and recurses while bytes remain before rtcplen. reset
 * clears every field, and describe and toString render the chain for debugging.
 */
package unnamed;

public class RtcpPacket {
  // constants for packet types
  public static final int RTCP_SR = 200;
  public static final int RTCP_RR = 201;
  public static final int RTCP_SDES = 202;
  public static final int RTCP_BYE = 203;
  public static final int RTCP_APP = 204;
  public static final int RTCP_RTPFB = 205;
  // RTCP header fields
  public byte version;

  /**
   * Only the P bit is set or read from this; write adds no padding count octet.
   */
  public boolean padding;
  /**
   * Also carries the chunk count for SDES, the SSRC count for BYE, the item count for RTPFB and
   * the subtype for APP; write clamps it to 0..31.
   */
  public byte count; // number of payload subfields in sender or receiver report
  public int packetType;
  /**
   * write computes the header value itself and never updates this field; only parse sets it.
   */
  public int length; // length field of the header, in 32-bit words minus one
  public int ssrc; // synchronisation source identifier
  public int reserved;
  /**
   * Printed by toString for SR and RR when non-zero.
   */
  public int specificLength;
  public SenderInfo senderInfo; // RTCP_SR
  /**
   * Linked through ReceiverReport.nextReport; write emits the first count entries.
   */
  public ReceiverReport receiverReports; // RTCP_SR or RTCP_RR

  public SdesChunk sdesChunks; // RTCP_SDES
  public ByePacket byePacket; // RTCP_BYE
  public ControlCommand srmItems; // RTCP_RTPFB
  public RtcpAppPacket appPacket; // RTCP_APP
  /**
   * write, parse and toString all recurse through this link.
   */
  public RtcpPacket nextPacket;

  public RtcpPacket() {
    reset();
  }

  /**
   * Restores version 2, zero header fields and null body lists, which also detaches any chained
   * packet; parse relies on the null list heads.
   */
  public void reset() {
    version = 2;
    padding = false;
    count = 0;
    packetType = 0;
    length = 0;
    ssrc = 0;

    reserved = 0;
    specificLength = 0;

    senderInfo = null; // RTCP_SR
    receiverReports = null; // RTCP_SR or RTCP_RR

    sdesChunks = null; // SDES
    byePacket = null; // BYE
    srmItems = null; // RTCP_RTPFB

    appPacket = null; // RTCP_APP

    nextPacket = null; // pointer to next RTCP packet
  }

  /**
   * Writes this packet, then each chained packet right after it, and returns the total byte count.
   * The buffer must be large enough, and each body list must hold at least count entries because
   * the loops follow next links count times.
   */
  public int write(byte[] buffer, int position) {
    int thispos = position;
    ReceiverReport nextreport;

    byte firstbyte;
    int nextindex;
    SdesChunk nextchunk = null;

    // Write RTCP header
    // (VPRC)
    firstbyte = (byte) ((version << 6) & 0xc0); // 8 bit V (2 bits)
    if (padding) {
      firstbyte |= 0x20; // 1 bit P
    }
    // The clamped value is stored back into count, so 40 becomes 31 both on the wire and in the
    // field.
    count = count > 31 ? 31 : count < 0 ? 0 : count;
    firstbyte |= count; // 5 bit RC

    buffer[thispos++] = firstbyte;

    // Only the low 8 bits of packetType reach the wire.
    buffer[thispos++] = (byte) packetType;
    // skip the two length bytes for later
    thispos += 2;

    // Write the header that's common to Sender and Receiver Reports
    if (packetType == RTCP_SR) {
      // The SR body starts with the sender SSRC, then the 8-byte NTP timestamp and the 4-byte RTP
      // timestamp, packet count and octet count. That is 24 bytes, and senderInfo must be
      // non-null.
      DataUtil.writeInt(ssrc, buffer, thispos);
      thispos += 4;
      // SenderInfo
      DataUtil.writeLong(senderInfo.ntpTimestamp, buffer, thispos);
      thispos += 8;
      DataUtil.writeInt(senderInfo.rtpTimestamp, buffer, thispos);
      thispos += 4;
      DataUtil.writeInt(senderInfo.packetCount, buffer, thispos);
      thispos += 4;
      DataUtil.writeInt(senderInfo.octetCount, buffer, thispos);
      thispos += 4;
    }
    if (packetType == RTCP_RR) {
      DataUtil.writeInt(ssrc, buffer, thispos);
      thispos += 4;
    }
    switch (packetType) {
      case RTCP_SR:
      // fall thru
      case RTCP_RR:
        
        // Each report block takes 24 bytes: SSRC, fraction lost (1), cumulative lost (3), extended
        // sequence number, jitter, LSR and DLSR.
        nextreport = receiverReports;

        for (nextindex = 0; nextindex < count; nextindex++) {
          DataUtil.writeInt(nextreport.ssrc, buffer, thispos);
          thispos += 4;
          buffer[thispos] = (byte) nextreport.fractionLost;
          thispos++;

          // Only the low 24 bits of cumulativeLost are written, big-endian, so -2 becomes FF FF
          // FE.
          buffer[thispos] = (byte) (nextreport.cumulativeLost >> 16);
          buffer[thispos + 1] = (byte) (nextreport.cumulativeLost >> 8);
          buffer[thispos + 2] = (byte) nextreport.cumulativeLost;
          thispos += 3;
          DataUtil.writeInt(nextreport.extendedSeqNum, buffer, thispos);
          thispos += 4;
          DataUtil.writeInt(nextreport.jitter, buffer, thispos);
          thispos += 4;
          DataUtil.writeInt(nextreport.lastSr, buffer, thispos);
          thispos += 4;
          DataUtil.writeInt(nextreport.delaySinceLastSr, buffer, thispos);
          thispos += 4;

          nextreport = nextreport.nextReport;
        }
        break;
      case RTCP_SDES:
        // Each chunk is an SSRC, its items, one zero octet, then zero bytes up to the next 4-byte
        // boundary.
        nextchunk = sdesChunks;

        String data;

        for (nextindex = 0; nextindex < count; nextindex++) {
          DataUtil.writeInt(nextchunk.ssrc, buffer, thispos);
          thispos += 4;

          SdesItem item = nextchunk.attribute;
          while (item != null) {
            // A PRIV item is written only when both prefix and data are non-empty; otherwise it is
            // dropped.
            if (item.type == 8) {
              // write PRIV SDES item
              if ( (item.prefixName != null && item.prefixName.length() > 0)
                  && (item.data != null && item.data.length() > 0)) {
                data = item.prefixName;
                // The prefix is cut on a character boundary to at most 254 UTF-8 bytes, leaving
                // room for the prefix-length octet within the one-octet item length.
                if (Utf8.utf8Length(data) > 0xfe) {
                  data = data.substring(0, Utf8.utf8CharsWithin(data, 0xfe));
                }
                byte[] prefixName = Utf8.encodeUtf8(data);
                // Data gets what is left of 254. For example, a 3-byte prefix leaves 251 bytes, so
                // item.length is at most 1 + 3 + 251 = 255.
                int maxlen = 0xfe - prefixName.length;
                if (maxlen < 0) {
                  maxlen = 0;
                }

                data = item.data;
                if (Utf8.utf8Length(data) > maxlen) {
                  data = data.substring(0, Utf8.utf8CharsWithin(data, maxlen));
                }
                byte[] dataBytes = Utf8.encodeUtf8(data);

                // Both lengths are stored back into the caller's SdesItem.
                item.prefixLength = prefixName.length;
                item.length = 1 + item.prefixLength + dataBytes.length;

                buffer[thispos++] = (byte) item.type; // 0
                buffer[thispos++] = (byte) item.length; // 1
                buffer[thispos++] = (byte) item.prefixLength; //2
                System.arraycopy(prefixName, 0, buffer, thispos,
                                 item.prefixLength); // 3
                thispos += item.prefixLength;
                System.arraycopy(dataBytes, 0, buffer, thispos, dataBytes.length);
                thispos += dataBytes.length;
              }
            }
            else if (item.data != null && item.data.length() > 0) {
              data = item.data;
              if (Utf8.utf8Length(data) > 0xff) {
                data = data.substring(0, Utf8.utf8CharsWithin(data, 0xff));
              }
              byte[] bytes = Utf8.encodeUtf8(data);
              item.length = bytes.length;
              buffer[thispos++] = (byte) item.type; // 0
              buffer[thispos++] = (byte) item.length; // 1
              System.arraycopy(bytes, 0, buffer, thispos, item.length);
              thispos += item.length;
            }
            item = item.next;
          }
          // terminate list with 8 bit null
          buffer[thispos++] = 0;
          // pad appropriately. thispos is 32 bit aligned!
          while (thispos % 4 != 0) {
            // Alignment uses the absolute buffer index, so chunks fall on 32-bit words relative to
            // the packet only when position is a multiple of 4.
            buffer[thispos++] = 0;
          }

          nextchunk = nextchunk.next;
        }
        break;
      case RTCP_BYE:
        for (nextindex = 0; nextindex < count; nextindex++) {
          // Takes count SSRCs from byePacket.ssrcs, which must hold that many entries.
          DataUtil.writeInt(byePacket.ssrcs[nextindex], buffer, thispos);
          thispos += 4;
        }
        // The optional reason is one length octet plus up to 255 UTF-8 bytes, and dataLength is
        // updated to the encoded size. For example, "bye" is written as 03 and three bytes, and
        // the final alignment step skips the rest of the word.
        if (byePacket != null && byePacket.data != null && byePacket.data.length() > 0) {
          data = byePacket.data;
          if (Utf8.utf8Length(data) > 0xff) {
            data = data.substring(0, Utf8.utf8CharsWithin(data, 0xff));
          }
          byte[] dataBytes = Utf8.encodeUtf8(data);

          byePacket.dataLength = dataBytes.length;
          buffer[thispos++] = (byte) byePacket.dataLength;
          System.arraycopy(dataBytes, 0, buffer, thispos, byePacket.dataLength);
          thispos += byePacket.dataLength;
        }
        break;
      case RTCP_APP:

        // The APP body is the SSRC, a 4-byte name, then appPacket.length payload bytes; the
        // subtype travels in the count bits, so count must be set to it.
        DataUtil.writeInt(appPacket.ssrc, buffer, thispos);
        thispos += 4;

        // getBytes uses the platform default charset while len counts chars; names of four or more
        // chars give their first 4 bytes, and shorter ones get len bytes then spaces (32) up to 4.
        byte[] tmp = appPacket.name.getBytes();
        int len = appPacket.name.length();
        if (len >= 4) {
          System.arraycopy(tmp, 0, buffer, thispos, 4);
        }
        else {
          System.arraycopy(tmp, 0, buffer, thispos, len);
          while (len < 4) {
            buffer[thispos + len] = 32;
            len++;
          }
        }
        thispos += 4;

        // A failed copy is only printed; thispos still advances by appPacket.length, so the header
        // length counts those bytes.
        try {
          System.arraycopy(appPacket.payload, 0, buffer, thispos, appPacket.length);
        }
        catch (Exception ex) {
          System.out.println("RTPPacket error: "
              + appPacket.payload.length + " " + buffer.length + " " + thispos
              + " " + appPacket.length);
        }

        thispos += appPacket.length;

        break;

      case RTCP_RTPFB:
        ControlCommand nextitem;
        nextitem = srmItems;

        for (nextindex = 0; nextindex < count; nextindex++) {
          // Each item is 8 bytes: SSRC, command octet, 16-bit seq, and one filler byte that is
          // skipped, not written.
          DataUtil.writeInt(nextitem.ssrc, buffer, thispos);
          thispos += 4;

          buffer[thispos++] = (byte) nextitem.command;
          DataUtil.writeShort(nextitem.seq, buffer, thispos);
          thispos += 2;
          thispos++; // filler

          nextitem = nextitem.next;
        }
        break;

      default:
    }

    // pad appropriately. thispos must be 32 bit aligned
    while (thispos % 4 != 0) {
      thispos++;
    }

    // The header length is the size in 32-bit words minus one. For example, an SR with one block
    // is 4 + 24 + 24 = 52 bytes, written as 12.
    DataUtil.writeShort((short) (((thispos - position) / 4) - 1),
                        buffer, position + 2);

    if (nextPacket != null) {
      // Chained packet sizes are summed into the return value.
      return (thispos - position) + nextPacket.write(buffer, thispos);
    }
    else {
      return (thispos - position);
    }
  }

  /**
   * Parses the packet at position and, recursively, each later one starting below rtcplen, which
   * is an absolute index into buffer. Running off the buffer's end is caught silently, leaving the
   * fields read so far. Body list heads are expected to be null on entry, as after construction or
   * reset.
   */
  public void parse(byte[] buffer, int rtcplen, int position) {
    try {
      ReceiverReport next, lastone;
      int nextindex;
      int thispos = position;

      // Read header

      version = (byte) ( (buffer[thispos] >>> 6) & 0x03);
      padding = ( (buffer[thispos] >>> 5) & 0x01) == 1;

      count = (byte) (buffer[thispos] & 0x1f);

      // Masking reads the type as 0..255 rather than as a negative byte.
      packetType = buffer[thispos + 1] & 0xff;

      // Masking each byte keeps the value unsigned, so FF FF reads as 65535.
      length = ( ( ( (buffer[thispos + 2]) << 8) & 0x0000ff00))
          | ( (buffer[thispos + 3]) & 0x000000ff);

      thispos += 4;
      // byte offset just past this packet
      int end = position + (length + 1) * 4;

      // Read the header that's common to Sender and Receiver Reports

      if (packetType == RTCP_SR || packetType == RTCP_RR) {

        ssrc = DataUtil.readInt(buffer, thispos);
        thispos += 4;
      }

      if (packetType == RTCP_SR) {

        // Read senderInfo

        senderInfo = new SenderInfo();
        // The copied SSRC is the packet's own, as sender info has no separate SSRC on the wire.
        senderInfo.ssrc = ssrc;
        senderInfo.ntpTimestamp = DataUtil.readLong(buffer, thispos);
        thispos += 8;

        senderInfo.rtpTimestamp = DataUtil.readInt(buffer, thispos);
        thispos += 4;

        senderInfo.packetCount = DataUtil.readInt(buffer, thispos);
        thispos += 4;

        senderInfo.octetCount = DataUtil.readInt(buffer, thispos);
        thispos += 4;

      } // if (packettype == RTCP_SR)

      switch (packetType) {
        case RTCP_SR:
        // fall thru
        case RTCP_RR:
          // Blocks are appended in wire order, with lastone tracking the tail.
          lastone = null;

          for (nextindex = 0; nextindex < count; nextindex++) {
            next = new ReceiverReport();

            if (receiverReports == null) {
              receiverReports = next;
            }
            else {
              lastone.nextReport = next;
            }
            lastone = next;

            next.ssrc = DataUtil.readInt(buffer, thispos);
            thispos += 4;

            next.fractionLost = buffer[thispos] & 0xff;
            thispos++;

            // Sign-extends the 24-bit loss: shifting the first byte to the top and dividing by 256
            // keeps its sign in the upper bits. For example, FF FF FE gives 0xFFFF0000 | 0xFF00 |
            // 0xFE = -2, and 00 00 05 gives 5.
            next.cumulativeLost = ( ( (buffer[thispos] << 24) / 0x100)
                                   & (0xffffff00)) |
                (buffer[thispos + 1] & 0xff) << 8 | (buffer[thispos + 2] & 0xff);
            thispos += 3;

            next.extendedSeqNum = DataUtil.readInt(buffer, thispos);
            thispos += 4;

            next.jitter = DataUtil.readInt(buffer, thispos);
            thispos += 4;

            next.lastSr = DataUtil.readInt(buffer, thispos);
            thispos += 4;

            next.delaySinceLastSr = DataUtil.readInt(buffer, thispos);
            thispos += 4;
          }
          // Two bytes after the blocks are read and discarded when the packet extends past them;
          // any other extra bytes are skipped by the jump to end below.
          if (thispos < end) {
            DataUtil.readShort(buffer, thispos);
            thispos += 2;
          }
          break;
        case RTCP_SDES:
          SdesChunk nextchunk = null;
          // Chunks are linked in wire order through SdesChunk.next, with nextchunk as the tail.
          for (nextindex = 0; nextindex < count; nextindex++) {
            if (sdesChunks == null) {
              sdesChunks = new SdesChunk();
              nextchunk = sdesChunks;
            }
            else {
              nextchunk.next = new SdesChunk();
              nextchunk = nextchunk.next;
            }
            nextchunk.ssrc = DataUtil.readInt(buffer, thispos);
            thispos += 4;

            SdesItem lastone2 = null, next2;

            // Items run until a zero type octet; the buffer's end also stops the loop, but the
            // packet's end does not.
            while (thispos < buffer.length && buffer[thispos] != 0) {

              if (lastone2 == null) {
                lastone2 = new SdesItem();
                nextchunk.attribute = lastone2;
              }
              else {
                lastone2.next = new SdesItem();
                lastone2 = lastone2.next;
              }

              next2 = lastone2;

              // Read the item
              next2.type = buffer[thispos++] & 0xff;
              next2.length = buffer[thispos++] & 0xff;
              // An item length running past the buffer is clamped to the bytes left.
              if (next2.length > buffer.length - thispos) {
                next2.length = buffer.length - thispos;
              }

              // A zero-length item consumes only its type and length octets.
              if (next2.length > 0) {
                if (next2.type == 8) {
                  // For PRIV, the length covers the prefix-length octet, the prefix and the value,
                  // so the value takes length - 1 - prefixLength bytes.
                  next2.prefixLength = (buffer[thispos++] & 0xff);

                  try {
                    next2.prefixName = Utf8.decodeUtf8Range(buffer, thispos,
                        next2.prefixLength);
                  }
                  catch (java.io.UTFDataFormatException e) {
                    // Bytes that are not valid UTF-8 are decoded with the platform default charset
                    // instead.
                    next2.prefixName = new String(buffer, thispos, next2.prefixLength);
                  }
                  try {
                    next2.data = Utf8.decodeUtf8Range(buffer,
                        thispos + next2.prefixLength, next2.length - 1 - next2.prefixLength);
                  }
                  catch (java.io.UTFDataFormatException e) {
                    next2.data = new String(buffer, thispos + next2.prefixLength,
                                            next2.length - 1 - next2.prefixLength);
                  }
                  // the prefix length octet, already passed, is counted in next2.length
                  thispos--;
                }
                else {
                  try {
                    next2.data = Utf8.decodeUtf8Range(buffer, thispos, next2.length);
                  }
                  catch (java.io.UTFDataFormatException e) {
                    next2.data = new String(buffer, thispos, next2.length);
                  }
                }
                // For PRIV, the earlier step back cancels the prefix-length octet already read.
                // For example, with length 10 and a 3-byte prefix, the value is 6 bytes and
                // thispos ends 10 bytes past the length octet.
                thispos += next2.length;
              }
            }
            // skip last null character
            thispos++;

            // all chunks have to be 32 bit aligned
            while (thispos % 4 != 0) {
              // The absolute-index alignment matches write.
              thispos++;
            }

          }
          break;
        case RTCP_BYE:
          byePacket = new ByePacket();
          byePacket.ssrcs = new int[count];
          for (nextindex = 0; nextindex < count; nextindex++) {
            byePacket.ssrcs[nextindex] = DataUtil.readInt(buffer, thispos);
            thispos += 4;
          }
          // length counts words after the first, so with only count SSRC words it equals count,
          // and anything larger means a reason follows. For example, one SSRC plus "bye" is 12
          // bytes, length 2.
          if (count < length) {
            byePacket.dataLength = buffer[thispos++] & 0xff;
            try {
              byePacket.data = Utf8.decodeUtf8Range(buffer, thispos, byePacket.dataLength);
            }
            catch (java.io.UTFDataFormatException e) {
              byePacket.data = new String(buffer, thispos, byePacket.dataLength);
            }
            thispos += byePacket.dataLength;

            // Should also be 32 bit aligned
            while (thispos % 4 != 0) {
              thispos++;
            }

          }
          else {
            // -1 tells an absent reason apart from an empty one.
            byePacket.dataLength = -1;
            byePacket.data = null;
          }
          break;
        case RTCP_RTPFB:

          ControlCommand lastitem = null, nextitem;
          byte rc = count;

          // Each item is 8 bytes: SSRC, command at +4, 16-bit seq at +5, filler at +7, matching
          // write.
          for (nextindex = 0; nextindex < rc; nextindex++) {
            if (srmItems == null) {
              srmItems = new ControlCommand();
              nextitem = srmItems;
            }
            else {
              nextitem = new ControlCommand();
              lastitem.next = nextitem;
            }
            lastitem = nextitem;

            nextitem.ssrc = DataUtil.readInt(buffer, thispos);
            nextitem.command = buffer[thispos + 4] & 0xff;
            nextitem.seq = DataUtil.readShort(buffer, thispos + 5);

            thispos += 8;

          }
          break;
        case RTCP_APP:

          appPacket = new RtcpAppPacket();

          // The 5-bit count field carries the APP subtype.
          appPacket.subtype = count;
          appPacket.ssrc = DataUtil.readInt(buffer, thispos);
          // The APP SSRC is also copied to the packet's ssrc for describe.
          ssrc = appPacket.ssrc;
          thispos += 4;

          // The 4-byte name is decoded with the platform default charset.
          appPacket.name = new String(buffer, thispos, 4);
          thispos += 4;

          // The payload is length + 1 words less the header, SSRC and name (3 words), so length 4
          // gives 20 bytes with an 8-byte payload. It is clamped to 0 and to the bytes left in the
          // buffer.
          appPacket.length = (length - 2) * 4;
          if (appPacket.length < 0) {
            appPacket.length = 0;
          }
          if (appPacket.length > buffer.length - thispos) {
            appPacket.length = Math.max(0, buffer.length - thispos);
          }
          appPacket.payload = new byte[appPacket.length];
          System.arraycopy(buffer, thispos, appPacket.payload, 0, appPacket.length);

          thispos += appPacket.length;

          break;
        default:
      }
      // Should also be 32 bit aligned
      while (thispos % 4 != 0) {
        thispos++;
      }

      // Skips body bytes that were not consumed; it never moves back if parsing went past end.
      if (thispos < end) {
        thispos = end;
      }

      // Another packet is parsed only if this one ends before rtcplen.
      if (thispos < rtcplen) {
        // parse the next RTCP packet
        nextPacket = new RtcpPacket();
        nextPacket.parse(buffer, rtcplen, thispos);
      }
      else {
        nextPacket = null; // no more RTCP packets
      }
    }
    catch (java.lang.ArrayIndexOutOfBoundsException e) {}
    catch (java.lang.StringIndexOutOfBoundsException e) {}
  }

  /**
   * Appends header fields only; toString adds the body and chained packets.
   */
  public void describe(StringBuffer s) {
    s.append("v=").append(version).append(" P=").append(padding);
    s.append(" RC=").append(count);
    s.append(" PT=").append(packetType).append(" length=").append(length);
    s.append(" SSRC=").append(ssrc);
  }

  public String toString() {
    StringBuffer b = new StringBuffer(500);

    describe(b);
    b.append("\n");

    // Bodies print through the linked objects' toString, so report and chunk chains appear in
    // full.
    switch (packetType) {
      case RTCP_SR:
        b.append("SR: ").append(senderInfo).append("\n");
        b.append("RR: ").append(receiverReports).append("\n");
        if (specificLength != 0) {
          b.append("Specificlength=").append(specificLength).append("\n");
        }
        break;
      case RTCP_RR:
        b.append("RR: ").append(receiverReports).append("\n");
        if (specificLength != 0) {
          b.append("Specificlength=").append(specificLength).append("\n");
        }
        break;
      case RTCP_SDES:
        b.append("SDES: ").append(sdesChunks).append("\n");
        break;
      case RTCP_BYE:
        b.append("BYE: ").append(byePacket).append("\n");
        break;
      case RTCP_APP:
        b.append("APP: ").append(appPacket).append("\n");
        break;
      case RTCP_RTPFB:
        b.append("SRM: ").append(srmItems).append("\n");
        break;
      default:
    }
    if (nextPacket != null) {
      // Each chained packet adds its own section after a blank line.
      b.append("\n").append(nextPacket.toString());
    }
    return b.toString();
  }

}
