/*
 * Maps generic event delivery onto a typed task-completed callback for subclasses.
 */
package com.ralrito.agent;

import com.ralrito.agent.common.EventArgs;
import com.ralrito.agent.common.IEventListener;

public abstract class OnTaskCompletedListener implements IEventListener
{
  @Override
  public void onEvent(EventArgs eventArgs)
  {
    // With assertions off, only the cast guards the type and throws ClassCastException on a
    // mismatch.
    assert eventArgs instanceof TaskCompletedEventArgs;
    onTaskCompleted((TaskCompletedEventArgs)eventArgs);
  }

  public abstract void onTaskCompleted(TaskCompletedEventArgs args);
}
