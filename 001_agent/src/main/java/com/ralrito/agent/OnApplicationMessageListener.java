/*
 * Turns the generic onEvent call into a typed application-message callback that subclasses
 * implement.
 */
package com.ralrito.agent;

import com.ralrito.agent.common.EventArgs;
import com.ralrito.agent.common.IEventListener;

public abstract class OnApplicationMessageListener implements IEventListener
{
  @Override
  public void onEvent(EventArgs eventArgs)
  {
    // Checked only when assertions are enabled; otherwise a wrong argument type fails at the cast
    // with ClassCastException.
    assert eventArgs instanceof ApplicationMessageEventArgs;
    onApplicationMessage((ApplicationMessageEventArgs)eventArgs);
  }

  public abstract void onApplicationMessage(ApplicationMessageEventArgs args);
}
