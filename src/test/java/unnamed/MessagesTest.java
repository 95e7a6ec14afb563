package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class MessagesTest {

	private static final Pattern GETTER = Pattern.compile("(\\w+)\\s*=\\s*Messages\\.(get\\w+)\\(\\)");
	private static final Pattern READ = Pattern.compile("(\\w+)(\\(\\))?\\.getString\\(\"([^\"]*)\"");

	private static ResourceBundle bundle(String getter) throws Exception {
		Method m = Messages.class.getMethod(getter);
		return (ResourceBundle) m.invoke(null);
	}

	/** Every key that a source reads with a literal is in the bundle it reads it from. */
	@Test
	public void everyKeyTheSourcesReadIsInItsBundle() throws Exception {
		List<String> missing = new ArrayList<String>();
		int keys = 0;
		List<File> files = new ArrayList<File>();
		collect(new File("src/main/java"), files);
		assertFalse(files.isEmpty());
		for (File f : files) {
			String src = new String(Files.readAllBytes(f.toPath()), "UTF-8");
			Matcher r = READ.matcher(src);
			while (r.find()) {
				String getter = r.group(2) != null ? r.group(1) : lastGetter(src, r.group(1), r.start());
				if ("UIManager".equals(r.group(1)))
					continue;
				assertNotNull(f.getName() + " reads " + r.group(3) + " from an unknown bundle", getter);
				keys++;
				try {
					bundle(getter).getString(r.group(3));
				} catch (MissingResourceException e) {
					missing.add(f.getName() + ": " + getter + " " + r.group(3));
				}
			}
		}
		assertTrue(keys > 200);
		assertEquals("missing keys", new ArrayList<String>(), missing);
	}

	/** The getter last assigned to the variable before the read. */
	private static String lastGetter(String src, String var, int before) {
		String getter = null;
		Matcher g = GETTER.matcher(src.substring(0, before));
		while (g.find())
			if (g.group(1).equals(var))
				getter = g.group(2);
		return getter;
	}

	private static void collect(File dir, List<File> out) {
		File[] list = dir.listFiles();
		if (list == null)
			return;
		for (File f : list) {
			if (f.isDirectory())
				collect(f, out);
			else if (f.getName().endsWith(".java"))
				out.add(f);
		}
	}

	/** The classes that hold texts read them when they load. */
	@Test
	public void textClassesLoad() throws Exception {
		String[] names = { "AppConstants", "Messages2", "CommonMessages", "DialogOptions", "ButtonLabels",
				"Constants", "DefaultNames", "SessionDefaults", "IDStrings" };
		for (String n : names)
			Class.forName("unnamed." + n, true, getClass().getClassLoader());
		assertEquals(2, CommonMessages.yesNoOptions.length);
		assertTrue(Messages2.backMnemonic != 0);
	}

	@Test
	public void formatsPatternsWithTheirArguments() {
		Vector args = new Vector();
		args.add(new Integer(3));
		args.add("now");
		assertEquals("3 at now", Messages.format("{0} at {1}", args));
		assertEquals("a-b", Messages.format("{0}-{1}", new String[] { "a", "b" }));
	}
}
