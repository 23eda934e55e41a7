/*
 * Carries the device id, task id and task name passed along when a task finishes on a device.
 */
package com.ralrito.agent;

import com.ralrito.agent.common.EventArgs;

public class TaskCompletedEventArgs extends EventArgs {
    private String mDeviceId;
    private String mTaskId;
    private String mTaskName;

    public TaskCompletedEventArgs(String deviceId, String taskId, String taskName) {
        // These checks run only with assertions enabled; task id and task name are never checked.
        assert deviceId != null;
        assert deviceId.length() > 0;

        mDeviceId = deviceId;
        mTaskId = taskId;
        mTaskName = taskName;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getTaskName() {
        return mTaskName;
    }

    public String getTaskId() {
        return mTaskId;
    }
}
