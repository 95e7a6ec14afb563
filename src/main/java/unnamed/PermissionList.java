package unnamed;

import java.io.Serializable;
import java.security.Permission;
import java.security.PermissionCollection;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class implements a ResourcePermission collection.
 */
public class PermissionList extends PermissionCollection implements Serializable {

	private Vector permissions = new Vector();

	public void add(Permission p) {
		// Only ResourcePermission entries are accepted. Any other type throws instead of being
		// stored.
		if (!(p instanceof ResourcePermission))
			throw new IllegalArgumentException("invalid permission: "+p);
		permissions.addElement(p);
	}

	// Check whether the action(s) in the requested permission are supported.
	public boolean implies(Permission p) {
		if (!(p instanceof ResourcePermission))
			return false;

		ResourcePermission requested = (ResourcePermission) p;
		int desired = requested.getActionMask();
		int combined = 0;
		int pending = desired;

		// Go through the permissions once to check for supported actions
		Enumeration e = permissions.elements();
		while (e.hasMoreElements()) {
			ResourcePermission next = (ResourcePermission) e.nextElement();
			// An entry counts only if it shares a still-pending action bit and covers the request.
			// Actions may come from several entries: for requested mask 3, entries with masks 1
			// and 2 together return true.
			if ((pending & next.getActionMask()) != 0 && next.covers(requested)) {
				combined |= next.getActionMask();
				if ((combined & desired) == desired)
					return true;
				pending = desired ^ combined;
			}
		}

		return false;
	}

	public Enumeration elements() {
		return permissions.elements();
	}
}
