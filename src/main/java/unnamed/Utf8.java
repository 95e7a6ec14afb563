package unnamed;

/**
 * Utility class to handle encoding and decoding of UTF-8
 *
 */
public class Utf8 {
    private static final boolean DEBUG = false;

    /**
     * Returns the number of octets this string clocks in at once UTF-8 encoded
     * @param s the string to "length"
     * @return the number of UTF-8 octets needed to represent the string
     */
    public static final int utf8Length ( final String s ) {
        int count = 0;
        char c;

        for ( int i = 0; i < s.length(); i++ ) {
            c = s.charAt(i);

            if ((int) c < 0x80) {
                count += 1; // U+0000 - U+007F
            } else {
                if ((int) c < 0x800) {
                    count += 2; // U+0080 - U+07FF
                } else {
                    if ((int) c < 0x10000) {
                        count += 3; // U+0800 - U+FFFF
                    } else {
                        if ((int) c < 0x200000) {
                            count += 4; // U+10000 - U+1FFFFF
                        } else {
                            if ((int) c < 0x4000000) {
                                count += 5; // U+200000 - U+3FFFFFF
                            } else {
                                count += 6;
                            }
                        }
                    }
                }
            }
        }

        return count;
    }

    /**
     * Returns the number of leading characters in String <b>s</b> whose
     * aggregate UTF-8 encoded size does not exceed <b>bytesize</b>
     * @param s The string to be measured
     * @param bytesize the maximum aggregate UTF-8 encoded size
     * @return the number of leading characters in String <b>s</b> that
     * fit within <b>bytesize</b> octets when UTF-8 encoded
     */
    public static final int utf8CharsWithin ( final String s, final int bytesize ) {

        int count = 0;
        char c;
        int aggregateBytes = 0;

        for ( int i = 0; i < s.length(); i++ ) {
            c = s.charAt(i);

            if ((int) c < 0x80) {
                aggregateBytes += 1; // U+0000 - U+007F
            } else {
                if ((int) c < 0x800) {
                    aggregateBytes += 2; // U+0080 - U+07FF
                } else {
                    if ((int) c < 0x10000) {
                        aggregateBytes += 3; // U+0800 - U+FFFF
                    } else {
                        if ((int) c < 0x200000) {
                            aggregateBytes += 4; // U+10000 - U+1FFFFF
                        } else {
                            if ((int) c < 0x4000000) {
                                aggregateBytes += 5; // U+200000 - U+3FFFFFF
                            } else {
                                aggregateBytes += 6;
                            }
                        }
                    }
                }
            }
            if ( aggregateBytes > bytesize )
                break;
            count++;
        }

        return count;

    }

    /**
     * Returns the contents of String <b>s</b>, UTF-8 - encoded
     * @param s The string to be encoded
     * @return <b>s</b>, UTF-8 encoded.
     */
    public static final byte[] encodeUtf8(final String s) {
        byte[] bytes = new byte[utf8Length(s)];
        int index = 0;
        char c;

        for ( int i = 0 ; i < s.length() ; i++ ) {
            c = s.charAt(i);

            if ( (int) c < 0x80 ) {
                bytes[index] = (byte) ( c & 0x7f);
                ++index;
            } else if ( (int) c < 0x800 ) {
                bytes[index] = (byte) ( 0xC0 | (( (int) c >> 6 ) & 0x1F)); // U+0080 - U+07FF
                ++index;
                bytes[index] = (byte)  ( 0x80 | ( (int) c & 0x3F));

                ++index;
            } else if ( (int) c < 0x10000 ) {
                bytes[index] = (byte) ( 0xE0 | (( (int) c >> 12 ) & 0x0F)); //U+0800 - U+FFFF

                ++index;
                bytes[index] = (byte)  ( 0x80 | (( (int) c >> 6) & 0x3F ));
                ++index;
                bytes[index] = (byte)  ( 0x80 | ( (int) c & 0x3F ));

                ++index;
            }
            else
            if ( (int) c < 0x200000 ) {
                bytes[index] = (byte) ( 0xF0 | (( (int) c >> 18 ) & 0x7)); //U+10000 - U+1FFFFF
                ++index;
                bytes[index] = (byte)  ( 0x80 | (( (int) c >> 12 ) & 0x3F));
                ++index;
                bytes[index] = (byte)  ( 0x80 | (((int) c >> 6 ) & 0x3F ));
                ++index;
                bytes[index] = (byte)  ( 0x80 | ( (int) c & 0x3F ));
                ++index;
            } else
                if ( (int) c < 0x4000000 ) {
                bytes[index] = (byte) ( 0xF8 | (( (int) c >> 24 ) & 0x3)); //U+200000 - U+3FFFFFF
                ++index;
                bytes[index] = (byte)  ( 0x80 | (( (int) c >> 18 ) & 0x3F));
                ++index;
                bytes[index] = (byte)  ( 0x80 | (((int) c >> 12 ) & 0x3F ));
                ++index;
                bytes[index] = (byte)  ( 0x80 | ( ((int) c >> 6 ) & 0x3F ));
                ++index;
                bytes[index] = (byte)  ( 0x80 | ( (int) c & 0x3F ));
                ++index;
            } else {
                bytes[index] = (byte) ( 0xFC | (( (int) c >> 30 ) & 0x1));
                ++index;
                bytes[index] = (byte)  ( 0x80 | (( (int) c >> 24 ) & 0x3F));
                ++index;
                bytes[index] = (byte)  ( 0x80 | (((int) c >> 18 ) & 0x3F ));
                ++index;
                bytes[index] = (byte)  ( 0x80 | ( ((int) c >> 12 ) & 0x3F ));
                ++index;
                bytes[index] = (byte)  ( 0x80 | ( ((int) c >> 6 ) & 0x3F));
                ++index;
                bytes[index] = (byte)  ( 0x80 | ( (int) c & 0x3F ));
                ++index;
            }
        }

        return bytes;
    }

    /**
     * Returns the whole byte array bb as a String, interpreted as UTF-8
     * @param bb the byte buffer being decoded
     * @return the decoded String
     * @throws UTFDataFormatException if the bytes do not decode
     * with <i>UTF-8</i> data sizing rules.
     */
    public static final String decodeUtf8(final byte[] bb) throws java.io.UTFDataFormatException {

        return decodeUtf8Range( bb, 0, bb.length );

    }

     /**
      * Returns a subsequence of byte array bb as a String,
      * interpreted as UTF-8
      * @param bb the byte buffer being scanned
      * @param fromIndex the first byte to decode
      * @param toIndex the number of bytes to decode
      * @return returns a String built from a subsequence of bytes in <b>bb</b>, using
      * <b>toIndex</b> bytes, starting at <b>fromIndex</b>, where each sequence of bytes
      * in <b>bb</b> is interpreted as UTF-8 character bytes and decoded appropriately
      * @throws UTFDataFormatException if something in the range
      * does not decode with <i>UTF-8</i> data sizing rules.
      */
    public static final String decodeUtf8Range(final byte[] bb, final int fromIndex, final int toIndex) throws java.io.UTFDataFormatException {

        final StringBuffer result = new StringBuffer( toIndex );
        int multiByte = 0;
        int utf32char = 0;
        int minValue = 0;

        for ( int i = fromIndex
                ; i < ( fromIndex + toIndex)
                        ; i++ ) {
            int octet = bb[i] & 0xff;

            // Parse this out to UTF
            if ( multiByte > 0 ) {
                if ( ( octet & 0xC0) == 0x80 ) { // Top 2 bits of a UTF-8 continuation byte == 0x80
                    utf32char = (utf32char << 6) | (octet & 0x3F);
                    multiByte--;
                    if ( multiByte == 0 ) {
                        if ( utf32char < minValue ) {
                            // Non-UTF-8 sequences are invalid
                            throw new java.io.UTFDataFormatException("Invalid UTF-8 character: " + utf32char + " < " + minValue);
                        }
                        if ( utf32char <= 0x10FFFF )
                            result.appendCodePoint( utf32char );
                        else
                            result.append((char) ( utf32char ));
                        utf32char = 0;
                    }
                } else {
                    throw new java.io.UTFDataFormatException("Invalid UTF-8 value for multibyte: " + octet );
                }

            } else {
                if ( octet < 0x80 ) {  // Simplest case. One byte Utf-8 is the same as Utf-16
                    result.append((char) bb[i]);
                    minValue = 0;
                } else {  // Possibly a multi byte Utf-8 char

                    if ( octet < 0xC0 ) {
                        throw new java.io.UTFDataFormatException("Invalid UTF-8 value: " + octet); // Octets in the range 0x80 to 0xBF are *not* UTF-8 characters and are reserved for sequencing
                    }

                    if ( octet < 0xE0 ) { // One extension char coming up
                        multiByte = 1;

                        utf32char = octet & 0x1F;
                        minValue = 0x80;

                    } else if ( octet < 0xF0 ) { // Two extensions
                        multiByte = 2;

                        utf32char = octet & 0x0F;
                        minValue = 0x800;

                    } else if ( octet < 0xF8 ) // Three extensions
                    {
                        multiByte = 3;

                        utf32char = octet & 0x7;
                        minValue = 0x10000;

                    } else if ( octet < 0xFC ) // Four extensions
                    {
                        multiByte = 4;

                        utf32char = octet & 0x3;
                        minValue = 0x200000;

                    } else if ( octet < 0xFE ) // Five extensions
                    {
                        multiByte = 5;

                        utf32char = octet & 0x1;
                        minValue = 0x4000000;

                    } else { // Illegal value found
                        throw new java.io.UTFDataFormatException("Invalid UTF-8 value: " + octet);
                    }
                }   // MultiByte
            }   // PossiblyByte
        } /* MultiByte */
        if ( multiByte > 0 )  { // We are expecting extension data

            throw new java.io.UTFDataFormatException("Invalid UTF-8 value: Not enough data for multibyte character.");
        }

        return result.toString();
    }

  public static void main(String[] args) {

    final String cp1252 = "A\u2262\u0391.";
    final String langK = "\uD55C\uAD6D\uC5B4";
    final String langJ = "\u65E5\u672C\u8A9E";

    byte[] ba = Utf8.encodeUtf8("r\u00c5\u2030ksm\u00c5\u02c6rg\u00c5\u00c2s");
    // print a hexdump of the encoded bytes
    for (int i = 0; i < ba.length; i++)
    {
      System.out.print("  " + Integer.toHexString(ba[i] & 0xff).toUpperCase());
    }
      
    System.out.println();
    try {
      System.out.println(Utf8.decodeUtf8( ba ));
    }
    catch (Exception e) {
      System.err.println("Error building String! <" + e + ">");
    }
  }
}
