/*
 * Turns a generic event into a result-detail callback: onEvent casts the arguments and calls the
 * abstract onResultDetail. The assert checks the type only when assertions are enabled; otherwise
 * a wrong type raises ClassCastException at the cast.
 */
package com.ralrito.agent.task;

import com.ralrito.agent.common.EventArgs;
import com.ralrito.agent.common.IEventListener;
import com.ralrito.agent.extension.IDeviceTaskExecutorResultDetailEventArgs;
import com.ralrito.agent.extension.IOnDeviceTaskExecutorResultDetailListener;

public abstract class OnDeviceTaskExecutorResultDetailListener implements IOnDeviceTaskExecutorResultDetailListener, IEventListener
{
    public abstract void onResultDetail(IDeviceTaskExecutorResultDetailEventArgs e);

    @Override
    public void onEvent(EventArgs eventArgs)
    {
        assert eventArgs instanceof IDeviceTaskExecutorResultDetailEventArgs;
        onResultDetail((IDeviceTaskExecutorResultDetailEventArgs)eventArgs);
    }
}
