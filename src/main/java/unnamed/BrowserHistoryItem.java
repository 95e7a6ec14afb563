/*
 * Holds a URL with its target frame and two flags; equality and hashing use only url and frame, so
 * items that differ only in flags count as the same entry in hash-based collections.
 */
package unnamed;

public class BrowserHistoryItem {
	public String frame;
	public String url;
	public boolean isDefault = false;
	public boolean isImportant = false;

	public BrowserHistoryItem(String url, String frame) {
		this.url = url;
		// A null frame is stored as "_top".
		if(frame != null)
		this.frame = frame;
		else 
		this.frame = "_top";
	}

	/**
	 * Only url and frame count; isDefault and isImportant are ignored. url must be non-null.
	 */
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof BrowserHistoryItem))
			return false;
		BrowserHistoryItem other = (BrowserHistoryItem)obj;
		if (url.equals(other.url) && frame.equals(other.frame))
			return true;
		return false;
	}

	public int hashCode() {
		// Combines the same two fields that equals compares, so equal items share a hash; for
		// example, a url hash of 2 and a frame hash of 5 give 67.
		return url.hashCode() * 31 + frame.hashCode();
	}

	public String toString() {
		StringBuffer tmp = new StringBuffer();
		tmp.append("BrowserHistoryItem(");
		tmp.append("frame=").append(frame);
		tmp.append(", url=").append(url);
		if (isDefault)
			tmp.append(", default");
		else
			tmp.append(", normal");
		if (isImportant)
			tmp.append(", Imp");
		else
			tmp.append(", unImp");
		tmp.append(')');
		return tmp.toString();
	}
}
