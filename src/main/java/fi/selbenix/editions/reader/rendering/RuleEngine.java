package fi.selbenix.editions.reader.rendering;

import android.os.Handler;
import android.os.HandlerThread;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.common.utils.AndroidVersionUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Prioritizes issue operations and runs them one at a time on a background thread.
 * <p>
 * Issues are served in this order: the currently read issue, downloading issues whose mandatory
 * pages have not yet been processed, and then the remaining downloading issues. Operations of the
 * currently read issue are ordered by orientation and by their distance to the visible pages;
 * operations of other issues are ordered by page index.
 */
public class RuleEngine {
    // -------------------------------------------------------------------------------------------- //
    // ------------------------------------[ Private members ]--------------------------------------
    // -------------------------------------------------------------------------------------------- //

    private final Handler mOperationsBackgroundQueue;
    /**
     * Every bookkeeping collection below is read and written only on this queue's thread, which is
     * why they are plain unsynchronized collections. The private methods assert this.
     */
    private final Handler mInternalQueue;

    /**
     * Touched only on the main thread: add and remove assert it, and notifications are posted
     * there. Entries are weak references, and cleared ones are skipped when notifying.
     */
    private final List<WeakReference<IssueRenderingLifecycleListener>> mRenderingLifecycleListeners =
    new ArrayList<>();

    /**
     * Pending operations per issue, sorted so that index 0 runs next. An entry is dropped when its
     * list empties or the issue is removed.
     */
    private final HashMap<String, ArrayList<Operation>> mOperationPriorityQueues = new HashMap<>();
    /**
     * Replaced as a whole by reprioritizeIssues. The previous set is compared with the new one to
     * find the issues whose rendering began or ended.
     */
    private LinkedHashSet<String> mIssueIDPriorityList = new LinkedHashSet<>();
    /**
     * Kept in the order in which downloads began.
     */
    private final ArrayList<String> mDownloadingIssues = new ArrayList<>();
    private final ArrayList<String> mIssuesWithMandatoryPagesProcessed = new ArrayList<>();
    private final ArrayList<Operation> mExecutingOperations = new ArrayList<>();
    /**
     * With a limit of 1 and a single operations thread, two operations never run at the same time.
     */
    private final int mMaxConcurrentOperations;
    private final Handler mMainThreadHandler;

    private String mCurrentlyReadingIssueID;
    private Orientation mCurrentOrientation;
    private int[] mVisiblePages;
    private ViewMode mViewMode;

    // -------------------------------------------------------------------------------------------- //
    // ---------------------------------[ Constructors and overrides ]--------------------------------
    // -------------------------------------------------------------------------------------------- //

    public RuleEngine() {
        HandlerThread internalQueueThread = new HandlerThread(toString() + ".internal");
        internalQueueThread.start();
        mInternalQueue = new Handler(internalQueueThread.getLooper());

        HandlerThread operationsQueueThread = new HandlerThread(toString() + ".operations");
        operationsQueueThread.start();
        mOperationsBackgroundQueue = new Handler(operationsQueueThread.getLooper());

        mMainThreadHandler = AndroidVersionUtils.mainLooperHandler();

        mMaxConcurrentOperations = 1;
        mViewMode = ViewMode.UNKNOWN;

        // Run both queues with background thread priority.
        mInternalQueue.post(() -> android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND));
        mOperationsBackgroundQueue.post(() -> android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND));
    }

    // -------------------------------------------------------------------------------------------- //
    // -------------------------------------[ Public methods ]--------------------------------------
    // -------------------------------------------------------------------------------------------- //

    public void addOperation(Operation operation) {
        // Queue the operation on the internal thread.
        mInternalQueue.post(() -> addOperationInternal(operation));
    }

    /**
     * Adding the same listener twice registers it twice, so it is notified twice.
     */
    public void addRenderingLifecycleListener(IssueRenderingLifecycleListener renderingLifecycleListener) {
        Assertions.assertMainThread();
        mRenderingLifecycleListeners.add(new WeakReference<>(renderingLifecycleListener));
    }

    /**
     * @param issueID The ID of the issue that is in the process of downloading.
     */
    public void downloadBegan(String issueID) {
        mInternalQueue.post(() -> downloadBeganInternal(issueID));
    }

    /**
     * @param issueID The ID of the issue that has finished downloading.
     */
    public void downloadDidEnd(String issueID) {
        // If the finished issue is not the one being read, its queued operations are cancelled and
        // dropped. The issue being read keeps its queue until reading stops.
        mInternalQueue.post(() -> {
            Log.info("issueID '" + issueID + "'.");
            mDownloadingIssues.remove(issueID);

            if (mCurrentlyReadingIssueID == null || !mCurrentlyReadingIssueID.equals(issueID)) {
                removeIssue(issueID);
            }

            // Re-rank before starting work so that startNextOperation no longer finds this issue
            // among the downloading ones.
            reprioritizeIssues();
            startNextOperation();
        });
    }

    /**
     * @param issueID The ID of the issue that has processed its mandatory pages.
     */
    public void mandatoryPagesProcessed(String issueID) {
        mInternalQueue.post(() -> {
            Log.info("issueID '" + issueID + "'.");
            // This moves the issue behind the downloading issues that still lack mandatory pages.
            // No operation is started here.
            mIssuesWithMandatoryPagesProcessed.add(issueID);
            reprioritizeIssues();
        });
    }

    /**
     * Posted straight to the main thread. The priority lists are not changed.
     */
    public void processingBegan(String issueID) {
        // This event does not require any reprioritization, but it's used
        // for notifying the lifecycle listeners.
        mMainThreadHandler.post(() -> notifyLifecycleListenersRenderingContextDidBeginForIssue(issueID));
    }

    public void removeRenderingLifecycleListener(IssueRenderingLifecycleListener renderingLifecycleListener) {
        Assertions.assertMainThread();

        WeakReference<IssueRenderingLifecycleListener> listenerReference = null;
        for (WeakReference<IssueRenderingLifecycleListener> reference : mRenderingLifecycleListeners) {
            // Compared by identity, and only the first matching entry is removed.
            if (renderingLifecycleListener == reference.get()) {
                listenerReference = reference;
                break;
            }
        }

        if (listenerReference != null) {
            listenerReference.clear();
            mRenderingLifecycleListeners.remove(listenerReference);
        }
    }

    public void setCurrentOrientation(Orientation orientation) {
        mInternalQueue.post(() -> {
            Log.info("orientation '" + orientation + "'.");

            if (mCurrentOrientation == orientation) {
                return;
            }

            mCurrentOrientation = orientation;
            // Only the read issue's queue depends on orientation. No operation is started here.
            reprioritizeOperationsForCurrentlyReadingIssue();
        });
    }

    public void setCurrentlyReadingIssue(String issueID) {
        mInternalQueue.post(() -> {
            Log.info("issueID '" + issueID + "'.");

            // Opening an issue counts its mandatory pages as processed and guarantees it has a
            // queue entry, even if that entry is empty.
            if (issueID != null) {
                mIssuesWithMandatoryPagesProcessed.add(issueID);
                ArrayList<Operation> operations = mOperationPriorityQueues.get(issueID);
                if (operations == null) {
                    operations = new ArrayList<>();
                    mOperationPriorityQueues.put(issueID, operations);
                }
            } else if (mCurrentlyReadingIssueID != null) {
                if (!mDownloadingIssues.contains(mCurrentlyReadingIssueID)) {
                    removeIssue(mCurrentlyReadingIssueID);
                }
            }

            // Set this before reprioritizeIssues so that the new issue ranks first and the old one
            // produces an end notification.
            mCurrentlyReadingIssueID = issueID;
            reprioritizeIssues();
            reprioritizeOperationsForCurrentlyReadingIssue();
            startNextOperation();
        });
    }

    public void setViewMode(ViewMode viewMode) {
        // Stored directly, not through the internal queue. It takes effect at the next re-sort,
        // and no re-sort is triggered here.
        mViewMode = viewMode;
    }

    public void setVisiblePages(int[] visiblePages) {
        // Copied on the caller's thread, so later writes to the caller's array do not reach the
        // queued update.
        final int[] visiblePagesCopy = visiblePages.clone();
        mInternalQueue.post(() -> {
            // Precondition: setCurrentlyReadingIssue with a non-null ID must have been posted
            // earlier.
            Assertions.assertTrue(mCurrentlyReadingIssueID != null);
            StringBuilder stringBuilder = new StringBuilder("[ ");
            for (int i = 0; i < visiblePagesCopy.length; ++i) {
                if (i > 0) {
                    stringBuilder.append(", ");
                }
                stringBuilder.append("" + visiblePagesCopy[i]);
            }
            stringBuilder.append(" ]");

            Log.info("setVisiblePages '" + stringBuilder + "'.");

            mVisiblePages = visiblePagesCopy;
            reprioritizeOperationsForCurrentlyReadingIssue();
        });
    }

    // -------------------------------------------------------------------------------------------- //
    // ---------------------------------[ Internal operations ]---------------------------------------
    // -------------------------------------------------------------------------------------------- //

    private static int compare(int a, int b) {
        return a - b;
    }

    // Runs on the internal queue.
    void addOperationInternal(Operation operation) {
        Assertions.assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());
        String issueID = operation.getIssueID();
        ArrayList<Operation> operations = mOperationPriorityQueues.get(issueID);
        if (operations == null) {
            operations = new ArrayList<>();
            mOperationPriorityQueues.put(issueID, operations);
        }

        operations.add(operation);

        // The operation's issue ID must not be null.
        if (issueID.equals(mCurrentlyReadingIssueID)) {
            reprioritizeOperationsForCurrentlyReadingIssue();
        } else {
            reprioritizeOperationsForProcessingOrPreparingIssue(issueID);
        }

        startNextOperation();
    }

    // Runs on the internal queue.
    void downloadBeganInternal(String issueID) {
        Log.info("issueID '" + issueID + "'.");

        // Add at the end of the list.
        mDownloadingIssues.remove(issueID);
        // Removing first means a repeated downloadBegan moves the issue to the end instead of
        // listing it twice.
        mDownloadingIssues.add(issueID);
        reprioritizeIssues();
    }

    // Runs on the internal queue once an operation has finished on the background queue.
    void operationDidFinish(Operation operation) {
        // Frees the work slot. Every started operation reaches this point, even when cancelled or
        // failed.
        mExecutingOperations.remove(operation);
        startNextOperation();
    }

    /**
     * Ended issues are reported before begun ones.
     */
    private void notifyLifecycleListeners(LinkedHashSet<String> didBeginForIssues, LinkedHashSet<String> didEndForIssues) {
        for (String issueID : didEndForIssues) {
            notifyLifecycleListenersRenderingContextDidEndForIssue(issueID);
        }

        for (String issueID : didBeginForIssues) {
            notifyLifecycleListenersRenderingContextDidBeginForIssue(issueID);
        }
    }

    private void notifyLifecycleListenersRenderingContextDidBeginForIssue(String issueID) {
        Assertions.assertMainThread();
        for (WeakReference<IssueRenderingLifecycleListener> reference : mRenderingLifecycleListeners) {
            IssueRenderingLifecycleListener listener = reference.get();

            if (listener != null) {
                listener.issueRenderingContextDidBeginForIssue(issueID);
            }
        }
    }

    private void notifyLifecycleListenersRenderingContextDidEndForIssue(String issueID) {
        Assertions.assertMainThread();
        for (WeakReference<IssueRenderingLifecycleListener> reference : mRenderingLifecycleListeners) {
            IssueRenderingLifecycleListener listener = reference.get();

            if (listener != null) {
                listener.issueRenderingContextDidEndForIssue(issueID);
            }
        }
    }

    /**
     * Only queued operations are cancelled. Ones already handed to the operations thread are not
     * in this list.
     */
    private void removeIssue(String issueID) {
        ArrayList<Operation> operations = mOperationPriorityQueues.get(issueID);
        if (operations != null) {
            for (Operation operation : operations) {
                operation.cancel();
            }
        }

        mOperationPriorityQueues.remove(issueID);
        mIssuesWithMandatoryPagesProcessed.remove(issueID);
    }

    /**
     * Example: reading A, downloading [B, C], and C has processed its mandatory pages. The result
     * is [A, B, C]. LinkedHashSet keeps the first insertion, so the addAll below never moves an
     * entry.
     */
    private void reprioritizeIssues() {
        Assertions.assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

        LinkedHashSet<String> priorityListedIssueIDs = new LinkedHashSet<>();

        // Place the currently read issue to the first position of the list.
        if (mCurrentlyReadingIssueID != null) {
            priorityListedIssueIDs.add(mCurrentlyReadingIssueID);
        }

        // Place downloading issues that have not yet processed their mandatory pages to the list.
        for (String issueID : mDownloadingIssues) {
            if (!mIssuesWithMandatoryPagesProcessed.contains(issueID)) {
                priorityListedIssueIDs.add(issueID);
            }
        }

        // Place the remaining downloading issues to the list.
        priorityListedIssueIDs.addAll(mDownloadingIssues);

        // Relay to the UI thread which issues have begun and which have ended rendering,
        // based on the difference between the new and the previous issue sets.

        LinkedHashSet<String> didBeginForIssues = new LinkedHashSet<>(priorityListedIssueIDs);

        // Issues present now but absent before.
        didBeginForIssues.removeAll(mIssueIDPriorityList);

        LinkedHashSet<String> didEndForIssues = new LinkedHashSet<>(mIssueIDPriorityList);

        didEndForIssues.removeAll(priorityListedIssueIDs);

        // Posts only when something changed. Both sets are fresh objects that are not touched
        // again here.
        if (didBeginForIssues.size() > 0 || didEndForIssues.size() > 0) {
            mMainThreadHandler.post(() -> notifyLifecycleListeners(didBeginForIssues, didEndForIssues));
        }

        // Finally set the issue rendering priority list.
        mIssueIDPriorityList = priorityListedIssueIDs;
    }

    private void reprioritizeOperationsForCurrentlyReadingIssue() {
        Assertions.assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

        ArrayList<Operation> operations = mOperationPriorityQueues.get(mCurrentlyReadingIssueID);

        // Without visible pages there is no reference point, so the queue keeps its order until
        // setVisiblePages arrives.
        if (operations == null || operations.size() == 0 || mVisiblePages == null || mVisiblePages.length == 0) {
            return;
        }

        Function<Integer> sortKey;

        if (mViewMode == ViewMode.TOC_GRID) {
            // Sort in the order in which the pages appear in the grid.
            sortKey = new Function<Integer>() {
                @Override
                public Integer function(Integer index) {
                    for (int i = 0; i < mVisiblePages.length; ++i) {
                        if (index == mVisiblePages[i]) {
                            return i;
                        }
                    }
                    // Visible pages are keyed by their position in the visible list, and other
                    // pages come after them by page index. Example with visible pages [4, 5, 6,
                    // 7]: page 6 gets key 2 and page 10 gets key 4 + 10 = 14.
                    return mVisiblePages.length + index;
                }
            };
        } else {
            sortKey = new Function<Integer>() {
                @Override
                public Integer function(Integer index) {
                    // The key is the distance to the nearest visible page. Example with visible
                    // pages [5, 6]: page 3 and page 8 both get key 2, and the tie falls to
                    // intra-page priority.
                    int distance = Integer.MAX_VALUE;
                    for (int visiblePageIndex : mVisiblePages) {
                        if (index == visiblePageIndex) {
                            return 0;
                        }
                        int currentDistance = Math.abs(visiblePageIndex - index);
                        if (currentDistance < distance) {
                            distance = currentDistance;
                        }
                    }
                    return distance;
                }
            };
        }
        // A negative result means c1 runs first, since index 0 is taken next.
        Collections.sort(operations, (c1Operation, c2Operation) -> {
            // Ad pages of spread layout issues are ordered by page index regardless of orientation.
            boolean spreadProcessingImpendingForAd = c1Operation.getIssue().usesSpreadLayout()
                    && (c1Operation.getPage().getAdID() != null || c2Operation.getPage().getAdID() != null);

            // First choice for taking operations: Pages that are not in currently required orientation are processed later.
            if (spreadProcessingImpendingForAd || c1Operation.getOrientation() == c2Operation.getOrientation()) {
                // Second choice: Selection in operations by distance to one of the visible pages
                // in TOC or distance to current page. If the other operation is portrait and the other
                // one is ad processing operation for the same page spread landscape, we don't prefer
                // selecting either one based on visible pages. However, we prefer landscape more in this case.
                if (spreadProcessingImpendingForAd && c1Operation.getPageIndex() == c2Operation.getPageIndex()) {
                    // Returns 0 here without consulting intra-page priority.
                    if (c1Operation.getOrientation() == c2Operation.getOrientation()) {
                        return 0;
                    } else if (c1Operation.getOrientation() == Orientation.LANDSCAPE) {
                        return -1;
                    } else {
                        return 1;
                    }
                }

                int c1SortKey = sortKey.function(c1Operation.getPageIndex());
                int c2SortKey = sortKey.function(c2Operation.getPageIndex());
                int result = compare(c1SortKey, c2SortKey);

                // In pages view the current page and the pages a single page away are ordered only by
                // intra page priority, as they are used when side scrolling to pages on left and right.
                boolean applySingleStepPrioritization = mViewMode == ViewMode.PAGES && c1Operation.getPageIndex() != c2Operation.getPageIndex() && Math.abs(c1SortKey - c2SortKey) == 1 && (c1SortKey == 0 || c2SortKey == 0);
                // Example in pages mode: current page 5 (key 0) against page 6 (key 1) is decided
                // by intra-page priority, while page 7 (key 2) against page 5 is still decided by
                // key.
                if (result != 0 && (!applySingleStepPrioritization)) {
                    return result;
                }
            } else {
                // Orientations differ and no ad spread is involved, so the current orientation
                // comes first.
                if (c1Operation.getOrientation() == mCurrentOrientation) {
                    return -1;
                } else {
                    return 1;
                }
            }
            return compare(c1Operation.getIntraPagePriority(), c2Operation.getIntraPagePriority());
        });
    }

    private void reprioritizeOperationsForProcessingOrPreparingIssue(String issueID) {
        Assertions.assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

        ArrayList<Operation> operations = mOperationPriorityQueues.get(issueID);
        if (operations == null || operations.size() == 0) {
            return;
        }

        Function<Integer> sortKey = new Function<Integer>() {
            @Override
            public Integer function(Integer index) {
                // For non-negative indices the key equals the page index. Pages 3, 0, 1 are
                // ordered 0, 1, 3.
                return index == 0 ? 0 : Math.abs(0 - index);
            }
        };
        // Collections.sort is stable, so operations of the same page keep their insertion order.
        Collections.sort(operations, (c1Operation, c2Operation) -> {
            int c1SortKey = sortKey.function(c1Operation.getPageIndex());
            int c2SortKey = sortKey.function(c2Operation.getPageIndex());

            return compare(c1SortKey, c2SortKey);
        });
    }

    private void startNextOperation() {
        Assertions.assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

        if (mExecutingOperations.size() >= mMaxConcurrentOperations) {
            // Currently ongoing operations are taking all available concurrent work slots.
            return;
        }

        // The currently read issue is served first; when it has nothing queued, the first issue in
        // priority order that has queued operations is served.
        if (mCurrentlyReadingIssueID == null || !startNextOperationForIssue(mCurrentlyReadingIssueID)) {
            for (String issueID : mIssueIDPriorityList) {
                if (startNextOperationForIssue(issueID)) {
                    break;
                }
            }
        }
    }

    private boolean startNextOperationForIssue(String issueID) {
        Assertions.assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

        ArrayList<Operation> operations = mOperationPriorityQueues.get(issueID);
        if (operations == null || operations.size() == 0) {
            return false;
        }

        // Discards cancelled operations at the head. The loop ends once one starts or the queue
        // runs empty, because an empty queue returns true. The method therefore returns true even
        // if every queued operation was cancelled.
        for (; ; ) {
            if (tryStartingNextOperation(issueID)) {
                break;
            }
        }
        return true;
    }

    private void startOperation(final Operation operation) {
        // Runs on the operations thread. Completion is posted back to the internal queue so that
        // bookkeeping stays on one thread.
        mOperationsBackgroundQueue.post(() -> {
            try {
                // An operation cancelled after leaving the queue is skipped here but still
                // reported as finished.
                if (!operation.isCancelled()) {
                    operation.run();
                }
            } catch (Exception ex) {
                Log.error("Operation failed", ex);
            }

            mInternalQueue.post(() -> operationDidFinish(operation));
        });
    }

    private boolean tryStartingNextOperation(String issueID) {
        Assertions.assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

        ArrayList<Operation> operations = mOperationPriorityQueues.get(issueID);
        if (operations == null || operations.size() == 0) {
            // True on an empty queue lets the caller's loop stop.
            return true;
        }

        Operation operation = operations.get(0);
        // Removed before the cancellation check so that a cancelled head is discarded.
        operations.remove(0);

        if (operation.isCancelled()) {
            return false;
        } else {
            mExecutingOperations.add(operation);
        }

        if (operations.size() == 0) {
            // setCurrentlyReadingIssue recreates an empty entry for the read issue.
            mOperationPriorityQueues.remove(issueID);
        }

        startOperation(operation);

        return true;
    }

    // -------------------------------------------------------------------------------------------- //
    // ----------------------------------------[ Helpers ]------------------------------------------
    // -------------------------------------------------------------------------------------------- //

    public enum ViewMode {
        UNKNOWN,
        PAGES,
        PAGES_ZOOMED,
        TOC_GRID
    }

    // Maps a page index to its sort key.
    public abstract static class Function<T> {
        public abstract T function(T param);
    }
}
