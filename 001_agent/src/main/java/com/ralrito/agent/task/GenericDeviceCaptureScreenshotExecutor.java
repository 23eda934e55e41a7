/*
 * Captures a device screenshot into the file named by the OutputFile task parameter. A relative
 * name is resolved against the execution output directory, and the parent folders are created
 * first. A missing parameter or a folder that cannot be created aborts the task, a capture or save
 * error fails it, and only an unchanged Passed level earns a pass count of 1.
 */
package com.ralrito.agent.task;

import com.ralrito.agent.common.IDeviceTaskExecutorPlatformServices;
import com.ralrito.agent.extension.DeviceActionException;
import com.ralrito.agent.extension.DeviceTaskExecutionResult;
import com.ralrito.agent.extension.ICancellationToken;
import com.ralrito.agent.extension.IDeviceTask;
import com.ralrito.agent.extension.IExecutionContext;
import com.ralrito.agent.extension.ISmartDevice;
import com.ralrito.agent.extension.ResultLevel;
import com.ralrito.agent.extension.TaskCancelledException;

import java.io.File;
import java.io.IOException;

/**
 * Executor to execute the device task that captures a screenshot of a device.
 */
public class GenericDeviceCaptureScreenshotExecutor extends DeviceTaskExecutorBase {
    private static final String OUTPUTFILE_PARAMETER_NAME = "OutputFile";

    public GenericDeviceCaptureScreenshotExecutor(IDeviceTaskExecutorPlatformServices platformServices){
        super(platformServices);
    }
    
    @Override
    public DeviceTaskExecutionResult execute(IExecutionContext executionContext, ISmartDevice device, IDeviceTask task, ICancellationToken cancellationToken) throws TaskCancelledException {
        DeviceTaskExecutionResult result = new DeviceTaskExecutionResult();
        result.setResultLevel(ResultLevel.Passed);

        // When this is false, verifyRequiredParameter has already set the Aborted level and
        // message, so execution falls through to the final check.
        if(verifyRequiredParameter(task, OUTPUTFILE_PARAMETER_NAME, result)){
            String outputFile = task.getParameters().get(OUTPUTFILE_PARAMETER_NAME);
            String outputPath = outputFile;
            File tmp = new File(outputFile);
            // Example: OutputFile "shots/home.png" with output directory "/out" becomes
            // "/out/shots/home.png". An absolute OutputFile is used as given.
            if(!tmp.isAbsolute()){
                outputPath = new File(executionContext.getOutputDir(), outputFile).getAbsolutePath();
            }
            tmp = new File(outputPath);
            if(!tmp.getParentFile().exists() && !tmp.getParentFile().mkdirs()){
                result.setResultLevel(ResultLevel.Aborted);
                result.setAbortCount(1);
                result.setMessage("Failed to create output directory.");
            }
            else{
                try{
                    // The device receives the file name and its folder separately, here "home.png"
                    // and "/out/shots".
                    device.captureScreenshot(tmp.getName(), tmp.getParentFile().getAbsolutePath());
                }
                catch(DeviceActionException ex){
                    result.setResultLevel(ResultLevel.Failed);
                    result.setFailCount(1);
                    // The message prefers the cause's text and falls back to the exception's own
                    // message when there is no cause.
                    result.setMessage("Failed to capture screenshot. %s", ex.getCause() == null ? ex.getMessage() : ex.getCause().getMessage());
                }
                catch(IOException ex){
                    result.setResultLevel(ResultLevel.Failed);
                    result.setFailCount(1);
                    result.setMessage("Failed to save screenshot. %s", ex.getCause() == null ? ex.getMessage() : ex.getCause().getMessage());
                }

            }

        }

        // Every failure path moves the level away from Passed, so the pass count is set only after
        // a successful capture.
        if(result.getResultLevel() == ResultLevel.Passed){
            result.setPassCount(1);
        }

        return result;
    }
}
