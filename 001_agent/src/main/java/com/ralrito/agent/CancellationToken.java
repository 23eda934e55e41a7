/*
 * Read-only view of a CancellationTokenSource that stores no flag of its own and returns the
 * source's flag on every call.
 */
package com.ralrito.agent;

import com.ralrito.agent.extension.ICancellationToken;

public class CancellationToken implements ICancellationToken
{
	private CancellationTokenSource mSource = null;

	CancellationToken(CancellationTokenSource source)
	{
		this.mSource = source;
	}

	@Override
	public boolean isCancellationRequested()
	{
		return mSource.isCancellationRequested();
	}
}
