/*
 * A named measurement with its unit and whole-number value.
 */
package com.ralrito.agent.extension;

public interface IDeviceTaskExecutorResultData {
	String getName();
	String getUnit();
	Long getValue();
}
