/*
 * Keeps job packages in a disk cache under a root directory, one folder per package id and
 * version, and reports whether a cached copy is complete. cachePackage downloads a blob from a
 * shared-access URI and either saves it as one file or unpacks it as a zip. It then writes a
 * .filelist of name:size lines and, last of all, an empty .done marker. hasPackage accepts a
 * folder only when both markers exist and every listed file is present with its recorded length,
 * so an interrupted download is detected and replaced on the next cachePackage. The public methods
 * are synchronized on the instance, so one manager runs cache checks, downloads and copies one at
 * a time.
 */
package com.ralrito.agent;

import com.google.common.io.Files;
import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.BlobInputStream;
import com.microsoft.azure.storage.blob.CloudBlockBlob;
import com.ralrito.agent.common.IPackageCacheManager;
import com.ralrito.agent.extension.ICancellationToken;
import com.ralrito.agent.extension.IJobPackage;
import com.ralrito.agent.extension.TaskCancelledException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;

class PCPackageCacheManager implements IPackageCacheManager {
    /**
     * Marker created last by cachePackage; its presence means every earlier step finished.
     */
    private static final String DONE_FILE = ".done";
    /**
     * Holds one name:size line per cached file, with names relative to the package folder;
     * hasPackage checks each line against the disk.
     */
    private static final String FILE_LIST_FILE = ".filelist";

    /**
     * Root of the cache; each package lives at mRoot/<id>/<version>.
     */
    private String mRoot;
    public PCPackageCacheManager(String root)
    {
        mRoot = root;
    }

    /**
     * Returns true only when the folder, .done and .filelist all exist and every non-blank list
     * line names an existing file of the stated length. For a line lib/a.dll:1024 the file
     * cacheDir/lib/a.dll must be exactly 1024 bytes long. A line that splits into other than two
     * parts, such as a name holding a colon, fails the check. A list with no entries passes, and a
     * read error counts as missing.
     */
    private boolean hasPackage(File cacheDir)
    {
        if (!cacheDir.exists())
        {
            return false;
        }

        File doneFile = new File(cacheDir.getAbsoluteFile(), DONE_FILE);
        if (!doneFile.exists())
        {
            return false;
        }

        File fileListFile = new File(cacheDir.getAbsoluteFile(), FILE_LIST_FILE);
        if (!fileListFile.exists())
        {
            return false;
        }

        try (BufferedReader reader = Files.newReader(fileListFile, StandardCharsets.UTF_8))
        {
            String line = null;
            while ((line = reader.readLine()) != null)
            {
                if (line.trim().isEmpty()) continue;

                String[] parts = line.split(":");
                if (parts.length != 2) return false;

                File file = new File(cacheDir, parts[0]);
                if (!file.exists()) return false;

                long size = Long.parseLong(parts[1]);
                if (size != file.length()) return false;
            }

            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Resolves the folder from id and version, with a null or empty version mapped to Default.
     */
    @Override
    public synchronized boolean hasPackage(String packageId, String version){
        File cacheDir = getCacheDir(packageId, version);
        return hasPackage(cacheDir);
    }

    @Override
    public synchronized boolean hasPackage(IJobPackage jobPackage) {
        File cacheDir = getCacheDir(jobPackage);
        return hasPackage(cacheDir);
    }

    @Override
    public synchronized void copyPackage(IJobPackage jobPackage, String destination) throws IOException {
        // Copying requires a complete cache entry, so cachePackage must have run first.
        if(!hasPackage(jobPackage)){
            throw new FileNotFoundException();
        }

        // Builds the same mRoot/<id>/<version or Default> path that getCacheDirPath gives, then
        // copies the whole folder, including the .done and .filelist markers, into the
        // destination.
        File packageCacheDir = new File(
                new File(mRoot, jobPackage.getId()),
                (jobPackage.getVersion() == null || jobPackage.getVersion().isEmpty() ) ? "Default" : jobPackage.getVersion());
        File destDir = new File(destination);
        FileUtils.copyDirectory(packageCacheDir, destDir);
    }

    @Override
    public synchronized void removePackage(IJobPackage jobPackage) {

    }

    @Override
    public synchronized void clear() {

    }

    /**
     * A null token means the operation cannot be cancelled.
     */
    private void checkCancellationToken(ICancellationToken cancellationToken) throws TaskCancelledException {
        if(cancellationToken != null && cancellationToken.isCancellationRequested()){
            throw new TaskCancelledException();
        }
    }

    /**
     * For root C:\cache, id pkg and a null or empty version this gives C:\cache\pkg\Default;
     * version 1.2 gives C:\cache\pkg\1.2.
     */
    private String getCacheDirPath(String packageId, String version) {
        return new File(new File(
                mRoot,
                packageId),
                (version == null || version.isEmpty()) ? "Default" : version
        ).getAbsolutePath();
    }

    private File getCacheDir(String packageId, String version) {
        return new File(getCacheDirPath(packageId, version));
    }

    private String getCacheDirPath(IJobPackage jobPackage) {
        return getCacheDirPath(jobPackage.getId(), jobPackage.getVersion());
    }

    private File getCacheDir(IJobPackage jobPackage) {
        return new File(getCacheDirPath(jobPackage));
    }

    @Override
    public synchronized void cachePackage(IJobPackage jobPackage, String blobSASUri, ICancellationToken cancellationToken) throws StorageException, URISyntaxException, IOException, TaskCancelledException {
        // Skips all network work when a complete copy is already cached.
        if(hasPackage(jobPackage.getId(), jobPackage.getVersion())){
            return;
        }

        // The access string is already an escaped URI (its signature holds %2B, %2F, %3D), so it
        // is taken as it is: quoting it again would corrupt the signature.
        URL url = new URL(blobSASUri);
        URI uri = url.toURI();
        CloudBlockBlob blob = new CloudBlockBlob(uri);
        // The blob's existence is checked before any local folder is removed, so a missing blob
        // leaves an earlier partial folder untouched.
        if(!blob.exists()) {
            throw new FileNotFoundException();
        }

        checkCancellationToken(cancellationToken);

        File cacheDir = getCacheDir(jobPackage);
        // Anything in the folder at this point is an incomplete earlier attempt, since a complete
        // one returned above; it is removed so stale files cannot mix with the new download.
        if(cacheDir.exists()){
            FileUtils.deleteDirectory(cacheDir);
        }

        if(!cacheDir.mkdirs()){
            throw new IOException();
        }


        // A compressed package is downloaded to tmp.zip inside the folder, unpacked beside it, and
        // the archive is then deleted. extractZipFile writes the .filelist, so tmp.zip itself is
        // never listed.
        if(jobPackage.isCompressed()){
            String tmpFilePath = new File(cacheDir, "tmp.zip").getAbsolutePath();
            File tmpFile = new File(tmpFilePath);
            downloadFile(blob, tmpFile, cancellationToken);
            extractZipFile(tmpFile, cacheDir.getAbsolutePath(), cancellationToken);
            if(!tmpFile.delete()){
                throw new IOException();
            }
        }
        else{
            // An uncompressed package is stored under its own file name, and the list holds that
            // single entry with the byte count returned by downloadFile, for example
            // app.apk:52428800.
            String tmpFilePath = new File(cacheDir, jobPackage.getFileName()).getAbsolutePath();
            File tmpFile = new File(tmpFilePath);
            long size = downloadFile(blob, tmpFile, cancellationToken);
            File fileListFile = new File(cacheDir.getAbsolutePath(), FILE_LIST_FILE);
            if(!fileListFile.createNewFile()){
                throw new IOException();
            }

            try(BufferedWriter writer = new BufferedWriter(new FileWriter(fileListFile, StandardCharsets.UTF_8)))
            {
                writer.write(jobPackage.getFileName() + ":" + size);
            }catch (IOException e){
                e.printStackTrace();
                throw e;
            }
        }

        // Written last: a failure or cancellation at any earlier step leaves no .done, so
        // hasPackage reports the package missing and the next cachePackage starts over.
        File flagFile = new File(cacheDir.getAbsolutePath(), DONE_FILE);
        if(!flagFile.createNewFile()){
            throw new IOException();
        }
    }

    /**
     * Creates the directory and any missing parents; an existing directory is accepted as is.
     */
    void ensureDirectory(File directory) throws IOException {
        if(directory.exists()) return;

        if(!directory.mkdirs()){
            throw new IOException();
        }
    }

    /**
     * Streams the blob into destFile in 100 KiB reads and returns the total number of bytes read.
     * The token is checked after every read, before the chunk is written. Cancelling therefore
     * stops the copy with a TaskCancelledException and leaves a partly written file.
     */
    long downloadFile(CloudBlockBlob blob, File destFile, ICancellationToken cancellationToken) throws StorageException, IOException, TaskCancelledException {
        BlobInputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        BufferedOutputStream destOutputStream = null;

        long size = 0;
        final int BUFFER = 100 * 1024;
        try {

            inputStream = blob.openInputStream();
            byte data[] = new byte[BUFFER];
            fileOutputStream = new FileOutputStream(destFile);
            destOutputStream = new BufferedOutputStream(fileOutputStream, BUFFER);
            int currentByte;
            while ((currentByte = inputStream.read(data, 0, BUFFER)) != -1) {
                size += currentByte;
                checkCancellationToken(cancellationToken);
                destOutputStream.write(data, 0, currentByte);
            }

            destOutputStream.flush();
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            // Closing the buffered stream also closes the file stream under it, so the file stream
            // is closed directly only when the buffered one was never created.
            if(destOutputStream != null){
                destOutputStream.close();
            }
            else{
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            }
        }

        return size;
    }

    /**
     * Opens the archive with the given charset and walks every entry name. Returns false when a
     * name cannot be decoded in that charset, which ZipFile reports as an
     * IllegalArgumentException; other I/O errors still propagate.
     */
    boolean enumZipEntries(File zipFile, Charset charset)
            throws IOException{
        ZipFile file = null;
        try{
            file = new ZipFile(zipFile, charset);
            Enumeration<? extends ZipEntry> zipFileEntries = file.entries();
            while (zipFileEntries.hasMoreElements()) {
                zipFileEntries.nextElement();
            }
            return true;
        }
        catch (IllegalArgumentException e){
            return false;
        }
        finally {
            if(file != null){
                file.close();
            }
        }
    }

    /**
     * Tries UTF-8, then GBK, then ISO-8859-1, then UTF-16, returning the first charset in which
     * every entry name decodes, or null if none does.
     */
    Charset getCharsetForZip(File zipFile) throws IOException{
        Charset charset = StandardCharsets.UTF_8;
        if(enumZipEntries(zipFile, charset)){
            return charset;
        }

        charset = Charset.forName("GBK");
        if(enumZipEntries(zipFile, charset)){
            return charset;
        }

        charset = StandardCharsets.ISO_8859_1;
        if(enumZipEntries(zipFile, charset)){
            return charset;
        }

        charset = StandardCharsets.UTF_16;
        if(enumZipEntries(zipFile, charset)){
            return charset;
        }

        return null;
    }

    /**
     * Unpacks every entry into destination and appends a name:size line to .filelist after each
     * file is fully written, so the list only ever names finished files. Directory entries are
     * created but not listed. The list file is created fresh, so the call fails with an
     * IOException if one already exists.
     */
    void extractZipFile(File zipFile, String destination, ICancellationToken cancellationToken)
            throws ZipException, IOException, TaskCancelledException {
        BufferedOutputStream destOutputStream = null;
        BufferedInputStream inputStream = null;
        final int BUFFER = 2048;
        ZipFile zip = null;
        BufferedWriter fileListWriter = null;

        ensureDirectory(new File(destination));
        // The canonical form resolves .. and links, giving the base against which each entry's own
        // canonical path is compared.
        String destinationPath = new File(destination).getCanonicalPath();
        Charset encoding = getCharsetForZip(zipFile);
        if(encoding == null){
            throw new ZipException("Unsupported zip format.");
        }

        try {
            zip = new ZipFile(zipFile, encoding);
            Enumeration<? extends ZipEntry> zipFileEntries = zip.entries();

            File fileListFile = new File(destination, FILE_LIST_FILE);
            if(!fileListFile.createNewFile()){
                throw new IOException();
            }

            fileListWriter = new BufferedWriter(new FileWriter(fileListFile, StandardCharsets.UTF_8, true));

            while (zipFileEntries.hasMoreElements()) {
                checkCancellationToken(cancellationToken);

                FileOutputStream fileOutputStream = null;
                destOutputStream = null;
                inputStream = null;

                try {
                    ZipEntry entry = zipFileEntries.nextElement();
                    String currentEntry = entry.getName();
                    File destFile = new File(destination, currentEntry);
                    String destFilePath = destFile.getCanonicalPath();
                    // Rejects entries whose resolved path leaves the destination. With destination
                    // C:\cache\pkg\Default, an entry ../x.txt resolves to C:\cache\pkg\x.txt and
                    // fails. The separator in the prefix test stops a sibling such as
                    // C:\cache\pkg\Default2 from passing.
                    if (!destFilePath.equals(destinationPath)
                            && !destFilePath.startsWith(destinationPath + File.separator)) {
                        throw new ZipException("Entry is outside of the target directory: " + currentEntry);
                    }
                    if (!entry.isDirectory()) {
                        File destinationParent = destFile.getParentFile();
                        ensureDirectory(destinationParent);
                        inputStream = new BufferedInputStream(zip.getInputStream(entry));
                        long size = 0;
                        byte data[] = new byte[BUFFER];
                        fileOutputStream = new FileOutputStream(destFile);
                        destOutputStream = new BufferedOutputStream(fileOutputStream, BUFFER);
                        int currentByte;
                        while ((currentByte = inputStream.read(data, 0, BUFFER)) != -1) {
                            checkCancellationToken(cancellationToken);
                            size += currentByte;
                            destOutputStream.write(data, 0, currentByte);
                        }
                        destOutputStream.flush();

                        // Entry names keep the archive's own form, such as lib/a.dll. The flush
                        // after each line keeps the list in step with the files written so far.
                        String fileListEntry = String.format("%s:%d%s", currentEntry, size, System.lineSeparator());
                        fileListWriter.write(fileListEntry);
                        fileListWriter.flush();
                    } else {
                        ensureDirectory(destFile);
                    }
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if(destOutputStream != null){
                        destOutputStream.close();
                    }
                    else{
                        if (fileOutputStream != null) {
                            fileOutputStream.close();
                        }
                    }
                }
            }
        }
        finally {
            if(zip != null){
                zip.close();
            }

            if(fileListWriter != null){
                fileListWriter.close();
            }
        }
    }
}
