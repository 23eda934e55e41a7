/*
 * Package-private adapter from generic events to a typed task-received callback.
 */
package com.ralrito.agent;

import com.ralrito.agent.common.EventArgs;
import com.ralrito.agent.common.IEventListener;

abstract class OnTaskReceivedListener implements IEventListener
{
  @Override
  public void onEvent(EventArgs eventArgs)
  {
    // Only with assertions enabled; otherwise a mismatched argument fails at the cast.
    assert eventArgs instanceof TaskReceivedEventArgs;
    onTaskReceived((TaskReceivedEventArgs)eventArgs);
  }

  public abstract void onTaskReceived(TaskReceivedEventArgs args);
}
