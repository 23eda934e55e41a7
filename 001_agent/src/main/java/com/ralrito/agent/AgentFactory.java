package com.ralrito.agent;

import com.ralrito.client.OSFamily;

public class AgentFactory {
	/**
	 * Create an agent instance.
	 * 
	 * @param applicationDirectory
	 *            Please specify a valid path.
	 * @param applicationDataDirectory
	 *            Please specify a valid path.
	 * @param agentCoreVersion
	 *            Agent core version.
	 * @return The agent, or null if the operating system is neither Windows nor Linux.
	 */
	public static IAgent createAgent(String applicationDirectory, String applicationDataDirectory,
			String agentCoreVersion) {
		// Only Windows and Linux get platform services. Any other OS family makes this return
		// null, so callers must check the result before using the agent.
		IAgentPlatformServices platformSerivces = null;
		if (OperatingSystemInfo.getCurrent().getFamily() == OSFamily.Windows) {
			platformSerivces = new WindowsPCPlatformServices(applicationDirectory, applicationDataDirectory);
		} else if (OperatingSystemInfo.getCurrent().getFamily() == OSFamily.Linux) {
			platformSerivces = new LinuxPlatformServices(applicationDirectory, applicationDataDirectory);
		}
		if (platformSerivces != null) {
			return new AgentImpl(platformSerivces, agentCoreVersion);
		}
		return null;
	}
}
