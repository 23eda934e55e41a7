package com.ralrito.agent.common;

import com.microsoft.azure.storage.StorageException;
import com.ralrito.agent.extension.ICancellationToken;
import com.ralrito.agent.extension.IJobPackage;
import com.ralrito.agent.extension.TaskCancelledException;

import java.io.IOException;
import java.net.URISyntaxException;

/**
 * Stores job packages locally so they can be checked for by package or by id and version, and
 * copied out.
 */
public interface IPackageCacheManager 
{
    boolean hasPackage(IJobPackage jobPackage);
    boolean hasPackage(String packageId, String packageVersion);
    /**
     * Downloads from the blob's access URI. Storage, URI and I/O failures, and
     * cancellation, reach the caller as exceptions.
     */
    void cachePackage(IJobPackage jobPackage, String blobSASUri, ICancellationToken cancellationToken) throws StorageException, URISyntaxException, IOException, TaskCancelledException;
    void removePackage(IJobPackage jobPackage);
    void copyPackage(IJobPackage jobPackage, String destinationPath) throws IOException;
    void clear();
}
