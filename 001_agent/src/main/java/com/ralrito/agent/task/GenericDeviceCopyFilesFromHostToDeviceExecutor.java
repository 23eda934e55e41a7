/*
 * Copies files and folders from the host to a device. A CopyFilesHelper parses the Sources,
 * Destinations and Overwrite parameters and calls back into copyFile and copyDirectory. Host
 * sources may be relative while device destinations must be absolute. copyDirectory walks the host
 * tree recursively and sends each regular file through copyFile, which pushes it to the device and
 * turns device errors into an IOException.
 */
package com.ralrito.agent.task;

import com.ralrito.agent.common.IDeviceTaskExecutorPlatformServices;
import com.ralrito.agent.extension.DeviceActionException;
import com.ralrito.agent.extension.DeviceTaskExecutionResult;
import com.ralrito.agent.extension.ICancellationToken;
import com.ralrito.agent.extension.IDeviceTask;
import com.ralrito.agent.extension.IExecutionContext;
import com.ralrito.agent.extension.ISmartDevice;
import com.ralrito.agent.extension.TaskCancelledException;

import java.io.File;
import java.io.IOException;

/**
 * Executor to execute the device task that copies files from the host to a device.
 */
public class GenericDeviceCopyFilesFromHostToDeviceExecutor extends DeviceTaskExecutorBase implements ICopyFileExecutor{
    private static final String SOURCES_PARAMETER_NAME = "Sources";
    private static final String DESTINATIONS_PARAMETER_NAME = "Destinations";
    private static final String OVERWRITE_PARAMETER_NAME = "Overwrite";

    private CopyFilesHelper mHelper;
    /**
     * Stored by execute before the helper runs, because both callbacks reach the device only
     * through this field.
     */
    ISmartDevice mDevice;

    public GenericDeviceCopyFilesFromHostToDeviceExecutor(IDeviceTaskExecutorPlatformServices platformServices){
        super(platformServices);

        mHelper = new CopyFilesHelper(this, SOURCES_PARAMETER_NAME, DESTINATIONS_PARAMETER_NAME, OVERWRITE_PARAMETER_NAME, true);
        mHelper.setDestinationAllowEnvironmentVariables(true);
        mHelper.setDestinationAllowRelativePath(false);
        mHelper.setDestinationAllowSystemTokens(true);
        mHelper.setSourceAllowEnvironmentVariables(true);
        mHelper.setSourceAllowRelativePath(true);
        mHelper.setSourceAllowSystemTokens(true);
    }

    @Override
    public DeviceTaskExecutionResult execute(IExecutionContext executionContext, ISmartDevice device, IDeviceTask task, ICancellationToken cancellationToken) throws TaskCancelledException {
        mDevice = device;
        return mHelper.copy(executionContext, device, task, cancellationToken);
    }

    @Override
    public void copyDirectory(File source, File destination, boolean overwrite, ICancellationToken cancellationToken) throws IOException, TaskCancelledException {
        // listFiles returns null when the source is not a directory or cannot be read. That case
        // is reported as an IOException rather than treated as an empty folder.
        File[] children = source.listFiles();
        if(children == null){
            throw new IOException("Failed to list source directory.");
        }
        // Each child keeps its name under destination. Example: with source "data", the file
        // "data/x/y.txt" recurses through folder x and lands at destination/x/y.txt.
        for(File child : children){
            if(child.isDirectory()) {
                copyDirectory(child, new File(destination, child.getName()), overwrite, cancellationToken);
            }
            else{
                copyFile(child, new File(destination, child.getName()), overwrite, cancellationToken);
            }
        }
    }

    @Override
    public void copyFile(File source, File destination, boolean overwrite, ICancellationToken cancellationToken) throws IOException, TaskCancelledException {
        // Checked before every file, so a cancel takes effect between files and escapes the whole
        // walk as TaskCancelledException.
        checkCancellationToken(cancellationToken);

        String sourceFile = source.getAbsolutePath();
        String destinationFile = destination.getPath();
        try {
            sendMessage("Copying file to device... Source=%s, Destination=%s", sourceFile, destinationFile);
            mDevice.copyFileToDevice(sourceFile, destinationFile);
            sendMessage("Copying file to device succeeded. Source=%s, Destination=%s", sourceFile, destinationFile);

        } catch (DeviceActionException ex) {
            sendMessage("Copying file to device failed. Source=%s, Destination=%s", sourceFile, destinationFile);
            // The cause's message is preferred over the wrapper's when a cause is present.
            throw new IOException(ex.getCause() == null ? ex.getMessage() : ex.getCause().getMessage());
        }
    }
}
