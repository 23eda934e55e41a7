/*
 * Routes generic events to a typed application-started callback supplied by subclasses.
 */
package com.ralrito.agent;

import com.ralrito.agent.common.EventArgs;
import com.ralrito.agent.common.IEventListener;

public abstract class OnApplicationStartedListener implements IEventListener
{
  @Override
  public void onEvent(EventArgs eventArgs)
  {
    // The assertion runs only with assertions enabled; without them, a mismatched type throws
    // ClassCastException at the cast.
    assert eventArgs instanceof ApplicationStartedEventArgs;
    onApplicationStarted((ApplicationStartedEventArgs)eventArgs);
  }

  public abstract void onApplicationStarted(ApplicationStartedEventArgs args);
}
