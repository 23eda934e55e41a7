/*
 * Bridges generic events to result-data handling: onEvent casts the arguments to the result-data
 * type and passes them to onResultData, which subclasses supply. With assertions disabled, a
 * mismatched type surfaces as ClassCastException.
 */
package com.ralrito.agent.task;

import com.ralrito.agent.common.EventArgs;
import com.ralrito.agent.common.IEventListener;
import com.ralrito.agent.extension.IDeviceTaskExecutorResultDataEventArgs;
import com.ralrito.agent.extension.IOnDeviceTaskExecutorResultDataListener;

public abstract class OnDeviceTaskExecutorResultDataListener implements IOnDeviceTaskExecutorResultDataListener, IEventListener
{
    public abstract void onResultData(IDeviceTaskExecutorResultDataEventArgs e);

    @Override
    public void onEvent(EventArgs eventArgs)
    {
        assert eventArgs instanceof IDeviceTaskExecutorResultDataEventArgs;
        onResultData((IDeviceTaskExecutorResultDataEventArgs)eventArgs);
    }
}
