/*
 * Empty type accepted by IDeviceTaskExecutor.addResultDetailListener; it declares no methods.
 */
package com.ralrito.agent.extension;

public interface IOnDeviceTaskExecutorResultDetailListener {
}
