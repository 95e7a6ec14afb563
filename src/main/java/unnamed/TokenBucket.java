package unnamed;

/**
 * A token bucket class that waits or reports failure when not enough
 * tokens are available. When blocking, the time required to generate
 * tokens is calculated, then the calling thread sleep()s.
 * 
 * By default, the refill rate is set to 12500 bytes/second
 * (i.e. 100,000 bits/sec) and bucket size is 5000 bytes.
 */
public class TokenBucket {

	/** Behavior mode - block until enough tokens are available */
	public static final int MODE_BLOCKING = 0;
	
	/** Behavior mode - do not wait, return failure if not enough tokens */
	public static final int MODE_NO_WAIT = 1;
	
	/** Behavior mode - don't return failure, keep consuming tokens, go
	 *  into debt and block until debt is paid off.
	 */
	public static final int MODE_DEBT_SLEEP = 2;
	
	/** Behavior mode - keep consuming tokens while any are left, go
	 *  into debt and return failure until debt is paid off.
	 */
	public static final int MODE_DEBT_NO_WAIT = 3;
	
	/** Sets tokens to zero and succeeds when not enough tokens
	 *  are available.
	 */
	public static final int MODE_RESET = 4;
	
	private static final int MIN_MODE = MODE_BLOCKING;
	private static final int MAX_MODE = MODE_RESET;
	
	private int rate;
	private int bucketSize;
	
	private double tokensPerMs;
	private int tokens;
	
	private long lastRefillTime;
	private int mode = MODE_BLOCKING;
	
	public TokenBucket() {
	    	this((100000/8), 5000);
	}
	
	public TokenBucket(int rate, int bucketSize) {
		setRate(rate);
		setBucketSize(bucketSize);
		reset();
	}
	    
	/** Gets the refill rate in bytes/sec */
	public int getRate() {
		return rate;
	}
	    
	public void setRate(int rate) {
		if (rate == this.rate) {
			return;
		}
		// Credit elapsed time at the old rate before switching to the new one.
		refill();
		this.rate = rate;
		tokensPerMs = (double) rate / (double) 1000;
	}
	    
	public int getBucketSize() {
		return bucketSize;
	}
	    
	public void setBucketSize(int bucketSize) {
		this.bucketSize = bucketSize;
		// Shrinking the bucket also caps the tokens already held.
		if (tokens > bucketSize) {
			tokens  = this.bucketSize;
		}
	}
	
	public int getMode() {
		return mode;
	}
	
	public void setMode(int mode) {
		if ((mode < MIN_MODE) || (mode > MAX_MODE)) {
			throw new IllegalArgumentException(
					"Illegal mode: " + mode);
		}
		this.mode = mode;
	}
	
	/** Sets token count to 0 and sets last check time to now */
	public void reset() {
		tokens = 0;
		lastRefillTime = System.currentTimeMillis();
	}
	
	/**
	 * Gets the number of tokens that can be consumed without
	 * waiting.
	 */
	public int getAvailableTokens() {
		refill();
		return tokens;
	}
	
	/**
	 * Consumes the requested number of tokens. What happens when not
	 * enough are available depends on the mode.
	 */
	public boolean consume(int t) {
		refill();
		
		if (tokens >= t) {
			tokens = tokens - t;
			return true;
		}
		
		switch (mode) {
			case MODE_BLOCKING:
				// Refill never lets tokens exceed bucketSize, so a larger request could never be
				// met.
				if (t > this.bucketSize) {
					throw new IllegalArgumentException(
							"Requested tokens (" + t + ") > bucket size (" 
							+ bucketSize + ")");
				}
				
				// At the default 12.5 tokens/ms, a shortfall of 1000 tokens gives 80 ms.
				long timeNeeded = (long) ((t - tokens) / tokensPerMs); 
				// A shortfall below one millisecond's worth truncates to 0 and retries without
				// sleeping.
				if (timeNeeded != 0) {
					
					// Sleep at least 10 ms
					timeNeeded = Math.max(10, timeNeeded);
					
					try {
						Thread.sleep(timeNeeded);
					} catch (InterruptedException e) {
						System.err.println("TokenBucket interrupted while waiting.");
						Thread.currentThread().interrupt();
						return false;
					}
				}
				// Refill has been checked, so just call consume recursively
				return consume(t);

			case MODE_NO_WAIT:
				if (t > bucketSize) {
					throw new IllegalArgumentException("Requested tokens (" 
							+ t + ") > bucket size (" 
							+ bucketSize + ")");	
				}
				
				return false;
				
			case MODE_DEBT_SLEEP:
				// Any positive balance grants the whole request, so tokens may go negative; later
				// refills pay the debt off.
				if (tokens > 0) {
					tokens -= t;
					return true;
				} 

				// Sleeps only long enough to bring the balance back to zero; the retry then needs
				// the balance to be positive.
				timeNeeded = (long) (Math.abs(tokens)/ tokensPerMs); 
				if (timeNeeded != 0) {
					
					// Sleep at least 10 ms
					timeNeeded = Math.max(10, timeNeeded);
					
					try {
						Thread.sleep(timeNeeded);
					} catch (InterruptedException e) {
						System.err.println("TokenBucket interrupted while waiting.");
						Thread.currentThread().interrupt();
						return false;
					}
				}
				
				// Refill has been checked, so just call consume recursively
				return consume(t);

			case MODE_DEBT_NO_WAIT:
				if (tokens > 0) {
					tokens -= t;
					return true;
				}
				
				return false;
				
			case MODE_RESET: 
				// Any partial balance is discarded and the request is granted without being
				// charged.
				tokens = 0;
				return true;

			default: return false;
		}
	}
	
	/**
	 * Refill the bucket up to bucketSize using time elapsed since
	 * last refill.
	 */
	private void refill() {
		long now = System.currentTimeMillis();
		long sinceLastRefill =  now - lastRefillTime;
		
		// At 12.5 tokens/ms, 8 ms gives 100 tokens; any fractional token is truncated.
		int newTokens = (int) (tokensPerMs * sinceLastRefill);
		
		tokens = Math.min(bucketSize, (tokens + newTokens));
		
		lastRefillTime = now;
	}
	
}
