/*
 * Casts generic events to management-state changes and hands them to the subclass's
 * onStateChanged.
 */
package com.ralrito.agent;

import com.ralrito.agent.common.EventArgs;
import com.ralrito.agent.common.IEventListener;

public abstract class OnManagementStateChangedListener implements IEventListener
{
  @Override
  public void onEvent(EventArgs eventArgs)
  {
    // Asserted only when assertions are enabled; otherwise the cast throws ClassCastException for
    // any other type.
    assert eventArgs instanceof ManagementStateChangedEventArgs;
    onStateChanged((ManagementStateChangedEventArgs)eventArgs);
  }

  public abstract void onStateChanged(ManagementStateChangedEventArgs args);
}
