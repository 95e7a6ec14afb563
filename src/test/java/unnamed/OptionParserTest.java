package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The command line's options, read with the specification CommandLine uses. */
public class OptionParserTest {

	/** A bad option is reported, and the options and file after it are still read. */
	@Test
	public void badOptionIsReportedAndParsingGoesOn() throws Exception {
		String[] args = { "-x", "-h", "portal.example.org", "-V", "session.sdp" };
		OptionParser options = new OptionParser(args, "AC:c:h:j:u:Vw:");
		try {
			options.nextOption();
			fail("-x is not an option");
		} catch (OptionException e) {
			assertTrue(e.getMessage().indexOf("-x") != -1);
		}
		assertEquals('h', options.nextOption());
		assertEquals("portal.example.org", options.getOptionValue());
		assertEquals('V', options.nextOption());
		assertEquals('\0', options.nextOption());
		assertEquals(4, options.getRemainingIndex());
	}
}
