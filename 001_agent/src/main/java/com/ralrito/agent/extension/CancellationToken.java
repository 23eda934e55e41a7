/*
 * Read-only view that asks its owning CancellationTokenSource whether cancel has been called.
 */
package com.ralrito.agent.extension;

public class CancellationToken implements ICancellationToken {
	
	private CancellationTokenSource mSource = null;

	CancellationToken(CancellationTokenSource source){
		mSource = source;
	}
	
	@Override
	public boolean isCancellationRequested() {
		return mSource.isCancellationRequested();
	}

}
