/*
 * Adapts the generic event callback to a typed message callback: onEvent casts the event arguments
 * and forwards them to the subclass's onMessage. The assert runs only with assertions enabled;
 * otherwise a wrong type fails at the cast.
 */
package com.ralrito.agent.task;

import com.ralrito.agent.common.EventArgs;
import com.ralrito.agent.common.IEventListener;
import com.ralrito.agent.extension.IDeviceTaskExecutorMessageEventArgs;
import com.ralrito.agent.extension.IOnDeviceTaskExecutorMessageListener;

public abstract class OnDeviceTaskExecutorMessageListener implements IOnDeviceTaskExecutorMessageListener, IEventListener
{
    public abstract void onMessage(IDeviceTaskExecutorMessageEventArgs e);

    @Override
    public void onEvent(EventArgs eventArgs)
    {
        assert eventArgs instanceof IDeviceTaskExecutorMessageEventArgs;
        onMessage((IDeviceTaskExecutorMessageEventArgs) eventArgs);
    }
}
