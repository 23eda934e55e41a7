package com.ralrito.agent.common;

import com.microsoft.azure.storage.StorageException;
import com.ralrito.agent.extension.ICancellationToken;
import com.ralrito.agent.extension.IJobPackage;
import com.ralrito.agent.extension.TaskCancelledException;

import java.io.IOException;
import java.net.URISyntaxException;

/**
 * Stores job packages locally so they can be checked for by package or by name and version, and
 * copied out.
 */
public interface IPackageCacheManager 
{
    boolean hasPackage(IJobPackage jobPackage);
    boolean hasPackage(String packageName, String packageVersion);
    /**
     * Takes a cancellation string as well as a token. Storage, URI and I/O failures, and
     * cancellation, reach the caller as exceptions.
     */
    void cachePackage(IJobPackage jobPackage, String cancellationToken, ICancellationToken token) throws StorageException, URISyntaxException, IOException, TaskCancelledException;
    void removePackage(IJobPackage jobPackage);
    void copyPackage(IJobPackage jobPackage, String destinationPath) throws IOException;
    void clear();
}
