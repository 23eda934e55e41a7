/*
 * Measures an Android device's boot time and memory over repeated reboots. Each iteration reboots
 * the device, reads /proc/bootprof for the boot-animation end time and dumpsys meminfo for free,
 * used and lost RAM, and saves both raw outputs to the execution output directory. execute
 * validates parameters and suppresses the agent's device connection state monitor. A background
 * task keeps that suppression lease alive while the iterations run, and afterwards execute
 * averages the passing samples into result data and a summary message. DoIteration chains reboot,
 * getBootTimeData and getMemoryData, stops at the first step that returns an error message, and
 * adds the filled FSIOPERFDATA to the shared mData list only when all three succeed.
 */
package com.ralrito.agent.task;

import com.android.ddmlib.AdbCommandRejectedException;
import com.android.ddmlib.CollectingOutputReceiver;
import com.android.ddmlib.ShellCommandUnresponsiveException;
import com.android.ddmlib.TimeoutException;
import com.ralrito.agent.common.IDeviceTaskExecutorPlatformServices;
import com.ralrito.agent.device.PCHostedAndroidDevice;
import com.ralrito.agent.extension.AgentCommand;
import com.ralrito.agent.extension.AgentCommandRejectedException;
import com.ralrito.agent.extension.AutoExpiringActionRefreshToken;
import com.ralrito.agent.extension.DeviceActionException;
import com.ralrito.agent.extension.DeviceTaskExecutionResult;
import com.ralrito.agent.extension.DeviceTaskExecutorResultData;
import com.ralrito.agent.extension.ICancellationToken;
import com.ralrito.agent.extension.IDeviceTask;
import com.ralrito.agent.extension.IDeviceTaskExecutorResultData;
import com.ralrito.agent.extension.IExecutionContext;
import com.ralrito.agent.extension.ISmartDevice;
import com.ralrito.agent.extension.ResultLevel;
import com.ralrito.agent.extension.TaskCancelledException;

import java.io.IOException;
import java.util.ArrayList;

public class PCHostedAndroidDeviceFileSystemIOPerformanceExecutor extends PCHostedAndroidDevicePerformanceTestExecutorBase
{	
	private static final String IOTYPE_PARAMETER_NAME = "IOType";
    /**
     * One iteration's sample. mBootTime is the text before the decimal point of the
     * BOOT_Animation:END timestamp and is reported as milliseconds. The three memory figures are
     * the kB values parsed from meminfo.
     */
    public class FSIOPERFDATA
    {
    	public int mBootTime;
    	public long mMemoryUsed;
    	public long mMemoryFree;
    	public long mMemoryLost;
    }
    
	/**
	 * It is volatile so the refresh task running on the platform executor sees the false that
	 * execute writes in its finally block, which ends that task's loop.
	 */
	private volatile boolean mContinue = true;
    /**
     * Created fresh at the start of each run. It holds only samples from iterations in which every
     * step succeeded, so its size is the count of valid iterations.
     */
    private ArrayList<FSIOPERFDATA> mData;
    
    public PCHostedAndroidDeviceFileSystemIOPerformanceExecutor(IDeviceTaskExecutorPlatformServices platformServices)
	{
		super(platformServices);
	}
	
    /**
     * Returns null once the device is back up, or an error message. The longest wait is 30 s plus
     * 30 tries of 10 s each; the tries make the 5 minutes of the timeout message. Cancellation is
     * only checked between waits.
     */
    private String reboot(ISmartDevice device, ICancellationToken cancellationToken) throws TaskCancelledException
	{
    	try
		{
			device.rebootDevice();
		}
		catch(DeviceActionException e)
		{
			// Uses the cause's message when the exception wraps one, otherwise the exception's own
			// message.
			return String.format("Failed to reboot device. Exception: %s", (e.getCause() == null)? e.getMessage() : e.getCause().getMessage());
		}
    	
    	//Need wait for a moment to catch the offline state change of device?
    	GenUtil.sleep(30000);
    	// Checks cancellation once before the boot wait loop starts.
    	checkCancellationToken(cancellationToken);
    	
    	//Wait till the device is up.
    	int targetretrycount = 30;
    	int targetmaxwaittime = 10;// 10 seconds
    	sendMessage("Waiting for device to boot...");
    	while(!device.waitForDevice(targetmaxwaittime))
		{
    		// The counter is decremented before the zero test, so the 30th unsuccessful wait
    		// returns the error instead of looping again.
    		targetretrycount--;
    		// This check is the only way a cancelled task leaves the loop early; it can throw here
    		// before the retry limit is reached.
    		checkCancellationToken(cancellationToken); //Check task cancellation flag on the timeout event
    		if (targetretrycount == 0)
    			return "Device did not boot up within 5 minutes.";
    		sendMessage("Device is not booted up yet. Keep waiting...");
		}
    	
    	return null;
	}
    
    /**
     * Runs cat /proc/bootprof and stores the raw output as <taskId>_<iteration>_bootprof.log, e.g.
     * T1_2_bootprof.log. It then sets data.mBootTime from the text before " : BOOT_Animation:END".
     * Returns null on success, otherwise an error message; mBootTime is not set on any failure
     * path.
     */
    private String getBootTimeData(IExecutionContext executionContext, PCHostedAndroidDevice device, IDeviceTask task, int iteration, FSIOPERFDATA data)
    {
    	String errorMessage = null;
    	
    	String commandline = "cat /proc/bootprof";
    	CollectingOutputReceiver receiver = new CollectingOutputReceiver();
    	try
		{
			device.getDevice().executeShellCommand(commandline, receiver);
		}
		catch (TimeoutException | AdbCommandRejectedException | ShellCommandUnresponsiveException | IOException e)
		{
			errorMessage = String.format("Read boot time failed. Error: %s - %s", e.getClass().getName(), e.getMessage());
			return errorMessage;
		}
    	
    	String output = receiver.getOutput();
    	if (output == null || output.isEmpty())
		{
			errorMessage = "Read boot time failed. Boot time data was unavailable.";
		}
    	else
    	{
    		saveOutputFile(executionContext.getOutputDir(), task.getId() + "_" + iteration + "_" + "bootprof.log", output);
    		
    		// Output without the marker is still saved to the log file above but counts as a parse
    		// failure.
    		if(output.contains(" : BOOT_Animation:END"))
    		{
    			try
    			{
    				// Output is cut just before the marker, and then the last space-separated
    				// token is taken up to its last '.'. For "   8123.456789 : BOOT_Animation:END"
    				// this gives "8123".
    				output = output.substring(0, output.indexOf(" : BOOT_Animation:END"));
    				output = output.substring(output.lastIndexOf(' ') + 1, output.lastIndexOf('.'));
    				data.mBootTime = Integer.parseInt(output);
    			}
    			catch(NumberFormatException | StringIndexOutOfBoundsException e)
    			{
    				errorMessage = "Read boot time failed. Unable to parse the boot time.";
    			}
    		}
    		else
    		{
    			errorMessage = "Read boot time failed. Unable to parse the boot time.";
    		}
    	}
    	return errorMessage;
    }
    
    /**
     * Runs dumpsys meminfo, stores the output as <taskId>_<iteration>_meminfo.log, and fills the
     * three memory fields from the Free RAM, Used RAM and Lost RAM entries. Returns null on
     * success or an error message.
     */
    private String getMemoryData(IExecutionContext executionContext, PCHostedAndroidDevice device, IDeviceTask task, int iteration, FSIOPERFDATA data)
    {
    	String errorMessage = null;

    	String commandline = "dumpsys meminfo";
    	CollectingOutputReceiver receiver = new CollectingOutputReceiver();
    	try
		{
			device.getDevice().executeShellCommand(commandline, receiver);
		}
    	catch (TimeoutException | AdbCommandRejectedException | ShellCommandUnresponsiveException | IOException e)
		{
			errorMessage = String.format("Read memory data failed. Error: %s - %s", e.getClass().getName(), e.getMessage());
			return errorMessage;
		}
    	
    	String output = receiver.getOutput();
    	if (output == null || output.isEmpty())
		{
			errorMessage = "Read memory data failed. Memory data was unavailable.";
		}
    	else
    	{
    		saveOutputFile(executionContext.getOutputDir(), task.getId() + "_" + iteration + "_" + "meminfo.log", output);
    		
    		// All three labels must be present; if any is missing, no field is parsed.
    		if(output.contains("Free RAM: ") && output.contains("Used RAM: ") && output.contains("Lost RAM: "))
    		{
    			try
    			{
    				// Each value is the text right after its label, up to the next " kB". For
    				// example, "Free RAM: 812345 kB (...)" gives 812345. A value containing
    				// separators such as commas, or one with no " kB" after it, fails parsing.
    				String freeMemoryStr = output.substring(output.indexOf("Free RAM: ") + "Free RAM: ".length());
    				freeMemoryStr = freeMemoryStr.substring(0, freeMemoryStr.indexOf(" kB"));
    				String usedMemoryStr = output.substring(output.indexOf("Used RAM: ") + "Used RAM: ".length());
    				usedMemoryStr = usedMemoryStr.substring(0, usedMemoryStr.indexOf(" kB"));
    				String lostMemoryStr = output.substring(output.indexOf("Lost RAM: ") + "Lost RAM: ".length());
    				lostMemoryStr = lostMemoryStr.substring(0, lostMemoryStr.indexOf(" kB"));
    				// Integer.parseInt limits each figure to the int range even though the fields
    				// are long; larger values are reported as a parse failure.
    				data.mMemoryFree = Integer.parseInt(freeMemoryStr);
    				data.mMemoryUsed = Integer.parseInt(usedMemoryStr);
    				data.mMemoryLost = Integer.parseInt(lostMemoryStr);
    			}
    			catch(NumberFormatException | StringIndexOutOfBoundsException e)
    			{
    				errorMessage = "Read memory data failed. Unable to parse the data.";
    			}
    		}
    		else
    		{
    			errorMessage = "Read memory data failed. Unable to parse the data.";
    		}
    	}
    	return errorMessage;
    }
    
    /**
     * Runs one measurement: reboot, then boot time, then memory, with a cancellation check before
     * each step. Each step runs only if the previous one returned no error. errorType records the
     * first step that failed and errorMessage holds its message. A passing iteration reports its
     * figures and adds its sample to mData; a failing one reports the error, increments the fail
     * count and drops the sample.
     */
    private void DoIteration(IExecutionContext executionContext, ISmartDevice device, IDeviceTask task, ICancellationToken cancellationToken, int iteration, DeviceTaskExecutionResult result) throws TaskCancelledException
	{
		AndroidDeviceBootPerformaceTestErrorType errorType = AndroidDeviceBootPerformaceTestErrorType.None;
		String errorMessage = null;
		FSIOPERFDATA data = null;
		
		sendMessage("Rebooting device...");
		checkCancellationToken(cancellationToken);
		errorMessage = reboot(device, cancellationToken);
		if(errorMessage != null)
		{
			errorType = AndroidDeviceBootPerformaceTestErrorType.RebootFailure;
			sendMessage("Rebooting device failed. Message=%s", errorMessage);
		}
		else
		{
			sendMessage("Rebooting device succeeded.");
			// The sample is created only after a successful reboot, so data is non-null whenever
			// errorType stays None below.
			data = new FSIOPERFDATA();
			
			sendMessage("Getting boot time...");
			checkCancellationToken(cancellationToken);
			errorMessage = getBootTimeData(executionContext, (PCHostedAndroidDevice)device, task, iteration, data);
			if(errorMessage != null)
			{
				errorType = AndroidDeviceBootPerformaceTestErrorType.GetBootTimeFailure;
				sendMessage("Getting boot time failed. Message=%s", errorMessage);
			}
			else
			{
				sendMessage("Getting boot time succeeded.");
				
				sendMessage("Getting memory data...");
				checkCancellationToken(cancellationToken);
				errorMessage = getMemoryData(executionContext, (PCHostedAndroidDevice)device, task, iteration, data);
				if(errorMessage != null)
				{
					errorType = AndroidDeviceBootPerformaceTestErrorType.GetMemoryDataFailure;
					sendMessage("Getting memory data failed. Message=%s", errorMessage);
				}
				else
				{
					sendMessage("Getting memory data succeeded.");
				}
			}
		}
		
		if(errorType != AndroidDeviceBootPerformaceTestErrorType.None)
		{
			sendResultDetail(errorType.value(), ResultLevel.Failed, String.format("Iteration %s: Error:%s", iteration, errorMessage));
			result.setFailCount(result.getFailCount() + 1);
		}
		else
		{
			// Total memory is the sum of free, used and lost, e.g. 800000 + 1200000 + 50000 =
			// 2050000 KB.
			sendResultDetail(errorType.value(), ResultLevel.Passed, String.format("Iteration %s: Boot Time=%sms, Total Memory=%sKB, Free Memory=%sKB, Used Memroy=%sKB, Lost Memory=%sKB",
                    iteration, data.mBootTime, (data.mMemoryFree+data.mMemoryUsed+data.mMemoryLost), data.mMemoryFree, data.mMemoryUsed, data.mMemoryLost));
			result.setPassCount(result.getPassCount() + 1);  
			mData.add(data);
		}
	}
    
    /**
     * Validates parameters and runs mIterations iterations while the connection state monitor is
     * suppressed. The final result level is then derived solely from the abort, fail and skip
     * counts.
     */
    @Override
	public DeviceTaskExecutionResult execute(IExecutionContext executionContext, ISmartDevice device, IDeviceTask task, ICancellationToken cancellationToken) throws TaskCancelledException
	{
		DeviceTaskExecutionResult result = new DeviceTaskExecutionResult();
		result.setResultLevel(ResultLevel.Passed);
		
		// Both the base checks and the IOType parameter check must pass. Otherwise no iteration
		// runs and the level is decided only by the counts at the end.
		if (super.VerifyParameters(executionContext, device, task, result) && verifyRequiredParameter(task, IOTYPE_PARAMETER_NAME, result))
		{
			//---Parse parameters---------
			String ioTypeInput = task.getParameters().get(IOTYPE_PARAMETER_NAME);
			 
			try
    		{
    			// The IOType value is read as the iteration count. A non-numeric value is ignored
    			// and leaves mIterations as it was before the check below.
    			mIterations = Integer.parseInt(ioTypeInput);
    		}
    		catch(NumberFormatException e)
    		{}
			// Zero or negative counts abort the task. The abort count set here turns the final
			// level into Failed at the end.
			if (mIterations <= 0)
			{
				result.setResultLevel(ResultLevel.Aborted);
				result.setAbortCount(1);
				result.setMessage("Parameter '%s' must be a positive integer.", IOTYPE_PARAMETER_NAME);
			}
			else
			{
	            AutoExpiringActionRefreshToken token = null;
	            boolean monitorSuppressed = false;
	            try
	            {
	                // The monitor is suppressed for this device across the reboots below. If the
	                // agent rejects the command, the task fails and no iteration runs.
	                token = executionContext.sendAgentCommand(AgentCommand.SuppressDeviceConnectionStateMonitor, task.getDeviceId(), null);
	                monitorSuppressed = true;
	            }
	            catch (AgentCommandRejectedException e1)
	            {
	                result.setResultLevel(ResultLevel.Failed);
	                result.setFailCount(1);
	                result.setMessage("Failed to suppress device connection state monitor. Error:%s", e1.getMessage());
	            }
	            
	            if (monitorSuppressed)
	            {
					final AutoExpiringActionRefreshToken tok = token;
					// The background task refreshes the suppression lease every half refresh
					// period for as long as mContinue is true, so the lease is renewed well before
					// each period ends during long reboot waits.
					mPlatformServices.getExecutor().execute(new Runnable() {
						@Override
						public void run()
						{
							while (mContinue)
							{
								tok.refresh();        /* Refresh the lease */
								GenUtil.sleep(tok.getRefreshPeriod() / 2);
							}
						}
		            });
					
					// The finally block stops the refresh loop even when cancellation throws out
					// of the iterations.
					try
					{
						//----Run the task------------------------------
						mData = new ArrayList<>();
						
						sendMessage("Measuring boot performce... (Total Interations:%s)", mIterations);
						
						// Iterations are numbered from 1 in messages and output file names, and a
						// failed iteration does not stop the loop.
						for (int i = 1; i <= mIterations; i++)
						{
							checkCancellationToken(cancellationToken);
							
							sendMessage("Begin boot performce measurement. Iteration %s/%s", i, mIterations);
							
							DoIteration(executionContext, device, task, cancellationToken, i, result);
							
							sendMessage("End boot performce measurement. Iteration %s/%s", i, mIterations);
						}
						//------------------------------------------------
						
						sendMessage("Measuring boot performce completed.");
						// mData is empty when every iteration failed; the fail count then makes
						// the task Failed.
						if (mData.isEmpty())
						{
							result.setMessage("No performce collected.");
						}
						else
						{
							long totalBootTime = 0;
							long totalFreeMemory = 0;
							long totalUsedMemory = 0;
							long totalLostMemory = 0;
							
							long avgBootTime = 0;
							long avgFreeMemory = 0;
							long avgUsedMemory = 0;
							long avgLostMemory = 0;
							long totalMemory = 0;
							
							// Total memory is taken from the first valid sample only, not
							// averaged.
							totalMemory = mData.get(0).mMemoryFree + mData.get(0).mMemoryUsed + mData.get(0).mMemoryLost;
							for (FSIOPERFDATA data : mData)
							{
								totalBootTime += data.mBootTime;
								totalFreeMemory += data.mMemoryFree;
								totalUsedMemory += data.mMemoryUsed;
								totalLostMemory += data.mMemoryLost;
							}
							
							// Averages use long integer division over the valid samples and
							// truncate. For example, boot times 8000, 8001 and 8003 sum to 24004,
							// which gives 8001.
							avgBootTime = (totalBootTime / mData.size());
							avgFreeMemory = (totalFreeMemory / mData.size());
							avgUsedMemory = (totalUsedMemory / mData.size());
							avgLostMemory = (totalLostMemory / mData.size());
							
							// Result data is sent only when a label is set. The four entries
							// always come in the order boot time, free, used, lost.
							if (mLabel != null)
							{
								IDeviceTaskExecutorResultData[] ret = new DeviceTaskExecutorResultData[4];
								
								DeviceTaskExecutorResultData dataBootTime = new DeviceTaskExecutorResultData();
		                        dataBootTime.setName("Boot Time");
		                        dataBootTime.setUnit("Millisecond");
		                        dataBootTime.setValue(avgBootTime);
		                        ret[0] = dataBootTime;
		                        
		                        DeviceTaskExecutorResultData dataFreeMemory = new DeviceTaskExecutorResultData();
		                        dataFreeMemory.setName("Free Memory");
		                        dataFreeMemory.setUnit("KB");
		                        dataFreeMemory.setValue(avgFreeMemory);
		                        ret[1] = dataFreeMemory;
		                        
		                        DeviceTaskExecutorResultData dataUsedMemory = new DeviceTaskExecutorResultData();
		                        dataUsedMemory.setName("Used Memory");
		                        dataUsedMemory.setUnit("KB");
		                        dataUsedMemory.setValue(avgUsedMemory);
		                        ret[2] = dataUsedMemory;
		                        
		                        DeviceTaskExecutorResultData dataLostMemory = new DeviceTaskExecutorResultData();
		                        dataLostMemory.setName("Lost Memory");
		                        dataLostMemory.setUnit("KB");
		                        dataLostMemory.setValue(avgLostMemory);
		                        ret[3] = dataLostMemory;
								
								sendResultData(ResultDataType.AndroidDeviceBootPerfData.value(), mLabel, ret);
							}
							
							//Update execution result.
							result.setMessage("Valid Iterations=%s, Average Boot Time=%sms, Total Memory=%sKB, Average Free Memory=%sKB, Average Used Memory=%sKB, Average Lost Memory=%sKB",
									mData.size(), avgBootTime, totalMemory, avgFreeMemory, avgUsedMemory, avgLostMemory);
						}
					}
					finally
					{
						mContinue = false;
					}
	            }
			}
		}
		
		// Any non-zero abort, fail or skip count makes the whole task Failed, so one failed
		// iteration among many fails it. A count that was never set may be null and is skipped.
		if(    (result.getAbortCount() != null && result.getAbortCount() != 0)
	    	|| (result.getFailCount()  != null && result.getFailCount()  != 0) 
	    	|| (result.getSkipCount()  != null && result.getSkipCount()  != 0)
		)
		{
			result.setResultLevel(ResultLevel.Failed);
		}
		else
		{
			result.setResultLevel(ResultLevel.Passed);
		}
	
		return result;
	}
}
