/*
 * Supplies Linux host details on top of the shared PC platform services: the first usable IPv4
 * address, MAC addresses found by interface-name prefix, and a HardwareInfo that combines these
 * with the machine name. Device-manager creation and the platform-support check go to the parent
 * unchanged, while task executors come from a Linux PC-hosted factory. MAC lookup asks the parent
 * first and falls back to reading interface names from /proc/net/dev and each address from
 * /sys/class/net.
 */
package com.ralrito.agent;

import com.ralrito.agent.common.IDeviceTaskExecutorPlatformServices;
import com.ralrito.agent.extension.HostOSFamily;
import com.ralrito.agent.extension.IDeviceManager;
import com.ralrito.agent.extension.IDeviceTaskExecutor;
import com.ralrito.agent.extension.ISmartDeviceHardwareIdResolver;
import com.ralrito.agent.task.LinuxPCHostedDeviceTaskExecutorFactory;
import com.ralrito.client.DevicePlatformType;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinuxPlatformServices extends PCPlatformServices
{
  public LinuxPlatformServices(String applicationDirectory, String applicationDataDirectory)
  {
    super(applicationDirectory, applicationDataDirectory);
  }

  @Override
  public IDeviceManager createDeviceManager(DevicePlatformType platformType,
          ISmartDeviceHardwareIdResolver hardwareIdResolver)
  {
    return super.createDeviceManager(platformType, hardwareIdResolver);
  }

  @Override
  public boolean isDevicePlatformSupported(DevicePlatformType platformType)
  {
    return super.isDevicePlatformSupported(platformType);
  }

  @Override
  public IDeviceTaskExecutor createTaskExecutor(String taskTypeId, IDeviceTaskExecutorPlatformServices services)
  {
    return new LinuxPCHostedDeviceTaskExecutorFactory().createTaskExecutor(taskTypeId, services);
  }

  /**
   * Returns the first qualifying IPv4 address in enumeration order, or null if none qualifies or
   * if enumeration throws SocketException.
   */
  public String getIPAddress()
  {
    try
    {
      for (Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
              networkInterfaces.hasMoreElements();)
      {
        NetworkInterface ni = networkInterfaces.nextElement();
        // Skips loopback, virtual, point-to-point and down interfaces, so lo, for example, is
        // never considered.
        if (ni.isLoopback() || ni.isVirtual() || ni.isPointToPoint() || !ni.isUp())
          continue;
        for (Enumeration<InetAddress> inetAddresses = ni.getInetAddresses(); inetAddresses.hasMoreElements();)
        {
          InetAddress inetAddress = inetAddresses.nextElement();
          // Accepts only IPv4 addresses that are neither link-local nor loopback, so an interface
          // with only IPv6 or 169.254.x.x addresses is passed over.
          if (!inetAddress.isLinkLocalAddress() && !inetAddress.isLoopbackAddress() &&
                  inetAddress instanceof Inet4Address)
            return inetAddress.getHostAddress();
        }
      }
      return null;
    }
    catch (SocketException e)
    {
      e.printStackTrace();
    }
    return null;
  }

  @Override
  protected String getMacAddress(String prefixName)
  {
    String macAddress = super.getMacAddress(prefixName);
    if (macAddress != null)
      return macAddress;

    List<String> interfaceNames = new ArrayList<>();
    // Captures the text after leading spaces up to the last colon on the line, so a row such as '
    // eth0: 1234 ...' yields 'eth0'; lines without a colon add nothing.
    Pattern pattern = Pattern.compile("^ *(.*):");
    try
    {
      try (FileReader reader = new FileReader("/proc/net/dev"))
      {
        try (BufferedReader in = new BufferedReader(reader))
        {
          String line = null;
          while ((line = in.readLine()) != null)
          {
            Matcher m = pattern.matcher(line);
            if (m.find())
              interfaceNames.add(m.group(1));
          }
        }
      }
    }
    catch (IOException e)
    {
      // A read failure keeps whatever names were collected, so the loop below may check fewer
      // interfaces or none and return null.
      e.printStackTrace();
    }

    for (String interfaceName : interfaceNames)
    {
      // With prefixName 'eno', for example, 'eno1' matches but 'enp3s0' does not.
      if (!interfaceName.toLowerCase().startsWith(prefixName))
        continue;

      try
      {
        try (FileReader reader = new FileReader("/sys/class/net/" + interfaceName + "/address"))
        {
          try (BufferedReader in = new BufferedReader(reader))
          {
            macAddress = in.readLine();
            macAddress = macAddress.toUpperCase();
            // Stops at the first matching interface whose address file can be read, and returns
            // its address upper-cased; an unreadable file only prints a trace and the loop moves
            // on to the next name.
            break;
          }
        }
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }

    return macAddress;
  }

  @Override
  public HardwareInfo getHardwareInfo()
  {
    HardwareInfo hi = new HardwareInfo();
    hi.setMachineName(getHostMachineName());
    hi.setIPAddress(getIPAddress());

    // The Ethernet address is the first non-null result for eth, eno, ens and enp2s, tried in that
    // order; a host with only 'enp2s0' gets it on the fourth try.
    String macAddress = getMacAddress("eth");
    if (macAddress == null)
      macAddress = getMacAddress("eno");
    if (macAddress == null)
      macAddress = getMacAddress("ens");
    if (macAddress == null)
      macAddress = getMacAddress("enp2s");
    hi.setEthernetMacAddress(macAddress);

    // The wireless address uses the single prefix wlx and may be null.
    macAddress = getMacAddress("wlx");
    hi.setWLanMacAddress(macAddress);

    return hi;
  }

  public HostOSFamily getHostOSFamily()
  {
    return HostOSFamily.Linux;
  }
}
