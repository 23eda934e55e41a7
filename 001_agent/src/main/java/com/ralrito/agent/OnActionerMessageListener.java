/*
 * Callback that receives messages raised by actioners as ActionerMessageEventArgs.
 */
package com.ralrito.agent;

import com.ralrito.agent.common.IEventListener;

interface OnActionerMessageListener extends IEventListener
{
  void onMessage(ActionerMessageEventArgs args);
}
