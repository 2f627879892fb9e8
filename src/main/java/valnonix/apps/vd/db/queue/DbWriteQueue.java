/*
 * Runs database writes on a single background thread, which starts when getInstance first creates
 * the queue. Callers enqueue operations from any thread; the worker blocks until one arrives,
 * drains whatever else is waiting and applies the whole group in one transaction. If that
 * transaction throws, it is rolled back and each operation is applied again on its own.
 */
package valnonix.apps.vd.db.queue;

import android.database.sqlite.SQLiteDatabase;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import valnonix.apps.libcommon.logging.Logger;
import valnonix.apps.vd.database.DatabaseHelper;

public class DbWriteQueue extends Thread {
    private static final String LOG_TAG = "DbWriteQueue";
    /**
     * Set only inside the synchronized getInstance, so only one worker thread is created.
     */
    private static DbWriteQueue INSTANCE;

    /**
     * Unbounded, so put never waits for space; callers and the worker thread share it.
     */
    private LinkedBlockingQueue<DbOperation> pending = new LinkedBlockingQueue<DbOperation>();

    private DbWriteQueue() {
        // Starting here means the worker is already running when getInstance returns.
        start();
    }

    public static synchronized DbWriteQueue getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new DbWriteQueue();
        }

        return INSTANCE;
    }

    /**
     * If the calling thread is interrupted, the operation is dropped after logging.
     */
    public void enqueue(DbOperation operation) {
        try {
            pending.put(operation);
        } catch (InterruptedException e) {
            Logger.error(LOG_TAG, "Can't add DB operation - interrupted");
        }
    }

    public int pendingCount() {
        return pending.size();
    }

    @Override
    public void run() {
        try {
            // Runs the writes at a lower priority than foreground work.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            processLoop();
        } catch (InterruptedException e) {
            Logger.error(LOG_TAG, "Db operations processing interrupted.");
        }
    }

    /**
     * Loops until the thread is interrupted while waiting in take, which ends run.
     */
    private void processLoop() throws InterruptedException {
        while (true) {
            executeBatch(takeBatch());
        }
    }

    private List<DbOperation> takeBatch() throws InterruptedException {
        List<DbOperation> rest = new ArrayList<DbOperation>(pendingCount());
        // take blocks until at least one operation exists, so a batch is never empty; drainTo then
        // moves everything else queued at that moment without waiting. With five operations
        // queued, take returns the first and drainTo the other four, in queue order.
        DbOperation firstOperation = pending.take();
        pending.drainTo(rest);

        List<DbOperation> operations = new ArrayList<DbOperation>(rest.size() + 1);
        operations.add(firstOperation);
        operations.addAll(rest);
        return operations;
    }

    private void executeBatch(List<DbOperation> operations) {
        boolean batchFailed = false;
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        try {
            // This is only a warning at 50 or more operations; the batch still runs whole.
            if (operations.size() >= 50) {
                Logger.warn(LOG_TAG, "Possible db operations overload. Pending operations: " +
                        operations.size());
            }
            db.beginTransaction();
            applyAll(db, operations);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.error(LOG_TAG, "Can't execute operations in batch transaction. " +
                    "Fallback to one by one execution.", e);
            batchFailed = true;
        } finally {
            try {
                // When setTransactionSuccessful was not reached, ending the transaction rolls back
                // every change in the batch.
                db.endTransaction();
            } catch (IllegalStateException e) {
                Logger.error(LOG_TAG, "Exception while closing transaction", e);
            }
        }

        // The batch was rolled back, so run every operation again without a shared transaction;
        // one that fails again is logged and the rest still run
        if (batchFailed) {
            for (DbOperation operation : operations) {
                try {
                    operation.apply(DatabaseHelper.getInstance().getWritableDatabase());
                } catch (Exception e) {
                    Logger.error(LOG_TAG, "Can't execute db operation", e);
                }
            }
        }
    }

    private void applyAll(SQLiteDatabase db, List<DbOperation> operations) {
        for (DbOperation operation : operations) {
            operation.apply(db);
        }
    }

    public interface DbOperation {
        void apply(SQLiteDatabase db);
    }
}
