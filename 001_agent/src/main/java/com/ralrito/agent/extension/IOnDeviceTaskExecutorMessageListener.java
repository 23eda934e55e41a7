/*
 * Empty type accepted by IDeviceTaskExecutor.addMessageListener; it declares no methods.
 */
package com.ralrito.agent.extension;

public interface IOnDeviceTaskExecutorMessageListener {
}
