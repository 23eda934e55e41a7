/*
 * Pairs a received DeviceTask with the id of the device it is for.
 */
package com.ralrito.agent;

import com.ralrito.agent.common.EventArgs;
import com.ralrito.client.DeviceTask;

public class TaskReceivedEventArgs extends EventArgs {
    private DeviceTask mTask;
    private String mDeviceId;

    public TaskReceivedEventArgs(String deviceId, DeviceTask task){
        // Checked only when assertions are enabled; otherwise a null or empty id or a null task is
        // stored as given.
        assert deviceId != null;
        assert deviceId.length() > 0;
        assert task != null;

        mDeviceId = deviceId;
        mTask = task;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public DeviceTask getTask(){
        return mTask;
    }
}
