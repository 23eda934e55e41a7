/*
 * A typed result level with a label, reported during task execution.
 */
package com.ralrito.agent.extension;

public interface IDeviceTaskExecutorResultDetailEventArgs {
	Byte getType();
	ResultLevel getResult();
	String getLabel();
}
