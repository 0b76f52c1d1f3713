/*
 * Starts downloads of a manifest's files, either by first fetching the manifest JSON from a URL or
 * from an already parsed Manifest. Each public entry point wraps its manifest source in a
 * ManifestProvider, and startDownload pairs that provider with a DownloadSession built on one
 * shared, layered per-file download factory. A UUID token is held for every running download; when
 * the last one finishes, a delayed cleanup empties the temp and partial folders unless a new
 * download has started by then. The constructors must run initRegistry and initFolders before
 * initDownloaders, which reads mRegistry and mDownloadedFilesDir at once.
 */
package fi.selbenix.common.richiefetch;

import androidx.annotation.AnyThread;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.ExecutorPool;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.async.RunnableHandlerQueue;
import fi.selbenix.common.files.AtomicFileDataStore;
import fi.selbenix.common.files.RelativePathFactory;
import fi.selbenix.common.interfaces.AppdataNetworking;
import fi.selbenix.common.interfaces.RunnableQueue;
import fi.selbenix.common.richiefetch.download.DeduplicationDownloader;
import fi.selbenix.common.richiefetch.download.DiskCheckingFileDownloadFactory;
import fi.selbenix.common.richiefetch.download.Download;
import fi.selbenix.common.richiefetch.download.DownloadSession;
import fi.selbenix.common.richiefetch.download.FileDownloadFactory;
import fi.selbenix.common.richiefetch.download.IFileDownload;
import fi.selbenix.common.richiefetch.download.IFileDownloadFactory;
import fi.selbenix.common.richiefetch.download.IManifestFileDownloadFactory;
import fi.selbenix.common.richiefetch.download.ManifestDelegateProvider;
import fi.selbenix.common.richiefetch.download.ManifestDownload;
import fi.selbenix.common.richiefetch.download.ManifestFileDownload;
import fi.selbenix.common.richiefetch.download.ManifestProvider;
import fi.selbenix.common.richiefetch.manifest.Manifest;
import fi.selbenix.common.richiefetch.manifest.ManifestRegistry;

import org.jetbrains.annotations.TestOnly;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;

public class Fetch {

    @NonNull private final File mBaseDir;
    @NonNull private final File mTempDir;
    @NonNull private final AppdataNetworking mAppdataNetworking;
    @NonNull private final Executor mFileSystemExecutor;
    @NonNull private final RunnableQueue mCallbackQueue;
    @NonNull private final RunnableQueue mBackgroundQueue;
    @NonNull private final RunnableQueue mCleanUpQueue;
    /**
     * When null, getFileDownloadFactory builds a fresh FileDownloadFactory on every call instead
     * of reusing one.
     */
    @Nullable private IFileDownloadFactory mFileDownloadFactory;

    /**
     * Holds one token per running download, added in startDownload and removed in
     * onCompleteDownload; the list being empty is the only signal that cleanup may run. It has no
     * locking, so callers are expected to stay on the main thread as the annotations mark.
     */
    @NonNull private final List<UUID> mDownloadTokens = new ArrayList<>();

    private ManifestRegistry mRegistry;
    /**
     * Set once by initDownloaders; every DownloadSession uses it to create its per-file downloads.
     */
    private IManifestFileDownloadFactory mDeduplicationDownloader;
    private File mDownloadedFilesDir;
    private File mPartialDownloadDir;

    /**
     * A high-level wrapper for downloading issues.
     *
     * @param baseDir          where downloaded files will be saved, along with a registry to help keep track of them.
     * @param tempDir          where temporary files will be downloaded to.
     * @param appdataNetworking networking interface.
     */
    public Fetch(@NonNull File baseDir, @NonNull File tempDir, @NonNull AppdataNetworking appdataNetworking) {
        mBaseDir = baseDir;
        mTempDir = tempDir;
        // Runs right after mBaseDir is set because the registry store and path factory are built
        // under the base directory.
        initRegistry();
        mAppdataNetworking = appdataNetworking;
        mFileSystemExecutor = ExecutorPool.INSTANCE.getFsExecutor();
        mCallbackQueue = new RunnableHandlerQueue().newQueue();
        mBackgroundQueue = new RunnableHandlerQueue().newQueue();
        mCleanUpQueue = new RunnableHandlerQueue().newQueue();
        initFolders();
        // Must come after initFolders, since the deduplication layer takes mDownloadedFilesDir's
        // absolute path immediately.
        initDownloaders();
    }

    /**
     * Lets a caller inject the executor, queues and file factory; a null factory falls back to the
     * default FileDownloadFactory.
     */
    @TestOnly
    public Fetch(@NonNull File baseDir, @NonNull File tempDir, @NonNull AppdataNetworking appdataNetworking,
          @NonNull Executor fileSystemExecutor, @NonNull RunnableQueue callbackQueue,
          @NonNull RunnableQueue backgroundQueue, @NonNull RunnableQueue cleanUpQueue,
          @Nullable IFileDownloadFactory fileDownloadFactory) {
        this.mBaseDir = baseDir;
        this.mTempDir = tempDir;
        initRegistry();
        this.mAppdataNetworking = appdataNetworking;
        this.mFileSystemExecutor = fileSystemExecutor;
        this.mCallbackQueue = callbackQueue;
        this.mBackgroundQueue = backgroundQueue;
        this.mCleanUpQueue = cleanUpQueue;
        this.mFileDownloadFactory = fileDownloadFactory;
        initFolders();
        initDownloaders();
    }

    /**
     * Downloads a manifest
     *
     * @param manifestUrl             url of the manifest file.
     * @param manifestFilePath        absolute path where the json file will be temporarily saved.
     * @param filesDestinationFolder  absolute path where the contents of the manifest will be downloaded.
     * @param downloadDelegate        delegate for callbacks.
     * @param fallbackOnPartialFolder download fallback partial download folder when download fails or is canceled.
     * @return Download being processed.
     */
    @AnyThread
    @MainThread // Run on the main thread to prevent concurrency issues with canceling.
    public Download startDownloadingManifest(@NonNull String manifestUrl, @NonNull String manifestFilePath,
                                             @NonNull String filesDestinationFolder,
                                             @NonNull Download.DownloadDelegate downloadDelegate,
                                             boolean fallbackOnPartialFolder) {
        // The manifest JSON is fetched to a random name under mTempDir so parallel manifest
        // downloads never share a path. If the factory returns null, this method returns null
        // without adding a token, so no cleanup is scheduled for it.
        @Nullable IFileDownload downloadManifestAction =
            getFileDownloadFactory().getFileDownload(manifestUrl, new File(mTempDir, UUID.randomUUID().toString()).getAbsolutePath(), fallbackOnPartialFolder);
        if (downloadManifestAction == null) {
            return null;
        }
        ManifestDownload downloadManifest =
            new ManifestDownload(downloadManifestAction, manifestUrl, manifestFilePath, mFileSystemExecutor, mCallbackQueue);

        ManifestProvider manifestProvider = new ManifestProvider() {
            @Override
            public void start(@NonNull Completion completion) {
                downloadManifest.start((manifest, success) -> {
                    if (success) {
                        // Registration happens only on success and before the completion runs, so
                        // the registry already links the manifest to its destination folder when
                        // the session receives it.
                        mRegistry.registerManifestFromPath(manifestFilePath, filesDestinationFolder);
                    }
                    completion.onComplete(manifest, success);
                });
            }

            @Override
            public void cancel() {
                downloadManifest.cancel();
            }
        };
        // The same fallback flag reaches the session, so both the manifest fetch and the file
        // downloads honor it.
        return startDownload(manifestProvider, filesDestinationFolder, downloadDelegate, fallbackOnPartialFolder);
    }

    @AnyThread
    @MainThread // Run on the main thread to prevent concurrency issues with canceling.
    public Download startDownloadingManifest(@NonNull String manifestUrl, @NonNull String manifestFilePath,
                                             @NonNull String filesDestinationFolder,
                                             @NonNull Download.DownloadDelegate downloadDelegate) {
        return startDownloadingManifest(manifestUrl, manifestFilePath, filesDestinationFolder, downloadDelegate, false);
    }

    /**
     * Downloads a manifest
     *
     * @param manifest                parsed manifest data.
     * @param filesDestinationFolder  absolute path where the contents of the manifest will be downloaded.
     * @param downloadDelegate        delegate for callbacks.
     * @param fallbackOnPartialFolder download fallback partial download folder when download fails or is canceled.
     * @return Download being processed.
     */
    @AnyThread
    public Download startDownloadingManifest(@NonNull Manifest manifest, @NonNull String filesDestinationFolder,
                                             @NonNull Download.DownloadDelegate downloadDelegate,
                                             boolean fallbackOnPartialFolder) {
        ManifestProvider manifestProvider = new ManifestDelegateProvider(new ManifestDelegateProvider.Delegate() {
            // Once cancel sets this, start returns without calling the completion, so the session
            // never receives a manifest.
            private boolean mCancelled;

            @Override
            public void cancel() {
                mCancelled = true;
            }

            @Override
            public void start(@NonNull ManifestProvider.Completion completion) {
                if (mCancelled) {
                    return;
                }
                // Uses the ephemeral registration because no manifest file exists on disk for a
                // parsed manifest.
                mRegistry.registerEphemeralManifest(manifest, filesDestinationFolder);
                completion.onComplete(manifest, true);
            }
        });
        return startDownload(manifestProvider, filesDestinationFolder, downloadDelegate, fallbackOnPartialFolder);
    }

    @AnyThread
    public Download startDownloadingManifest(@NonNull Manifest manifest, @NonNull String filesDestinationFolder,
                                             @NonNull Download.DownloadDelegate downloadDelegate) {
        return startDownloadingManifest(manifest, filesDestinationFolder, downloadDelegate, false);
    }

    /**
     * Does nothing if the folder is missing or not a directory; subfolders go through
     * Helpers.deleteDirectory, and each failed deletion is logged, not thrown, so the loop
     * continues with the remaining entries.
     */
    private static void deleteFolderContent(@NonNull File folder) {
        if (folder.isDirectory()) {
            for (File file : folder.listFiles()) {
                if (file.isDirectory() ? !Helpers.deleteDirectory(file) : !file.delete()) {
                    Log.error("error deleting : " + file.getAbsolutePath());
                }
            }
        }
    }

    @NonNull
    private IFileDownloadFactory getFileDownloadFactory() {
        if (mFileDownloadFactory != null) {
            return mFileDownloadFactory;
        }
        // A new instance per call: initDownloaders captures one, while each URL-based manifest
        // download gets its own.
        return new FileDownloadFactory(mAppdataNetworking, mBackgroundQueue);
    }

    @MainThread // We need to run on the main thread for synchronization.
    private void initDownloaders() {
        // Builds the chain from the outside in: the stored lambda calls DeduplicationDownloader,
        // which calls DiskCheckingFileDownloadFactory (consulting mRegistry), which calls
        // downloadFactory, which finally calls the network file factory.
        IFileDownloadFactory fileDownloader = getFileDownloadFactory();
        IManifestFileDownloadFactory downloadFactory = (fileUrl, fileName, fileHash, absolutePath, fallbackOnPartialFolder) -> {
            // Creation is deferred in a factory so the network download is only made when
            // ManifestFileDownload asks for it.
            ManifestFileDownload.DownloadFactory factory = () -> fileDownloader.getFileDownload(fileUrl, absolutePath, fallbackOnPartialFolder);
            // The innermost layer names its partial file by fileName under mPartialDownloadDir, so
            // a later request for the same file name reuses the same partial path.
            File temp = new File(mPartialDownloadDir, fileName);
            return new ManifestFileDownload(absolutePath, temp.getAbsolutePath(), fileHash, factory, mFileSystemExecutor, mCallbackQueue);
        };
        DiskCheckingFileDownloadFactory diskCheckingFactory =
            new DiskCheckingFileDownloadFactory(downloadFactory, mRegistry, mFileSystemExecutor, mCallbackQueue);
        DeduplicationDownloader deduplicationDownloader =
            new DeduplicationDownloader(diskCheckingFactory, mDownloadedFilesDir.getAbsolutePath(), mFileSystemExecutor, mCallbackQueue);
        mDeduplicationDownloader = (fileUrl, fileName, fileHash, absolutePath, fallbackOnPartialFolder) -> {
            ManifestFileDownload.DownloadFactory factory =
                () -> deduplicationDownloader.getFileDownload(fileUrl, fileName, fileHash, absolutePath, fallbackOnPartialFolder);
            // The outer layer uses a random name under mTempDir, so two requests that resolve to
            // one file still get separate temp paths.
            File temp = new File(mTempDir, UUID.randomUUID().toString());
            return new ManifestFileDownload(absolutePath, temp.getAbsolutePath(), fileHash, factory, mFileSystemExecutor, mCallbackQueue);
        };
    }

    @MainThread // We need to run on the main thread for synchronization.
    private void initFolders() {
        mDownloadedFilesDir = new File(mBaseDir, "DownloadedFiles");
        mPartialDownloadDir = new File(mBaseDir, "PartiallyDownloadedFiles");
    }

    /**
     * Initializes manifest registry.
     */
    @MainThread // We need to run on the main thread for synchronization.
    private void initRegistry() {
        // The registry is persisted in Registry.store under the base directory, with a path
        // factory built from the base directory's absolute path.
        AtomicFileDataStore dataStore = new AtomicFileDataStore(new File(mBaseDir, "Registry.store"));
        RelativePathFactory pathFactory = new RelativePathFactory(mBaseDir.getAbsolutePath());
        mRegistry = new ManifestRegistry(dataStore, pathFactory);
    }

    @MainThread // We need to run on the main thread for synchronization.
    private void onCompleteDownload(@NonNull UUID token) {
        // Removal is by equality, so a second removal of the same token changes nothing.
        mDownloadTokens.remove(token);
        if (mDownloadTokens.isEmpty()) {
            // We have no more download tasks running; clean up temporary files after ten minutes,
            // unless a download has started again by then.
            mCleanUpQueue.postDelayed(600000, () -> {
                if (!mDownloadTokens.isEmpty()) {
                    return;
                }
                // Deletion runs on the file system executor, so the cleanup queue itself does no
                // disk work.
                mFileSystemExecutor.execute(() -> {
                    deleteFolderContent(mTempDir);
                    deleteFolderContent(mPartialDownloadDir);
                });
            });
        }
    }

    @MainThread // Run on the main thread to prevent concurrency issues with canceling.
    @NonNull
    private Download startDownload(@NonNull ManifestProvider manifestProvider,
                                   @NonNull String filesDestinationFolder,
                                   @NonNull Download.DownloadDelegate downloadDelegate,
                                   boolean fallbackOnPartialFolder) {
        // Each download gets its own session, while all sessions share the one deduplicating
        // factory.
        DownloadSession downloadSession = new DownloadSession(mDeduplicationDownloader, filesDestinationFolder, fallbackOnPartialFolder);
        UUID token = UUID.randomUUID();
        // The token is added before start, so a download that completes inside start still finds
        // its token when onCompleteDownload removes it.
        mDownloadTokens.add(token);
        // The completion callback captures this download's own token, so finishing one download
        // never removes another's.
        Download download = new Download(manifestProvider, downloadSession, () -> onCompleteDownload(token));
        download.start(downloadDelegate);
        return download;
    }

}
