/*
 * Finds Android devices through ddmlib's debug bridge, using the adb binary bundled under the
 * application directory. init must run first. It picks the adb file name for the host OS, creates
 * the bridge and polls until the bridge is connected and has its first device list, then sets
 * mInitialized. getDevices then wraps each device the bridge reports in a new
 * PCHostedAndroidDevice. If bridge creation fails, init returns quietly, and
 * getTroubleShootingMessage holds the hint to show.
 */
package com.ralrito.agent.device;

import com.android.ddmlib.AndroidDebugBridge;
import com.android.ddmlib.DdmPreferences;
import com.android.ddmlib.IDevice;
import com.ralrito.agent.common.IDeviceManagerPlatformServices;
import com.ralrito.agent.extension.HostOSFamily;
import com.ralrito.agent.extension.ISmartDevice;
import com.ralrito.agent.extension.ISmartDeviceHardwareIdResolver;
import com.ralrito.agent.task.GenUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class PCHostedAndroidDeviceManager extends DeviceManagerBase
{
    private AndroidDebugBridge mADB = null;

    public PCHostedAndroidDeviceManager(IDeviceManagerPlatformServices platformServices, 
            ISmartDeviceHardwareIdResolver hardwareIdResolver)
    {
        super(platformServices, hardwareIdResolver);
    }

    /**
     * Default hint, kept unless bridge creation fails with an IOException cause.
     */
    private String mTroubleShootingMessage = "Please check if any program is using port 5037 on your machine.";

    @Override
    public void init()
    {
        // Sets ddmlib's timeout in milliseconds, here 20 seconds; it is set before the bridge is
        // created so that it applies to it.
        DdmPreferences.setTimeOut(20000);

        // ddmlib needs init before createBridge; false leaves out client debugging support.
        AndroidDebugBridge.init(false /* debugger support */);

        String adbBinaryName = null;
        HostOSFamily osFamily = mPlatformServices.getHostInfo().getOSFamily();
        // Any family other than Windows, Linux or MacOS throws before a bridge is made.
        switch (osFamily)
        {
        case Windows:
            adbBinaryName = "adb.exe";
            break;
        case Linux:
        case MacOS:
            adbBinaryName = "adb";
            break;
        default:
            throw new RuntimeException("Unsupported operating system.");
        }

        // On Linux, for example, this gives the absolute form of
        // appDir/tools/android/platform-tools/adb.
        String adbPath = new StringBuilder(new File(mPlatformServices.getApplicationDir(), "tools").getAbsolutePath())
                .append(File.separator).append("android").append(File.separator).append("platform-tools")
                .append(File.separator).append(adbBinaryName).toString();
        System.out.println(new StringBuilder("ADB PATH: ").append(adbPath).toString());

        try
        {
            mADB = AndroidDebugBridge.createBridge(adbPath, true);
        }
        catch (Exception e)
        {
            // Only an IOException cause switches to the reinstall hint; any other failure keeps
            // the port hint. In both cases init returns with mInitialized false and mADB unset.
            if (e.getCause() != null && e.getCause() instanceof IOException)
            {
                mTroubleShootingMessage = "Application corrupted. Please reinstall the application.";
            }

            return;
        }

        // The decrement runs after each check, so there are 31 checks, each followed by
        // GenUtil.sleep(2000), about a minute, before the exception below.
        int maxRetryCount = 30;
        do
        {
            // Both are needed, because a connected bridge may not yet have received the first
            // device list that getDevices reads.
            if (mADB.isConnected() && mADB.hasInitialDeviceList())
            {
                System.out.println("Android debug bridge initialized successfully.");
                mInitialized = true;
                return;
            }

            GenUtil.sleep(2000);

        } while (--maxRetryCount >= 0);

        throw new RuntimeException("Failed to initialize Android debug bridge.");
    }    

    @Override
    public Collection<ISmartDevice> getDevices()
    {
        ArrayList<ISmartDevice> result = new ArrayList<ISmartDevice>();
        // Needs a successful init, since mADB is set only there. Each call builds new wrapper
        // objects rather than reusing mDevices.
        IDevice[] devices = mADB.getDevices();
        
        // The parent of the platform-tools directory used for the adb path in init.
        String androidToolsDir = new StringBuilder(new File(mPlatformServices.getApplicationDir(), "tools").getAbsolutePath()).append(File.separator).append("android")
                .toString();
        
        for (IDevice device : devices)
        {
            PCHostedAndroidDevice androidDevice = new PCHostedAndroidDevice(device, mHardwareIdResolver, androidToolsDir);
            result.add(androidDevice);
        }
        
        return result;
    }

    public String getName()
    {
        return "Android Device Manager";
    }
    public String getTroubleShootingMessage()
    {
        return mTroubleShootingMessage;
    }
}
