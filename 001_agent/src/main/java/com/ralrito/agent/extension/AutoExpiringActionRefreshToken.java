/*
 * Deadline that lapses a set number of milliseconds after creation unless it is refreshed in time.
 */
package com.ralrito.agent.extension;

import java.util.Date;

public class AutoExpiringActionRefreshToken {
	private final long mExpiration;

	public AutoExpiringActionRefreshToken(int expiration) {
		this.mExpiration = expiration;
		mExpireEpoch = new Date().getTime() + mExpiration;
	}

	private volatile long mExpireEpoch = 1;
	
	/**
	 * Refresh is refused once the deadline has passed, so an expired token stays expired.
	 */
	public synchronized void refresh(){
		if (!hasExpired()){
			mExpireEpoch = new Date().getTime() + mExpiration;
		}
	}

	public long getRefreshPeriod(){
		return mExpiration;
	}
	
	public synchronized boolean hasExpired(){
		return (new Date().getTime() > mExpireEpoch);
	}
}
