/*
 * Reboots a device and waits for it to come back, keeping the agent's device connection state
 * monitor suppressed throughout. A background task on the platform executor refreshes the
 * suppression token until the finally block clears mContinue. The task fails at once if
 * suppression or the reboot call fails, and fails as a timeout if the device stays unreachable
 * through eight waits. Cancellation is checked after the initial pause and after each failed wait,
 * raising TaskCancelledException.
 */
package com.ralrito.agent.task;

import com.ralrito.agent.common.IDeviceTaskExecutorPlatformServices;
import com.ralrito.agent.extension.AgentCommand;
import com.ralrito.agent.extension.AgentCommandRejectedException;
import com.ralrito.agent.extension.AutoExpiringActionRefreshToken;
import com.ralrito.agent.extension.DeviceActionException;
import com.ralrito.agent.extension.DeviceTaskExecutionResult;
import com.ralrito.agent.extension.ICancellationToken;
import com.ralrito.agent.extension.IDeviceTask;
import com.ralrito.agent.extension.IExecutionContext;
import com.ralrito.agent.extension.ISmartDevice;
import com.ralrito.agent.extension.ResultLevel;
import com.ralrito.agent.extension.TaskCancelledException;

/**
 * Executor to execute the device task that reboots a device.
 */
public class GenericDeviceRebootExecutor extends DeviceTaskExecutorBase {
    public GenericDeviceRebootExecutor(IDeviceTaskExecutorPlatformServices platformServices){
        super(platformServices);
    }
    
    /**
     * volatile so the refresh loop on the executor thread sees the finally block's write and
     * stops.
     */
    private volatile boolean mContinue = true;

    @Override
    public DeviceTaskExecutionResult execute(final IExecutionContext executionContext, ISmartDevice device, IDeviceTask task, ICancellationToken cancellationToken) throws TaskCancelledException {
        DeviceTaskExecutionResult result = new DeviceTaskExecutionResult();
        result.setResultLevel(ResultLevel.Passed);

        // The label lets the catch blocks leave the try with break. The finally block still runs
        // on that path, so the refresh loop is stopped.
        reboot:
        try {
            try {
                // Suppress the device connection state monitor while the device reboots, refreshing the suppression until done.
                final AutoExpiringActionRefreshToken token = executionContext.sendAgentCommand(AgentCommand.SuppressDeviceConnectionStateMonitor, task.getDeviceId(), null);
                mPlatformServices.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        while (mContinue){
                            token.refresh();
                            // Refreshing at half the token's period keeps the suppression renewed
                            // before it lapses.
                            GenUtil.sleep(token.getRefreshPeriod() / 2);
                        }
                    }
                });
            } catch (AgentCommandRejectedException ex) {
                result.setResultLevel(ResultLevel.Failed);
                result.setFailCount(1);
                result.setMessage("Failed to suppress device connection state monitor. Error: %s", ex.getMessage());
                break reboot;
            }

            try {
                device.rebootDevice();
            } catch (DeviceActionException ex) {
                result.setResultLevel(ResultLevel.Failed);
                result.setFailCount(1);
                result.setMessage("Failed to reboot device. %s", ex.getCause() == null ? ex.getMessage() : ex.getCause().getMessage());
                break reboot;
            }
            // Wait 10 seconds before the first check of the device.
            GenUtil.sleep(10000);
            // A cancellation thrown here also passes through finally, which ends the refresh loop.
            checkCancellationToken(cancellationToken);

            int maxWait = 8;
            // The timeout is read as minutes, as the failure message shows, and each wait gets
            // timeout * 60 / 10 with integer division. Example: a timeout of 10 gives an interval
            // of 60, and a timeout of 1 gives 6.
            int interval = task.getTimeout() * 60 / 10;
            sendMessage("Waiting for device to boot...");
            // Check if the device is booted up until the device is connected or timed out.
            while (!device.waitForDevice(interval)) {
                maxWait--;
                checkCancellationToken(cancellationToken);
                // maxWait counts down from 8, so the task fails on the eighth unsuccessful wait.
                // That break leaves only the while loop, not the labelled block.
                if (maxWait == 0) {
                    result.setFailCount(1);
                    result.setResultLevel(ResultLevel.Failed);
                    result.setMessage(String.format("Device did not boot up within %d minutes.", task.getTimeout()));
                    break;
                }
                sendMessage("Device is not booted up yet. Keep waiting...");
            }
        }
        finally {
            mContinue = false;
        }

        // The level stays Passed only when suppression, the reboot call and the boot wait all
        // succeeded.
        if (result.getResultLevel() == ResultLevel.Passed) {
            result.setPassCount(1);
        }

        return result;
    }
}
