/*
 * Narrows the generic event callback to onApplicationStarting, which subclasses implement.
 */
package com.ralrito.agent;

import com.ralrito.agent.common.EventArgs;
import com.ralrito.agent.common.IEventListener;

public abstract class OnApplicationStartingListener implements IEventListener
{
  @Override
  public void onEvent(EventArgs eventArgs)
  {
    // With assertions off, the cast below is the only type check and throws ClassCastException for
    // other argument types.
    assert eventArgs instanceof ApplicationStartingEventArgs;
    onApplicationStarting((ApplicationStartingEventArgs)eventArgs);
  }

  public abstract void onApplicationStarting(ApplicationStartingEventArgs args);
}
