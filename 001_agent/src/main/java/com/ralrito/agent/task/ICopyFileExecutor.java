/*
 * Declares the two copy operations that copy tasks implement, one for a single file and one for a
 * directory tree. Each takes an overwrite flag and a cancellation token, and can throw IOException
 * or TaskCancelledException.
 */
package com.ralrito.agent.task;

import com.ralrito.agent.extension.ICancellationToken;
import com.ralrito.agent.extension.TaskCancelledException;

import java.io.File;
import java.io.IOException;

interface ICopyFileExecutor
{
    public void copyFile(File sourceFile, File targetFile, boolean overwrite, ICancellationToken cancellationToken) throws IOException, TaskCancelledException;
    public void copyDirectory(File sourceDirectory, File targetDirectory, boolean overwrite, ICancellationToken cancellationToken) throws IOException, TaskCancelledException;
}
