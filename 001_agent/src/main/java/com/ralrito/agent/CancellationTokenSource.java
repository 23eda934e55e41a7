/*
 * Owns a cancellation flag and the one token created for it, and hands that token out. cancel sets
 * the flag, and any token read then sees true because the field is volatile.
 */
package com.ralrito.agent;

import com.ralrito.agent.extension.ICancellationToken;

class CancellationTokenSource
{
	private CancellationToken mCancellationToken = null;
	/**
	 * Only cancel writes this field, and it only sets it to true, so the flag is never cleared
	 * once set.
	 */
	private volatile boolean mIsCancellationRequested = false;
	
	CancellationTokenSource()
	{
		mCancellationToken = new CancellationToken(this);
	}
	
	void cancel()
	{
		mIsCancellationRequested = true;
	}

	boolean isCancellationRequested()
	{
	    return mIsCancellationRequested;
	}
	
	ICancellationToken getToken()
	{
	    return mCancellationToken;
	}
}
