/*
 * Commands an extension may send through IExecutionContext.sendAgentCommand.
 */
package com.ralrito.agent.extension;

public enum AgentCommand {
	SuppressDeviceConnectionStateMonitor,

}
