/*
 * On each action, reports liveness to the device manager: first one heartbeat for the agent, then
 * one for each connected device, both under the agent's subscription id. Every call catches its
 * own exception and turns it into an error message, so one failing device does not stop heartbeats
 * for the devices after it.
 */
package com.ralrito.agent;

import com.ralrito.agent.common.TargetDevice;

import java.util.Iterator;

public class HeartbeatSender extends PeridicalTaskActioner
{
  public HeartbeatSender(AgentCore agentCore, int interval)
  {
    super("Heartbeat sender", agentCore, interval);
  }

  protected synchronized void DoAction()
  {
    sendAgentHeartbeat();
    sendDevicesHeartbeat();
  }

  protected void sendAgentHeartbeat()
  {
    try
    {
      getDeviceManager().sendAgentHeartbeat(mAgentCore.getAgentInfo().getId(),
              mAgentCore.getAgentInfo().getSubscriptionId());
      // Agent-level messages pass null as the hardware id, while device messages below pass the
      // device's hardware id.
      this.sendMessage(null, MessageType.Debug, "Sending agent heartbeat succeeded.");
    }
    catch (Exception e)
    {
      this.sendMessage(null, MessageType.Error, e, "Sending agent heartbeat failed.");
    }
  }

  protected void sendDevicesHeartbeat()
  {
    Iterator<TargetDevice> it = mAgentCore.getConnectedDevices();
    while (it.hasNext())
    {
      TargetDevice device = it.next();
      String deviceId = device.getId();
      try
      {
        getDeviceManager().sendDeviceHeartbeat(deviceId, mAgentCore.getAgentInfo().getSubscriptionId());
        this.sendMessage(device.getHardwareId(), MessageType.Debug, "Sending device heartbeat succeeded.");
      }
      catch (Exception e)
      {
        this.sendMessage(device.getHardwareId(), MessageType.Error, e, "Sending device heartbeat failed.");
      }
    }
  }
}
