/*
 * Progress value and message text reported by a running task executor.
 */
package com.ralrito.agent.extension;

public interface IDeviceTaskExecutorMessageEventArgs {
	Integer getProgress();
	String getMessage();
}
