/*
 * When the task has a non-empty LogAccessString parameter, packs every file under the execution
 * output directory into output.zip in the task working directory and uploads that archive as a
 * block blob to the URI given by the parameter. execute walks the directory with generateFileList
 * to get relative paths, hands them to zipOutputDir, then passes the archive to uploadOutputFile.
 * Both helpers report failure by writing Failed, a fail count and a message into the result object
 * they share with execute. Cancellation is checked before each file is zipped and again before the
 * upload. If the parameter is absent or empty, nothing is done and the task passes.
 */
package com.ralrito.agent.task;

import com.microsoft.azure.storage.blob.CloudBlockBlob;
import com.ralrito.agent.common.IDeviceTaskExecutorPlatformServices;
import com.ralrito.agent.extension.DeviceTaskExecutionResult;
import com.ralrito.agent.extension.ICancellationToken;
import com.ralrito.agent.extension.IDeviceTask;
import com.ralrito.agent.extension.IExecutionContext;
import com.ralrito.agent.extension.ISmartDevice;
import com.ralrito.agent.extension.ResultLevel;
import com.ralrito.agent.extension.TaskCancelledException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PCHostJobCleanupExecutor extends DeviceTaskExecutorBase {

	public PCHostJobCleanupExecutor(IDeviceTaskExecutorPlatformServices platformServices) {
		super(platformServices);
	}
	
	/**
	 * Its value is parsed as the blob URI for the upload.
	 */
	private static final String LOGACCESSSTRING_PARAMETER_NAME = "LogAccessString";

	@Override
	public DeviceTaskExecutionResult execute(IExecutionContext executionContext, ISmartDevice device,
			IDeviceTask task, ICancellationToken cancellationToken) throws TaskCancelledException {

		DeviceTaskExecutionResult result = new DeviceTaskExecutionResult();
		result.setResultLevel(ResultLevel.Passed);

		String logAccessString = task.getParameters().get(LOGACCESSSTRING_PARAMETER_NAME);
		if (logAccessString != null && !logAccessString.isEmpty()) {
	
			File outputDir = new File(executionContext.getOutputDir());
			// listFiles() returns null when the path is not a readable directory, so this branch
			// covers a plain file as well as a missing or empty directory; in each case the task
			// still passes.
			if(!outputDir.exists() || outputDir.listFiles()==null || outputDir.listFiles().length==0) {
				sendMessage("No file in output directory.");
			}else {
				
				List<String> fileList = new ArrayList<>();
				generateFileList(executionContext.getOutputDir() ,outputDir,fileList);	
				
				// Checked only when assertions are enabled; a directory that holds only empty
				// subdirectories gives an empty list here.
				assert(fileList.size()!=0);
				
				String zipFile = "output.zip";		
				sendMessage("Compressing output directory...");
				if (!zipOutputDir(executionContext.getOutputDir(), new File(executionContext.getTaskWorkingDir(), zipFile).getAbsolutePath(), fileList, result, cancellationToken)) {
					sendMessage("Compress output directory failed.");
				} else {
					sendMessage("Compressing output directory succeeded.");
	
					// Throws TaskCancelledException out of execute, so a cancelled task never
					// uploads.
					checkCancellationToken(cancellationToken);
	
					// upload output.zip to server
					sendMessage("Uploading output file to server...");
					if (!uploadOutputFile(new File(executionContext.getTaskWorkingDir(), zipFile), zipFile, logAccessString, result, cancellationToken)) {
						sendMessage("Uploading output file to server failed.");
					} else {
						sendMessage("Uploading output file to server succeeded.");
					}
				}
			}
		}

		// The pass count is set only if neither helper downgraded the level; on failure they have
		// already set the fail count.
		if (result.getResultLevel() == ResultLevel.Passed) {
			result.setPassCount(1);
		}

		sendProgress(100, "Task Completed");
		return result;
	}

	/**
	 * Each entry is named with the last folder of sourceDir as a prefix, e.g. sourceDir /run/out
	 * and file logs/a.txt give the entry out/logs/a.txt. Returns false after marking the result
	 * Failed on any IOException; a TaskCancelledException propagates after the zip stream is
	 * closed.
	 */
	public boolean zipOutputDir(String sourceDir, String zipFile, List<String> fileList, DeviceTaskExecutionResult result, ICancellationToken cancellationToken)
			throws TaskCancelledException {

		byte[] buffer = new byte[1024];
		String source = "";
		FileOutputStream outputStream = null;
		ZipOutputStream zipOutputStream = null;
		
		try {

			try {
				// With no separator in sourceDir, lastIndexOf gives -1 and the whole string is
				// kept.
				source = sourceDir.substring(sourceDir.lastIndexOf(File.separator) + 1, sourceDir.length());
			} catch (Exception e) {
				source = sourceDir;
			}

			outputStream = new FileOutputStream(zipFile);
			zipOutputStream = new ZipOutputStream(outputStream);
			FileInputStream inputStream = null;
			
			for (String file : fileList) {

				checkCancellationToken(cancellationToken);

				ZipEntry zipEntry = new ZipEntry(source + File.separator + file);
				// putNextEntry closes the entry before it, so only the last entry needs the
				// closeEntry call after the loop.
				zipOutputStream.putNextEntry(zipEntry);
				try {
					inputStream = new FileInputStream(sourceDir + File.separator + file);
					int len;
					// Copies in 1024-byte chunks until read returns -1 at end of file.
					while ((len = inputStream.read(buffer)) > 0) {
						zipOutputStream.write(buffer, 0, len);
					}
				} finally {
					GenUtil.safeClose(inputStream);
				}
			}
			
			zipOutputStream.closeEntry();
			return true;
			
		} catch (IOException e) {
			e.printStackTrace();
			result.setResultLevel(ResultLevel.Failed);
			result.setFailCount(1);
			result.setMessage("Failed to compress the output directory. " + GenUtil.formatException(e));
			return false;
		} finally {
			// Closing the zip stream writes the archive's central directory and closes the file
			// stream under it.
			GenUtil.safeClose(zipOutputStream);
		}
	}
	
	/**
	 * Recurses depth first, adding files to the list it was given and returning that same list.
	 */
	private List<String> generateFileList(String sourceFolder, File node, List<String> fileList) {  
		
		if (node.isFile()) {
			fileList.add(generateZipEntry(sourceFolder, node.toString()));
		}
		if (node.isDirectory()) {
			String[] subNote = node.list();
			for (String filename : subNote) {
				generateFileList(sourceFolder, new File(node, filename) ,fileList);
			}
		}
		return fileList;
	}

	private String generateZipEntry(String sourceFolder, String file) {
		return file.substring(sourceFolder.length()+1, file.length());
	}

	/**
	 * Streams the archive with its known length; any exception, from a malformed URI or from the
	 * storage call, becomes a Failed result instead of propagating.
	 */
	private boolean uploadOutputFile(File zipFile, String zipFileName, String blobSAS, 
		DeviceTaskExecutionResult result, ICancellationToken cancellationToken) {
		try {
			CloudBlockBlob blob = new CloudBlockBlob(new URI(blobSAS));
			try (FileInputStream inputStream = new FileInputStream(zipFile)) {
				blob.upload(inputStream, zipFile.length());
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			result.setResultLevel(ResultLevel.Failed);
			result.setFailCount(1);
			result.setMessage("Failed to upload the output file to server. " + GenUtil.formatException(e));
			return false;
		}
	}
}
