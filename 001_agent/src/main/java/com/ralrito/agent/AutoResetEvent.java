package com.ralrito.agent;

public class AutoResetEvent
{
	private final Object mLock = new Object();
	
	/**
	 * Current mFlag.
	 */
	private volatile boolean mFlag = false;

	/**
	 * Constructor.
	 * @param flag Current mFlag.
	 */
	public AutoResetEvent(boolean flag)
	{
		mFlag = flag;
	}

	public void waitOne() throws InterruptedException
	{
		synchronized (mLock)
		{
			// The loop re-checks the flag so a spurious wakeup cannot let a waiter through.
			while (!mFlag)
			{
				mLock.wait();
			}
			// Clearing the flag under the lock lets exactly one waiter pass for each set().
			mFlag = false;
		}
	}

	/**
	 * Causes the mFlag to be True.
	 */
	public void set()
	{
		synchronized (mLock)
		{
			mFlag = true;
			// notify() wakes at most one waiter, which matches the one-pass-per-set rule.
			mLock.notify();
		}
	}

	/**
	 * Resets the mFlag.
	 */
	public void reset()
	{
		mFlag = false;
	}
}
