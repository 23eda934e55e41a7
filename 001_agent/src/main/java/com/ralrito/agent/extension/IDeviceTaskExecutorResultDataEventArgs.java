/*
 * A typed, labelled batch of measurements reported during task execution.
 */
package com.ralrito.agent.extension;

public interface IDeviceTaskExecutorResultDataEventArgs {
	Byte getType();
	String getLabel();
	IDeviceTaskExecutorResultData[] getData();
}
