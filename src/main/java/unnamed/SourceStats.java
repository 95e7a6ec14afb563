package unnamed;

/**
 * Stream id with a set of timestamps, looked up by key name.<br>
 */

public class SourceStats
{
	private int key;

	/** Id of the stream */
	private int id;

	/** Time stored under LAST_SEEN_KEY */
	private long lastSeen;

	/** Time stored under LAST_ACK_KEY */
	private long lastAck;

	/** Time stored under LAST_NACK_KEY */
	private long lastNack;

	/** Time stored under LAST_RECV_KEY */
	private long lastRecv;

	/** Time stored under LAST_SR_KEY */
	private long lastSr;

	/** Time stored under LAST_RR_KEY */
	private long lastRr;

	/**
	 * Constructor assigning key and identifier<br>
	 * @param key Key of this entry
	 * @param id Identifier of the stream
	 */
	public SourceStats(int key, int id)
	{
		this.key=key;
		this.id=id;
	}

	/**
	 * Accessor for id<br>
	 */
	public int getId()
	{
		return id;
	}

	/**
	 * Accessor for time<br>
	 */
	public long getTime(String named)
	{
		// Interning lets == match the key constants. A null name throws, and an unknown name
		// returns 0.
		named = named.intern();
		if (named == Constants2.LAST_SEEN_KEY)
		{
			return lastSeen;
		}
		if (named == Constants2.LAST_ACK_KEY)
		{
			return lastAck;
		}
		if (named == Constants2.LAST_NACK_KEY)
		{
			return lastNack;
		}
		if (named == Constants2.LAST_RECV_KEY)
		{
			return lastRecv;
		}
		if (named == Constants2.LAST_SR_KEY)
		{
			return lastSr;
		}
		if (named == Constants2.LAST_RR_KEY)
		{
			return lastRr;
		}
		return 0;
	}

	/**
	 * Accessor to set timestamp by name<br>
	 */
	public void setTime(String named, long time)
	{
		// Names that match none of the keys are ignored.
		named = named.intern();
		if (named == Constants2.LAST_SEEN_KEY)
		{
			lastSeen=time;
		}
		else if (named == Constants2.LAST_ACK_KEY)
		{
			lastAck=time;
		}
		else if (named == Constants2.LAST_NACK_KEY)
		{
			lastNack=time;
		}
		else if (named == Constants2.LAST_RECV_KEY)
		{
			lastRecv=time;
		}
		else if (named == Constants2.LAST_SR_KEY)
		{
			lastSr=time;
		}
		else if (named == Constants2.LAST_RR_KEY)
		{
			lastRr=time;
		}
	}

	/**
	 * Entries are equal when their ids match<br>
	 */
	public boolean equals(Object other)
	{
		// Equality depends only on the id; the key is not compared.
		if (other instanceof SourceStats)
		{
			return this.id==((SourceStats)other).id;
		}
		return false;
	}

	/**
	 * Hash code consistent with equals, based on the id<br>
	 */
	public int hashCode()
	{
		return id;
	}
}
