/*
 * Runs one task on one device under a context and a cancellation token. It reports progress,
 * details and data through the listeners added to it, and may throw TaskCancelledException.
 */
package com.ralrito.agent.extension;

public interface IDeviceTaskExecutor {

	DeviceTaskExecutionResult execute(IExecutionContext context, ISmartDevice device, IDeviceTask task,
			ICancellationToken cancellationToken) throws TaskCancelledException;

	void addMessageListener(IOnDeviceTaskExecutorMessageListener onMessageListener);

	void addResultDetailListener(IOnDeviceTaskExecutorResultDetailListener onResultDetailListener);

	void addResultDataListener(IOnDeviceTaskExecutorResultDataListener onDataListener);

	void close();
}
