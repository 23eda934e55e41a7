/*
 * Copies files and folders from a device to the host. Task parsing is handed to a CopyFilesHelper,
 * which is given this executor and calls back into copyFile and copyDirectory. Device source paths
 * must be absolute while host destinations may be relative, and both may use environment variables
 * and system tokens. copyFile first tries a plain file pull. When the device reports that the
 * source is a directory, it switches to copyDirectory, which lists the files under it and pulls
 * each one back through copyFile.
 */
package com.ralrito.agent.task;

import com.android.ddmlib.SyncException;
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
 * Executor to execute the device task that copies files from a device to the host.
 */
public class GenericDeviceCopyFilesFromDeviceToHostExecutor extends DeviceTaskExecutorBase implements ICopyFileExecutor {
    private static final String SOURCES_PARAMETER_NAME = "Sources";
    private static final String DESTINATIONS_PARAMETER_NAME = "Destinations";
    private static final String OVERWRITE_PARAMETER_NAME = "Overwrite";

    private CopyFilesHelper mHelper;
    /**
     * Set at the start of each execute and read by the copy callbacks, which take no device
     * argument of their own.
     */
    ISmartDevice mDevice;

    public GenericDeviceCopyFilesFromDeviceToHostExecutor(IDeviceTaskExecutorPlatformServices platformServices){
        super(platformServices);

        // Sources, Destinations and Overwrite name the task parameters the helper reads; the
        // setters below fix which path forms each side accepts.
        mHelper = new CopyFilesHelper(this, SOURCES_PARAMETER_NAME, DESTINATIONS_PARAMETER_NAME, OVERWRITE_PARAMETER_NAME, true);
        mHelper.setDestinationAllowEnvironmentVariables(true);
        mHelper.setDestinationAllowRelativePath(true);
        mHelper.setDestinationAllowSystemTokens(true);
        mHelper.setSourceAllowEnvironmentVariables(true);
        mHelper.setSourceAllowRelativePath(false);
        mHelper.setSourceAllowSystemTokens(true);
    }
    
    @Override
    public DeviceTaskExecutionResult execute(IExecutionContext executionContext, ISmartDevice device, IDeviceTask task, ICancellationToken cancellationToken) throws TaskCancelledException {
        // Must be stored before the helper runs, since the callbacks it triggers use mDevice.
        mDevice = device;
        return mHelper.copy(executionContext, device, task, cancellationToken);
    }

    @Override
    public void copyDirectory(File source, File destination, boolean overwrite, ICancellationToken cancellationToken) throws IOException, TaskCancelledException {
        // The destination folder is created before listing, so even a source directory with no
        // files produces a folder on the host.
        if (!destination.exists() && !destination.mkdirs()) {
            throw new IOException("Failed to create destination directory.");
        }
        // getAllFiles yields full device paths; "." and ".." entries are skipped so the walk never
        // points back at itself or its parent.
        for (String childPath : mDevice.getAllFiles(source.getPath())) {
            File child = new File(childPath);
            if (child.getName().equals(".") || child.getName().equals("..")) continue;
            // The relative part drops the source path plus one separator. Example: source
            // "/sdcard/logs" and child "/sdcard/logs/a/b.txt" give "a/b.txt", which is copied to
            // destination/a/b.txt.
            String relativePath = child.getPath().substring(source.getPath().length() + 1);
            copyFile(child, new File(destination, relativePath), overwrite, cancellationToken);
        }
    }

    @Override
    public void copyFile(File source, File destination, boolean overwrite, ICancellationToken cancellationToken) throws IOException, TaskCancelledException {
        // Cancellation is checked once per file, so a large tree stops between files rather than
        // partway through one.
        checkCancellationToken(cancellationToken);

        String sourceFile = source.getPath();
        String destinationFile = destination.getAbsolutePath();
        // Only an existing file is kept; an existing folder is copied into file by file.
        if (destination.isFile() && !overwrite) {
            sendMessage("Destination file exists. Skipped. Source=%s, Destination=%s", sourceFile, destinationFile);
            return;
        }
        try {
            sendMessage("Copying file from device... Source=%s, Destination=%s", sourceFile, destinationFile);
            mDevice.copyFileFromDevice(sourceFile, destinationFile);
            sendMessage("Copying file from device succeeded. Source=%s, Destination=%s", sourceFile, destinationFile);

        } catch (DeviceActionException ex) {
            // A SyncException whose message is "Is a directory" means the source is a folder, so
            // the code falls back to a recursive copy. Any other error is rethrown as an
            // IOException with the cause's message when there is one.
            if (ex.getCause() != null && ex.getCause() instanceof SyncException && "Is a directory".equalsIgnoreCase(ex.getCause().getMessage())) {
                sendMessage("Copying file from device failed because the source directory folder. Copying it as a directory... Source=%s, Destination=%s", sourceFile, destinationFile);
                copyDirectory(source, destination, overwrite, cancellationToken);
            } else {
                sendMessage("Copying file from device failed. Source=%s, Destination=%s", sourceFile, destinationFile);
                throw new IOException(ex.getCause() == null ? ex.getMessage() : ex.getCause().getMessage());
            }
        }
    }
}
