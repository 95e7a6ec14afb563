/*
 * Holds a shared rendering-hint key whose isCompatibleValue accepts any value, plus a shared lock
 * object.
 */
package unnamed;

import java.awt.RenderingHints;

public class RenderingKeys {
	public static class CompatibleHintKey
			extends RenderingHints.Key {
		public CompatibleHintKey(int u) {
			super(u);
		}
		public boolean isCompatibleValue(Object v){
			return true;
		}
	}
	public static final RenderingHints.Key compatibleKey =new CompatibleHintKey(98765432);
	public static final Object lock = new Object();
}
