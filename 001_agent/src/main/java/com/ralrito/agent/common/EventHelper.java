/*
 * Keeps listeners in the order they registered and hands each one the same event argument, either
 * directly or through an executor. The listener list is created by the first addListener call and
 * dropped by close. A later addListener starts a fresh list. Nothing here assigns mExecutor, so it
 * stays null and fireEvent delivers on the caller's thread.
 */
package com.ralrito.agent.common;

import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.Executor;

public class EventHelper <TEventListener extends IEventListener, TEventArg extends EventArgs>
{
    private Vector<TEventListener> mListeners;
    private Executor mExecutor;

    public synchronized void close()
    {
        if (mListeners != null)
        {
            mListeners.clear();
            mListeners = null;
        }
    }

    public synchronized void addListener(TEventListener listener)
    {
        if (listener == null)
        {
            throw new IllegalArgumentException("'listener' cannot be null.");
        }
        if (mListeners == null)
        {
            mListeners = new Vector<TEventListener>();
        }
        mListeners.addElement(listener);
    }

    /**
     * An exception from one listener is printed and swallowed, so the remaining listeners still
     * receive the event.
     */
    private void fireEventInternal(TEventArg arg)
    {
        Enumeration<TEventListener> enumerator = mListeners.elements();
        while (enumerator.hasMoreElements())
        {
            TEventListener listener = enumerator.nextElement();
            try
            {
                listener.onEvent(arg);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing when no listener was ever added or after close. Synchronous delivery runs while
     * the lock is held, and the lock is reentrant, so a listener may call back into this helper on
     * the same thread.
     */
    public synchronized void fireEvent(final TEventArg arg)
    {
        if (mListeners != null && !mListeners.isEmpty())
        {
            if (mExecutor != null)
            {
				mExecutor.execute(new Runnable(){
					public void run() {
						fireEventInternal(arg);						
					}			
				});
            }
            else
            {
                fireEventInternal(arg);
            }
        }
    }
}
