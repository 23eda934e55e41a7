/*
 * Adapts generic event delivery to a typed application-stopped callback for subclasses.
 */
package com.ralrito.agent;

import com.ralrito.agent.common.EventArgs;
import com.ralrito.agent.common.IEventListener;

public abstract class OnApplicationStoppedListener implements IEventListener
{
  @Override
  public void onEvent(EventArgs eventArgs)
  {
    // Effective only when assertions are enabled; otherwise a wrongly typed argument throws
    // ClassCastException at the cast.
    assert eventArgs instanceof ApplicationStoppedEventArgs;
    onApplicationStopped((ApplicationStoppedEventArgs)eventArgs);
  }

  public abstract void onApplicationStopped(ApplicationStoppedEventArgs args);
}
