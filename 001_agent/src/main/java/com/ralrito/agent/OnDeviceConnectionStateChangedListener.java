/*
 * Delivers generic events to a typed device connection-state callback that subclasses provide.
 */
package com.ralrito.agent;

import com.ralrito.agent.common.EventArgs;
import com.ralrito.agent.common.IEventListener;

public abstract class OnDeviceConnectionStateChangedListener implements IEventListener
{
  @Override
  public void onEvent(EventArgs eventArgs)
  {
    // This check is active only under enabled assertions; otherwise an argument of another type
    // throws ClassCastException at the cast.
    assert eventArgs instanceof DeviceConnectionStateChangedEventArgs;
    onDeviceStateChanged((DeviceConnectionStateChangedEventArgs)eventArgs);
  }

  public abstract void onDeviceStateChanged(DeviceConnectionStateChangedEventArgs args);
}
