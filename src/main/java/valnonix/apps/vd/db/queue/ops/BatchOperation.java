/*
 * Collects operations with add and, when applied, runs them in order inside a transaction of its
 * own, committing only if none of them throws. Inside the queue's batch transaction this
 * transaction is nested. In the queue's one-by-one fallback it still keeps its grouped operations
 * all-or-nothing.
 */
package valnonix.apps.vd.db.queue.ops;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import valnonix.apps.libcommon.logging.Logger;
import valnonix.apps.vd.db.queue.DbWriteQueue.DbOperation;

/**
 * Groups operations into one nested transaction. A failure is logged and thrown on, as it also
 * fails an outer batch.
 */
public class BatchOperation implements DbOperation {
    private static final String LOG_TAG = "BatchOperation";
    private List<DbOperation> operations = new ArrayList<DbOperation>();

    public void add(DbOperation operation) {
        operations.add(operation);
    }

    @Override
    public void apply(SQLiteDatabase db) {
        try {
            db.beginTransaction();
            applyAll(db);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.error(LOG_TAG, "Can't execute batch operation", e);
            // Rethrowing lets the caller, such as the queue, see the failure and take its fallback
            // path; the finally block ends the transaction unmarked, which rolls it back.
            throw e;
        } finally {
            try {
                db.endTransaction();
            } catch (IllegalStateException e) {
                Logger.error(LOG_TAG, "Exception while closing transaction", e);
            }
        }
    }

    private void applyAll(SQLiteDatabase db) {
        for (DbOperation operation : operations) {
            operation.apply(db);
        }
    }
}
