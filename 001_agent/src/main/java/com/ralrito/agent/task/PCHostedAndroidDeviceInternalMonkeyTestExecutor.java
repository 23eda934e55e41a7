/*
 * Checks a monkey task's package, label and duration parameters. It then runs the Android monkey
 * command on a single helper thread while the calling thread polls every 30 seconds for three
 * exits: the command finishing early, outer cancellation, or the duration deadline. The base
 * class's logcat and runtime-error listeners run for the whole test, and a finally block stops
 * them and shuts the executor down. When the run ends Passed or Failed, the base class's ANR,
 * crash, runtime-error and fatal-error counts and the elapsed minutes are sent as result data and
 * written to a summary file. The fields mStart, mEnd, mDuration, mPackageName and mLabel are
 * per-run instance state written both by execute and by its helper thread.
 */
package com.ralrito.agent.task;

import com.ralrito.agent.common.IDeviceTaskExecutorPlatformServices;
import com.ralrito.agent.device.PCHostedAndroidDevice;
import com.ralrito.agent.extension.CancellationTokenSource;
import com.ralrito.agent.extension.DeviceTaskExecutionResult;
import com.ralrito.agent.extension.DeviceTaskExecutorResultData;
import com.ralrito.agent.extension.ICancellationToken;
import com.ralrito.agent.extension.IDeviceTask;
import com.ralrito.agent.extension.IDeviceTaskExecutorResultData;
import com.ralrito.agent.extension.IExecutionContext;
import com.ralrito.agent.extension.ISmartDevice;
import com.ralrito.agent.extension.ResultLevel;
import com.ralrito.agent.extension.TaskCancelledException;

import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/*
 * Device task executor for monkey test on PC hosted android device
 */
public class PCHostedAndroidDeviceInternalMonkeyTestExecutor extends PCHostedAndroidDeviceMonkeyTestExecutorBase {
	
	private static final String PACKAGENAME_PARAMETER_NAME = "PackageName";
	private static final String DURATION_PARAMETER_NAME = "Duration";
	private static final String LABEL_PARAMETER_NAME = "Label";
	/**
	 * Checked after token substitution, so a label counts at its expanded length; anything longer
	 * aborts the task.
	 */
	private static final int LABEL_PARAMETER_MAX_LEN = 100;
	
	private String mPackageName = null;
	private int mDuration = 0;
	private String mLabel = null;
	/**
	 * mStart is set on the helper thread when the monkey run begins. mEnd is set by the polling
	 * loop on whichever exit it takes, and the two are subtracted for the reported execution time.
	 */
	private Date mStart = null;
	private Date mEnd = null;

	public PCHostedAndroidDeviceInternalMonkeyTestExecutor(
			IDeviceTaskExecutorPlatformServices platformServices) {
		super(platformServices);
	}
	
	/**
	 * Parses the Duration parameter, in minutes, into mDuration. A value that does not parse
	 * leaves mDuration unchanged, which is 0 on a new instance and then fails the positive check.
	 * On failure it marks the result Aborted with abort count 1 and returns false, so execute
	 * skips the run.
	 */
	private boolean getDuration(IExecutionContext executionContext, IDeviceTask task, DeviceTaskExecutionResult result) {
		String message = null;
		String durationStr = task.getParameters().get(DURATION_PARAMETER_NAME);
		
		try {
			mDuration = Integer.parseInt(durationStr);
		}
		catch (NumberFormatException ex) {			
		}
		
		// Example: "0" or "-5" gets the positive-integer message. With getTimeout() of 30, "45"
		// gets the timeout message, and the two numbers are compared directly with no unit
		// conversion.
		if (mDuration <= 0) {
			message = String.format("Parameter '%s' must be a positive integer.", DURATION_PARAMETER_NAME);
		} else if (mDuration > task.getTimeout()) {
			message = String.format("Parameter '%s' must be shorter than the timeout setting of the task.", DURATION_PARAMETER_NAME);
		}
		
		if(message != null) {
			result.setResultLevel(ResultLevel.Aborted);
			result.setAbortCount(1);
			result.setMessage(message);
			return false;
		}
		else {
			return true;
		}
	}
	
	@Override
	public DeviceTaskExecutionResult execute(final IExecutionContext executionContext,
			final ISmartDevice device, final IDeviceTask task,
			ICancellationToken cancellationToken) throws TaskCancelledException {

		// The result starts as Passed, and each failed check downgrades it. The nested else chain
		// means the monkey run only happens when every check has passed.
		final DeviceTaskExecutionResult result = new DeviceTaskExecutionResult();
		result.setResultLevel(ResultLevel.Passed);	
		
		// verify parameters
		if(!super.verifyParameters(executionContext, task, result)) {
			// fail fast
		}
		else {
			// Parameter PackageName
			mPackageName = task.getParameters().get(PACKAGENAME_PARAMETER_NAME);
			if (mPackageName != null && mPackageName.trim().isEmpty()) {
				mPackageName = null; // space or empty is considered to be no package name given. So system is monkeying.
			}
			
			// With no package given, the install check is skipped and monkey runs against the
			// whole device; otherwise verifyPackageInstalled must succeed before anything else
			// runs.
			if (mPackageName == null ||
					super.verifyPackageInstalled((PCHostedAndroidDevice)device, mPackageName, result)) {
			
			// Parameter Label
			if(!super.verifyRequiredParameter(task, LABEL_PARAMETER_NAME, result)) {
				// this check is used to run valid but empty check for required parameter
			}
			else {
				mLabel = task.getParameters().get(LABEL_PARAMETER_NAME);
				mLabel = GenUtil.substituteSystemTokens(executionContext, mLabel);
				if (mLabel != null && !mLabel.isEmpty()) {
					// for some sequence dependent variables, cannot be done at submit time, so need to do at run-time again
					mLabel = GenUtil.substituteSystemTokens(executionContext, mLabel);
				}
				
				if(mLabel.length() > LABEL_PARAMETER_MAX_LEN){
					result.setResultLevel(ResultLevel.Aborted);	
					result.setAbortCount(1);
					result.setMessage("Parameter '%s' must be less than %s characters in length.", LABEL_PARAMETER_NAME, LABEL_PARAMETER_MAX_LEN);
				}
				
				// Parameter Duration
				else if(!super.verifyRequiredParameter(task, DURATION_PARAMETER_NAME, result)) {
								// this check is used to run valid but empty check for required parameter
							}
							else if(!getDuration(executionContext, task, result))  { // mDuration unit: minute
								// continue checking validity
							}
							else {
								// run task
								final long endEpoch = (new Date()).getTime() + mDuration*60*1000;
								// The deadline above is now plus Duration converted to
								// milliseconds, e.g. 10 gives 10*60*1000 = 600000 ms. The command
								// becomes "monkey -p <package> " followed by mArgsString, or just
								// "monkey " plus the arguments when no package is given.
								final String command = String.format("monkey %s%s",
										mPackageName == null? "" : "-p " +mPackageName + " ",
										mArgsString);
			
								final PCHostedAndroidDevice androidDevice = (PCHostedAndroidDevice)device;
								// This cancellation source is separate from the caller's token, so
								// the polling loop can stop the helper on either the deadline or
								// an outer cancellation.
								final CancellationTokenSource monkeyTaskCTS = new CancellationTokenSource();
								final ICancellationToken monkeyTaskCT = monkeyTaskCTS.getToken();
								final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
												
								try {
									// capture logcat
									super.enableAutoSaveLogCatLog(); // enable auto saving of logcat and runtime error (ANR and FC)
									// The listeners start before the monkey thread is submitted,
									// so output from the very start is captured; their files are
									// named from the task id plus "_monkeytest".
									super.startListenLogCatLog(executionContext.getOutputDir(), task.getId() + "_monkeytest", androidDevice, mLogLevel);
									super.enableAutoSaveRuntimeError(); 
									super.startListenRuntimeError(executionContext.getOutputDir(), task.getId() + "_monkeytest", androidDevice);
									
									Future<?> thread = executor.submit(new Runnable() {	

										@Override
										public void run() {

											mStart = new Date();
											// Runs the command through the six-argument execute
											// overload, which gets the helper's own token and
											// writes into the same result object the polling loop
											// reads.
											PCHostedAndroidDeviceInternalMonkeyTestExecutor.this.execute(executionContext, androidDevice,task, monkeyTaskCT, command, result);
										}});							

									// run tests for given duration
									for(;;) { 
										// If monkey ends on its own before the deadline, that
										// counts as a failure.
										if (thread.isDone()) {
											mEnd = new Date();
											// The downgrade applies only while the result is still
											// Passed, so any failure level the helper thread
											// already set is kept.
											if (result.getResultLevel() == ResultLevel.Passed) {
												result.setResultLevel(ResultLevel.Failed);
												result.setFailCount(1);
												result.setMessage("Monkey finished before the duration ended.");
											}
											break; 
										}									
										else if(cancellationToken.isCancellationRequested()) {																			
											mEnd = new Date();							
											// The cancellation path cancels the helper token,
											// reboots the device to stop monkey, interrupts the
											// thread, and reports Aborted with the fail count
											// reset.
											monkeyTaskCTS.cancel(); // notify the helper thread to cancel running
											this.sendMessage("Execution was cancelled. Cancelling...");
											// rebooting
											this.rebootDevice(executionContext, device, task);
											assert(result.getResultLevel() == ResultLevel.Passed);
											thread.cancel(true);
											result.setAbortCount(1);
											result.setFailCount(0);
											result.setMessage("Execution is aborted.");
											result.setResultLevel(ResultLevel.Aborted);
											break;
										}
										else if(new Date().getTime() > endEpoch) {
											mEnd = new Date();
											// The deadline path uses the same stop sequence as
											// cancellation, but reaching the full duration is
											// reported as Passed with pass count 1.
											monkeyTaskCTS.cancel(); // notify the helper thread to cancel running
											this.sendMessage("Execution completed. Stopping monkey...");
											// rebooting
											this.rebootDevice(executionContext, device, task);
											assert(result.getResultLevel() == ResultLevel.Passed);
											thread.cancel(true);
											result.setPassCount(1);
											result.setFailCount(0);																			
											result.setResultLevel(ResultLevel.Passed);
											break;
										}
										else {
											// Because the loop polls every 30 seconds, the
											// deadline or a cancellation can be noticed up to 30
											// seconds late.
											this.sendMessage("Still running...");
											// wait for 30 sec
											GenUtil.sleep(1000 * 30);
										}
									}
								} finally {
									// This runs on every exit, including exceptions. It waits up
									// to 10 seconds for the helper thread to end after shutdown
									// and ignores an interrupt during that wait.
									super.stopListenLogCatLog();
									super.stopListenRuntimeError();
									if(executor != null) {
										executor.shutdown();
										try {
											executor.awaitTermination(10000, TimeUnit.MILLISECONDS);
										} catch (InterruptedException e) {			
										}
									}
								}
							}
			}
			}
		}

		// submit result data
		if(result.getResultLevel() == ResultLevel.Passed || result.getResultLevel() == ResultLevel.Failed)
		{		    					
			// Integer division truncates to whole minutes, e.g. 9 min 59 s gives 9. It relies on
			// mStart and mEnd both having been set during the run.
			long executionTime = ((mEnd.getTime() - mStart.getTime())/(1000*60)); // minute														
			// The five entries go out in a fixed order: ANR, crash, runtime error, fatal error,
			// then duration.
			IDeviceTaskExecutorResultData[] monkeyResultData = new DeviceTaskExecutorResultData[5];

			monkeyResultData[0] = new DeviceTaskExecutorResultData();
			((DeviceTaskExecutorResultData)monkeyResultData[0]).setName("ANR Count");
	    	((DeviceTaskExecutorResultData)monkeyResultData[0]).setUnit("Number");
	    	((DeviceTaskExecutorResultData)monkeyResultData[0]).setValue((long)mAnrCount);
	    	
	    	monkeyResultData[1] = new DeviceTaskExecutorResultData();
	    	((DeviceTaskExecutorResultData)monkeyResultData[1]).setName("Crash Count");
	    	((DeviceTaskExecutorResultData)monkeyResultData[1]).setUnit("Number");
	    	((DeviceTaskExecutorResultData)monkeyResultData[1]).setValue((long)mCrashCount);
			
	    	monkeyResultData[2] = new DeviceTaskExecutorResultData();
	    	((DeviceTaskExecutorResultData)monkeyResultData[2]).setName("Runtime Error Count");
	    	((DeviceTaskExecutorResultData)monkeyResultData[2]).setUnit("Number");
	    	((DeviceTaskExecutorResultData)monkeyResultData[2]).setValue((long)mRuntimeErrCount);
	    	
	    	monkeyResultData[3] = new DeviceTaskExecutorResultData();
	    	((DeviceTaskExecutorResultData)monkeyResultData[3]).setName("Fatal Error Count");
	    	((DeviceTaskExecutorResultData)monkeyResultData[3]).setUnit("Number");
	    	((DeviceTaskExecutorResultData)monkeyResultData[3]).setValue((long)mFatalErrCount);
			
	    	monkeyResultData[4] = new DeviceTaskExecutorResultData();
	    	((DeviceTaskExecutorResultData)monkeyResultData[4]).setName("Duration");
	    	((DeviceTaskExecutorResultData)monkeyResultData[4]).setUnit("Minute");
	    	((DeviceTaskExecutorResultData)monkeyResultData[4]).setValue(executionTime);	    
	    	
	    	// Device-wide runs and single-package runs are reported under different summary data
	    	// types, both keyed by the label.
	    	if( mPackageName == null){
	    		super.sendResultData(ResultDataType.AndroidDeviceMonkeySummaryData.value(), mLabel, monkeyResultData);
	    	}
	    	else{
				super.sendResultData(ResultDataType.AndroidAppMonkeySummaryData.value(), mLabel, monkeyResultData);
			}
	    			
			// The summary replaces the result message and embeds the earlier message at its end,
			// so the reason for a failure or abort is kept.
			String message = String.format("TargetDuration=%s minutes, Execution Time=%s minutes, " +
													"Anr Count=%s, Crash Count=%s, Runtime Error Count=%s, Fatal Error Count=%s, " +
													"Message=%s",
												mDuration, executionTime,
												mAnrCount, mCrashCount, mRuntimeErrCount, mFatalErrCount,												
												result.getMessage());
			
			this.saveOutputFile(executionContext.getOutputDir(), task.getId() + "_monkeytest_summary.log", message);
			result.setMessage(message);
		}
			
		return result;		
	}

}
