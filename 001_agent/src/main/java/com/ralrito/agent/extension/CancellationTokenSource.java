/*
 * Owns a cancellation flag and the one token handed out for it. Cancel sets the volatile flag, so
 * tokens polled on other threads see the change.
 */
package com.ralrito.agent.extension;

public class CancellationTokenSource {
	private ICancellationToken mCancellationToken = null;

	public CancellationTokenSource(){
		mCancellationToken = new CancellationToken(this);
	}
	
	private volatile boolean mIsCancellationRequested = false;
	
	public void cancel(){
		mIsCancellationRequested = true;
	}
	
	boolean isCancellationRequested(){
		return mIsCancellationRequested;
	}
	
	public ICancellationToken getToken(){
		return mCancellationToken;
	}
}
