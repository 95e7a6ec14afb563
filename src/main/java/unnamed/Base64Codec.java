/*
 * Converts bytes to Base64 text and back, with a command-line front end. encode reads its input
 * three bytes at a time, packs them into an int and emits four alphabet characters through
 * encodeChar, padding a short final group with '='. decode reverses this: it gathers four
 * meaningful characters through decodeChar, which drops whitespace and '=', and unpacks them into
 * up to three bytes. main parses options, takes input from a file, the remaining arguments or
 * stdin, runs one conversion and writes the raw result to a file or stdout.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Encodes and decodes to and from Base64 notation.
 */

public class Base64Codec
{

	/** Line length at which encoded output is broken, if requested. */
	
	private static final int MAX_LINE_LENGTH = 72;
	
	/* ********  P R I V A T E   F I E L D S  ******** */

	// Start indices of the character ranges in the Base64 alphabet.
	private static final int UPPER_INDEX_BASE = 0;
	/**
	 * Each base is the previous one plus the size of its range, giving 26 for lowercase, 52 for
	 * digits, 62 for plus and 63 for slash.
	 */
	private static final int LOWER_INDEX_BASE = UPPER_INDEX_BASE + 26;
	private static final int DIGIT_INDEX_BASE = LOWER_INDEX_BASE + 26;
	private static final int PLUS_INDEX 	  = DIGIT_INDEX_BASE + 10;
	private static final int SLASH_INDEX 	  = PLUS_INDEX + 1;

	/**
	 * Character bounds kept as ints so encodeChar can add offsets to them and decodeChar can
	 * range-test against them.
	 */
	private static final int UPPER_A 		  = 'A';
	private static final int UPPER_Z 		  = 'Z';

	private static final int LOWER_A 	  	  = 'a';
	private static final int LOWER_Z      	  = 'z';

	private static final int ZERO_CHAR 	  	  = '0';
	private static final int NINE_CHAR    	  = '9';

	private static final int PLUS_CHAR 	  	  = '+';
	private static final int SLASH_CHAR  	  = '/';

	/**
	 * Encodes an array of bytes in the BASE64 encoding scheme.
	 * 
	 * @param buffer The bytes to convert.
	 * @param lineBreaks Break lines at 72 characters
	 * 
	 * @return The BASE64 encoded data as bytes.
	 */
	
	public static final byte[] encode(byte[] buffer, boolean lineBreaks){
		ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int buflen;
		int b;
		int i;
		int line = 0;
		
		while (bais.available() > 0){
			i = 0;
			buflen = 0;
			// Reads at most three bytes; i ends as the number actually read, and the switch below
			// picks the output form from it.
			while(i < 3){
				b = bais.read();
				if (b == -1) break;
				// The first byte lands in bits 23..16, the second in 15..8, the third in 7..0; for
				// example "Man" (0x4D, 0x61, 0x6E) gives 0x4D616E.
				buflen += (b & 0xff) << (2 - i) * 8;
				++i;
			}
			
			switch(i){
				case 0: {
					break;
				}
				case 1: {
					if (lineBreaks && line >= MAX_LINE_LENGTH) {
						baos.write('\n');
					}
					// One byte is left in the low 8 bits; its top six bits form the first
					// character and its low two bits, shifted up by four, the second, so 0x4D
					// becomes "TQ==".
					buflen >>= 16;
					baos.write(encodeChar((buflen >> 2) & 0x3f));
					baos.write(encodeChar((buflen << 4) & 0x3f));
					baos.write('=');
					baos.write('=');
					break;
				}
				case 2: {
					if (lineBreaks && line >= MAX_LINE_LENGTH) {
						baos.write('\n');
					}
					// Sixteen bits remain; shifts of 10 and 4 take two full sextets, and the shift
					// left by 2 pads the last four bits with zeros, so "Ma" becomes "TWE=".
					buflen >>= 8;
					baos.write(encodeChar((buflen >> 10) & 0x3f));
					baos.write(encodeChar((buflen >> 4) & 0x3f));
					baos.write(encodeChar((buflen << 2) & 0x3f));
                    baos.write('=');
					break;
				}
				case 3: {
					// A newline goes out before a group once 72 characters (18 full groups) have
					// been written on the current line, and the counter restarts here.
					if (lineBreaks && line >= MAX_LINE_LENGTH) {
						baos.write('\n');
						line = 0;
					}
					// Splits the 24 bits into four sextets from the top; 0x4D616E gives 19, 22, 5
					// and 46, written as "TWFu".
					baos.write(encodeChar((buflen >> 18) & 0x3f));
					baos.write(encodeChar((buflen >> 12) & 0x3f));
					baos.write(encodeChar((buflen >> 6) & 0x3f));
					baos.write(encodeChar(buflen & 0x3f));
					line += 4;
					break;
				}
			}
		}
		
		return(baos.toByteArray());
	}
	
	/**
	 * Maps a sextet to its alphabet character by offsetting from the start of its range, for
	 * example 30 gives 'a' + 4 = 'e'; callers mask with 0x3f, so values reach here in 0..63.
	 */
	private static final byte encodeChar(int chunk){
		byte ret = 0;
		if(chunk < 26){ // uppercase letter
			ret = (byte)(UPPER_A + (chunk - UPPER_INDEX_BASE));
		}
		else if(chunk < 52){ // lowercase letter
			ret = (byte)(LOWER_A + (chunk - LOWER_INDEX_BASE));
		}
		else if(chunk < 62){ // digit value
			ret = (byte)(ZERO_CHAR + (chunk - DIGIT_INDEX_BASE));
		}
		else if(chunk == 62){ // +
			ret = (byte)PLUS_CHAR;
		}
		else if(chunk == 63){ // /
			ret = (byte)SLASH_CHAR;
		}
		else{ // out of range
			ret = (byte)-1;
		}

		return ret;
	}

	/**
	 * Decodes BASE64 encoded data. Whitespace and padding
	 * characters are skipped.
	 *
	 * @param buffer byte[] to decode
	 * @return decoded data
	 * @throws IllegalArgumentException on a character outside the Base64 alphabet.
	 */

	public static final byte[] decode(byte[] buffer) {
		ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int buflen;
		int b;
		int i;
		
		while(bais.available() > 0){
			i = 0;
			buflen = 0;
			// A -1 from decodeChar (whitespace or '=') continues without advancing i, so padding
			// and line breaks never count toward the four sextets; any other character outside the
			// alphabet throws out of decode.
			while(i < 4){
				b = bais.read();
				if (b == -1) break;
				b = decodeChar(b);
				if(b == -1) continue;
				// The first sextet goes to bits 23..18, then 17..12, 11..6 and 5..0.
				buflen += b << (3 - i) * 6;
				++i;
			}

			// i counts the sextets collected; a single one carries only six bits, too few for a
			// byte, so nothing is written.
			switch(i){
				case 0: {
					break;
				}
				case 1: {
					break;
				}
				case 2: {
					// The two sextets are recovered from bits 23..12; the first shifted left 2
					// plus the top two bits of the second make one byte, so "TQ==" gives 19*4 + 1
					// = 77 (0x4D).
					byte b1 = encodeChar((buflen >> 18) & 0x3f);
					byte b2 = encodeChar((buflen >> 12) & 0x3f);
					baos.write(((decodeChar(b1) << 2) + (decodeChar(b2) >> 4)) & 0xff);
					break;
				}
				case 3: {
					byte b1 = encodeChar((buflen >> 18) & 0x3f);
					byte b2 = encodeChar((buflen >> 12) & 0x3f);
					byte b3 = encodeChar((buflen >> 6) & 0x3f);
					// Eighteen bits become sixteen: for "TWE=", 19<<10 + 22<<4 + 4>>2 = 19809 =
					// 0x4D61, written high byte first.
					buflen = (decodeChar(b1) << 10) + (decodeChar(b2) << 4) + (decodeChar(b3) >> 2);
					baos.write((buflen >> 8) & 0xff);
					baos.write(buflen & 0xff);
					break;
				}
				case 4: {
					baos.write((buflen >> 16) & 0xff);
					baos.write((buflen >> 8) & 0xff);
					baos.write(buflen & 0xff);
					break;
				}
			}
		}
		
		return baos.toByteArray();
	}
	
	/**
	 * Returns the sextet index for an alphabet character, for example '3' gives 52 + 3 = 55, and
	 * -1 for whitespace or '=' so the caller can skip it.
	 */
	private final static int decodeChar(int chunk){
		int ret = 0;
		if(chunk == PLUS_CHAR){ // Plus sign
			ret = PLUS_INDEX;
		}
		else if(chunk == SLASH_CHAR){ // Slash
			ret = SLASH_INDEX;
		}
		else if(chunk >= ZERO_CHAR && chunk <= NINE_CHAR){ // Digit?
			ret = DIGIT_INDEX_BASE + (chunk - ZERO_CHAR);
		}
		else if(chunk >= UPPER_A && chunk <= UPPER_Z){ 	 // Uppercase?
			ret = UPPER_INDEX_BASE + (chunk - UPPER_A);
		}
		else if(chunk >= LOWER_A && chunk <= LOWER_Z){ 	 // Lowercase?
			ret = LOWER_INDEX_BASE + (chunk - LOWER_A);
		}
		else if(Character.isWhitespace((char)chunk)){
			ret = -1;
		}
		else if('=' == chunk){
			ret = -1;
		}
		else{
			throw new IllegalArgumentException("Invalid Base64 character: " + (char)chunk);
		}
		
		return ret;
	}
	
	private final static void printUsage(){
		System.out.println("Usage: Base64 [options] [args | < infile]");
		System.out.println("where options are");
		System.out.println(" -d             Decode input");
		System.out.println(" -e             Encode input (default)");
		System.out.println(" -h             Print this usage text");
		System.out.println(" -l             Break lines at 72 when encoding");
		System.out.println();
		System.out.println(" -in filename   Use file content as input");
		System.out.println(" -out filename  Send output to file instead of stdout");
		System.out.println();
		System.out.println(" If not input file is specified, extra arguments");
		System.out.println(" are concatenated and used as input.");
		System.out.println(" If no extra arguments are found, stdin is used");
		System.out.println(" as input.");
	}
	
	public static void main(String[] args)
	{
		// 1 selects encoding, 0 decoding; encoding is the default.
		int mode = 1;
		boolean lineBreaks = false;
		String in = null;
		String out = null;
		String extra = null;
		
		for(int i=0; i<args.length; i++){
			if(args[i].equals("-in")){
				i++;
				if(i >= args.length){
					System.err.println("Input file argument expected");
					printUsage();
					System.exit(1);
				}
				in = args[i];
			}
			else if(args[i].equals("-out")){
				i++;
				if(i >= args.length){
					System.err.println("Output file argument expected");
					printUsage();
					System.exit(1);
				}
				out = args[i];
			}
			else if(args[i].startsWith("-")){
				// Option letters may be combined, as in "-dl"; a later d or e overrides an earlier
				// one, and h exits at once.
				for(int j=1; j<args[i].length(); j++){
					if(args[i].charAt(j) == 'd'){ // Decode
						mode = 0;
					}
					else if(args[i].charAt(j) == 'e'){
						mode = 1;
					}
					else if(args[i].charAt(j) == 'h'){
						printUsage();
						System.exit(0);
					}
					else if(args[i].charAt(j) == 'l'){
						lineBreaks = true;
					}
					else{
						System.err.println("Illegal option: " + args[i].charAt(j));
						printUsage();
						System.exit(1);
					}
				}
			}
			else {
				// Plain words are joined with single spaces to form the input, but only while no
				// -in has been seen; a word after -in ends the program with status 1.
				if(in == null){
					if(extra == null){
						extra = args[i];
					}
					else{
						extra += ' ' + args[i];
					}
				}
				else{
					System.err.println("Illegal option: " + args[i]);
					printUsage();
					System.exit(1);
				}
			}
		}
		
		byte[] input = null;
		
		// Input source priority is the -in file, then the joined words, then stdin.
		if(in != null){ // Read input from file
			try{
				FileInputStream fis = new FileInputStream(in);
				// The buffer is sized from available() and filled by one read call.
				input = new byte[fis.available()];
				fis.read(input);
				fis.close();
			}
			catch(Exception e){
				System.err.println("Error reading input file <" + e + ">");
				System.exit(1);
			}
		}
		else if(extra != null){
			// getBytes uses the platform default charset.
			input = extra.getBytes();
		}
		else{
			input = new byte[0];
			try{
				int b = 0;
				byte[] buffer = new byte[256];
				// Reads stdin in chunks of up to 256 bytes until end of stream, each time copying
				// the collected bytes and the new chunk into a fresh array.
				b = System.in.read(buffer);
				while(b != - 1){
					if(input == null){
						input = new byte[b];
						System.arraycopy(buffer, 0, input, 0, b);
					}
					else{
						byte[] temp = new byte[input.length + b];
						System.arraycopy(input, 0, temp, 0, input.length);
						System.arraycopy(buffer, 0, temp, input.length, b);
						input = temp;
					}
					b = System.in.read(buffer);
				}
			}
			catch(Exception e){
				// A read failure is only reported; whatever was collected is still converted.
				System.err.println("Error reading from stdin <" + e + ">");
			}
		}
		
		byte[] convert = null;
		
		if(mode != 0){ // Do encoding
			convert = encode(input, lineBreaks);
		}
		else{ // Do decoding
			convert = decode(input);
		}
		
		if(out != null){ // Write output to file
			try{
				FileOutputStream fos = new FileOutputStream(out);
				fos.write(convert);
				fos.flush();
			}
			catch(Exception e){
				// Write failures are printed to stderr and main then returns normally.
				System.err.println("Error writing to output file <" + e + ">");
			}
		}
		else{
			try{
				System.out.write(convert);
				System.out.flush();
			}
			catch(Exception e){
				System.err.println("Error writing to stdout <" + e + ">");
			}
		}
	}

}
