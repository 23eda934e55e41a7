/*
 * Empty type accepted by IDeviceTaskExecutor.addResultDataListener; it declares no methods.
 */
package com.ralrito.agent.extension;

public interface IOnDeviceTaskExecutorResultDataListener {
}
