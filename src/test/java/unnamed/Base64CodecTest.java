package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the Base64 command-line tool as a user does, in its own JVM. */
public class Base64CodecTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String[] run(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add("unnamed.Base64Codec");
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).start();
		p.getOutputStream().close();
		String out = read(p.getInputStream());
		String err = read(p.getErrorStream());
		return new String[] { out, err, String.valueOf(p.waitFor()) };
	}

	private static String read(InputStream in) throws Exception {
		return new String(in.readAllBytes(), "ISO-8859-1");
	}

	@Test
	public void encodesAFileAndDecodesItBack() throws Exception {
		byte[] data = new byte[200];
		for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
		File in = tmp.newFile("in.bin");
		Files.write(in.toPath(), data);
		File enc = tmp.newFile("enc.txt");
		File dec = tmp.newFile("dec.bin");

		String[] r = run("-e", "-in", in.getPath());
		assertEquals("0", r[2]);
		assertEquals(java.util.Base64.getEncoder().encodeToString(data), r[0]);

		r = run("-el", "-in", in.getPath(), "-out", enc.getPath());
		assertEquals("0", r[2]);
		String lines = new String(Files.readAllBytes(enc.toPath()), "ISO-8859-1");
		assertTrue(lines.contains("\n"));
		assertTrue(lines.indexOf('\n') <= 76);

		run("-d", "-in", enc.getPath(), "-out", dec.getPath());
		assertArrayEquals(data, Files.readAllBytes(dec.toPath()));
	}

	@Test
	public void emptyStandardInputEncodesToNothing() throws Exception {
		String[] r = run("-e");
		assertEquals(r[1], "0", r[2]);
		assertEquals("", r[0]);
	}

	@Test
	public void missingInputFileArgumentIsAnError() throws Exception {
		String[] r = run("-e", "-in");
		assertEquals("1", r[2]);
		assertTrue(r[1].contains("Input file argument expected"));
		assertTrue(r[0].startsWith("Usage"));
	}
}
