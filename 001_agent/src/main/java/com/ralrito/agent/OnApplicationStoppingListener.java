/*
 * Converts the generic onEvent call into onApplicationStopping, left abstract for subclasses.
 */
package com.ralrito.agent;

import com.ralrito.agent.common.EventArgs;
import com.ralrito.agent.common.IEventListener;

public abstract class OnApplicationStoppingListener implements IEventListener
{
  @Override
  public void onEvent(EventArgs eventArgs)
  {
    // When assertions are disabled, a wrong argument type is caught only by the cast, which throws
    // ClassCastException.
    assert eventArgs instanceof ApplicationStoppingEventArgs;
    onApplicationStopping((ApplicationStoppingEventArgs)eventArgs);
  }

  public abstract void onApplicationStopping(ApplicationStoppingEventArgs args);
}
