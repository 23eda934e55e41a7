/*
 * Copies files and directory trees on the host PC as a task. execute hands the whole job to a
 * CopyFilesHelper, built with this object as its copier and with the Sources, Destinations and
 * Overwrite parameter names. The constructor lets both source and destination use environment
 * variables, relative paths and system tokens. copyDirectory walks a source tree recursively and
 * passes each regular file to copyFile, which streams the bytes and reports progress messages.
 */
package com.ralrito.agent.task;

import com.ralrito.agent.common.IDeviceTaskExecutorPlatformServices;
import com.ralrito.agent.extension.DeviceTaskExecutionResult;
import com.ralrito.agent.extension.ICancellationToken;
import com.ralrito.agent.extension.IDeviceTask;
import com.ralrito.agent.extension.IExecutionContext;
import com.ralrito.agent.extension.ISmartDevice;
import com.ralrito.agent.extension.TaskCancelledException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PCHostCopyFilesExecutor extends DeviceTaskExecutorBase implements ICopyFileExecutor
{
    private static final String SOURCES_PARAMETER_NAME = "Sources";
    private static final String DESTINATIONS_PARAMETER_NAME = "Destinations";
    private static final String OVERWRITE_PARAMETER_NAME = "Overwrite";
    /**
     * Field initialisers run before the constructor body, so the helper already exists when the
     * setters below configure it.
     */
    private CopyFilesHelper mHelper = new CopyFilesHelper(this, SOURCES_PARAMETER_NAME, DESTINATIONS_PARAMETER_NAME,
            OVERWRITE_PARAMETER_NAME, false);

    public PCHostCopyFilesExecutor(IDeviceTaskExecutorPlatformServices platformServices)
    {
        super(platformServices);
        mHelper.setDestinationAllowEnvironmentVariables(true);
        mHelper.setDestinationAllowRelativePath(true);
        mHelper.setDestinationAllowSystemTokens(true);
        mHelper.setSourceAllowEnvironmentVariables(true);
        mHelper.setSourceAllowRelativePath(true);
        mHelper.setSourceAllowSystemTokens(true);
    }

    @Override
    public void copyFile(File sourceFile, File targetFile, boolean overwrite, ICancellationToken cancellationToken) throws IOException, TaskCancelledException
    {
        sendMessage("Copying file... Source=%s, Destination=%s", sourceFile.getAbsoluteFile(), targetFile.getAbsolutePath());

        // Missing parent directories are created before the overwrite check, so they exist even
        // when the file itself is then skipped.
        File parentPath = targetFile.getParentFile();
        if (!parentPath.exists())
        {
            if (!parentPath.mkdirs())
            {
                throw new IOException("Failed to create destination directory.");
            }
        }
        // With overwrite false, an existing target is left untouched and reported as skipped
        // rather than treated as an error.
        if (targetFile.exists() && !overwrite)
        {
            sendMessage("Destination file exists. Skipped. Source=%s, Destination=%s", sourceFile.getAbsoluteFile(), targetFile.getAbsolutePath());
            return;
        }

        final int bufferSize = 100 * 1024;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try
        {
            inputStream = new FileInputStream(sourceFile);
            outputStream = new FileOutputStream(targetFile);
            byte[] buffer = new byte[bufferSize];
            int length;
            // The cancellation check runs before each chunk is written, so a cancel request stops
            // the copy between 100 KiB chunks.
            while ((length = inputStream.read(buffer)) > 0)
            {
                checkCancellationToken(cancellationToken);
                outputStream.write(buffer, 0, length);
            }
        }
        finally
        {
            if (inputStream != null)
            {
                inputStream.close();
            }
            if (outputStream != null)
            {
                outputStream.close();
            }
        }

        sendMessage("Copying file succeeded. Source=%s, Destination=%s", sourceFile.getAbsoluteFile(), targetFile.getAbsolutePath());
    }

    @Override
    public void copyDirectory(File sourceDirectory, File targetDirectory, boolean overwrite, ICancellationToken cancellationToken) throws IOException, TaskCancelledException
    {
        // The target directory is created even for an empty source, so the shape of the tree is
        // kept.
        if (!targetDirectory.exists())
        {
            if (!targetDirectory.mkdirs())
            {
                throw new IOException("Failed to create destination directory.");
            }
        }
        File[] files = sourceDirectory.listFiles();
        // listFiles returns null when the source is not a directory or cannot be read, and that
        // case is reported as an IOException.
        if (files == null)
        {
            throw new IOException("Failed to list source directory.");
        }
        // Each entry keeps its name under the target: for example, source/a.txt and
        // source/sub/b.txt become target/a.txt and target/sub/b.txt.
        for (File f : files)
        {
            if (f.isDirectory())
            {
                copyDirectory(f, new File(targetDirectory, f.getName()), overwrite, cancellationToken);
            }
            else
            {
                File targetFile = new File(targetDirectory, f.getName());
                copyFile(f, targetFile, overwrite, cancellationToken);
            }
        }
    }

    @Override
    public DeviceTaskExecutionResult execute(IExecutionContext executionContext, ISmartDevice device, IDeviceTask task, ICancellationToken cancellationToken)
            throws TaskCancelledException
    {
        return mHelper.copy(executionContext, device, task, cancellationToken);
    }

}
