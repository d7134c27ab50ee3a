/*
 * Computes jittered exponential retry delays. Each calculateRetryDelay call returns 2^n seconds
 * plus 0 to 1000 ms of random jitter and advances the attempt counter n. shouldRetry checks the
 * next delay against a two-hour cap without advancing the counter. Enabling and resetting
 * enforcement both zero the counter, and every method is synchronized so the flag and counter
 * change together.
 */
package com.teltatec.adapter.idp.amazon.util;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class ExponentialBackOffCalculator {
	
	private static final double DELAY_IN_MILLIS = 1000.0; // 1 sec for base delay;
	private static final double MULTIPLIER = 2.0; // exponential growth factor;
	private static final long MAX_DELAY = 7200000; // 2 hour max delay;
	private int retryAttemptNumber = 0;
	private boolean backOffEnforced = false;

	public synchronized boolean isBackOffEnforced() {		
		return backOffEnforced;
	}

	public synchronized  void resetBackOffEnforcement() {
		backOffEnforced = false;
		retryAttemptNumber = 0;
	}
	
	public synchronized  void enableBackOffEnforcement() {
		backOffEnforced = true;
		retryAttemptNumber = 0;
	}
	
	public synchronized  long calculateRetryDelay() {
		try {
			SecureRandom randomGenerator = SecureRandom.getInstance("SHA1PRNG");
			// Example: at attempt 3 the delay is 8000 ms plus 0 to 1000, so 8000 to 9000 ms.
			long delay = (long)(Math.pow(MULTIPLIER, retryAttemptNumber) * DELAY_IN_MILLIS +  randomGenerator.nextInt(1001));
			retryAttemptNumber++;
			return delay;
		} catch (NoSuchAlgorithmException ex) {			
			throw new RuntimeException(ex);
		} 
	}
	
	public synchronized boolean shouldRetry() {
		try {
			SecureRandom randomGenerator = SecureRandom.getInstance("SHA1PRNG");
			long delay = (long)(Math.pow(MULTIPLIER, retryAttemptNumber) * DELAY_IN_MILLIS +  randomGenerator.nextInt(1001));
			// Attempt 12 gives at most 4,097,000 ms and passes. Attempt 13 starts at 8,192,000 ms
			// and fails, so retries stop there.
			boolean exceedMaxWaitTime = delay > MAX_DELAY;
			return !exceedMaxWaitTime;
		} catch (NoSuchAlgorithmException ex) {			
			throw new RuntimeException(ex);
		} 
	}
	
}
