/*
 * Immutable event payload that pairs an id with its new ManagementState and is passed to
 * OnManagementStateChangedListener.onStateChanged.
 */
package com.ralrito.agent;

import com.ralrito.agent.common.EventArgs;

public class ManagementStateChangedEventArgs extends EventArgs
{
  private final String mId;
  private final ManagementState mState;

  public ManagementStateChangedEventArgs(String id, ManagementState state)
  {
    mId = id;
    mState = state;
  }

  public String getId()
  {
    return mId;
  }

  public ManagementState getState()
  {
    return mState;
  }
}
