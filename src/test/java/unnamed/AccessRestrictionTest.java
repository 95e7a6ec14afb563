package unnamed;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Directory permissions as stored in access.cfg and read back. */
public class AccessRestrictionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** With owner-only read, the owner may read and another user may not. */
	@Test
	public void ownerOnlyReadAllowsOwnerAndRefusesOthers() throws Exception {
		File dir = tmp.newFolder("recordings");
		String me = UserIdentity.current().name;

		assertTrue(AccessRestriction.store(dir, 0700, me, "staff"));
		assertTrue(AccessRestriction.load(dir).canRead(null));

		assertTrue(AccessRestriction.store(dir, 0700, "someoneelse", "staff"));
		assertFalse(AccessRestriction.load(dir).canRead(null));
	}
}
