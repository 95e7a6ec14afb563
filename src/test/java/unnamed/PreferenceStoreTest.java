package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Settings stored by the preference store, in a temporary home. */
public class PreferenceStoreTest {

	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();

	@BeforeClass
	public static void useTemporaryHome() {
		System.setProperty("user.home", home.getRoot().getPath());
	}

	/** A stored setting reads back, from the store and from the file in the user directory. */
	@Test
	public void storedSettingIsReadBackAndSaved() throws Exception {
		String userDir = NetUtil3.getUserDirectory();
		assertTrue("user directory " + userDir + " is not in the temporary home",
				userDir.startsWith(home.getRoot().getPath()));

		PreferenceStore prefs = PreferenceStore.getInstance();
		prefs.storeSetting("prineto.sip.server", "sip.example.org");
		assertEquals("sip.example.org", prefs.getSetting("prineto.sip.server"));

		Properties saved = new Properties();
		FileInputStream in = new FileInputStream(new File(userDir, "prineto.properties"));
		saved.load(in);
		in.close();
		assertEquals("sip.example.org", saved.getProperty("prineto.sip.server"));
	}
}
