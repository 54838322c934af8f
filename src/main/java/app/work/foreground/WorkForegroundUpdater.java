/*
 * Moves a running work item into the foreground on request. Inside a runnable handed to the task
 * executor, it checks that the item is still running, registers its foreground info with the
 * processor, and starts the system foreground service with an intent built from the same id and
 * info. The returned future completes with null once this is done, or with whatever was thrown, so
 * callers see failures through the future and not as an exception from this call.
 */
package app.work.foreground;

import android.content.Context;
import android.content.Intent;

import androidx.work.ForegroundInfo;
import androidx.work.ForegroundUpdater;
import androidx.work.Logger;
import androidx.work.WorkInfo;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.foreground.SystemForegroundDispatcher;
import androidx.work.impl.utils.futures.SettableFuture;

import app.executor.TaskExecutor;
import app.foreground.ForegroundProcessor;
import app.worktag.WorkSpecDao;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.UUID;

/**
 * A {@link ForegroundUpdater} that hands the foreground info of a running work item to the
 * foreground processor and starts the foreground service for it.
 */
public class WorkForegroundUpdater
        implements ForegroundUpdater {
    private static final String TAG = Logger.tagWithPrefix("WMFgUpdater");
    final ForegroundProcessor foregroundTracker;
    final WorkSpecDao workSpecDao;
    private final TaskExecutor taskExecutor;

    public WorkForegroundUpdater(
            WorkDatabase workDatabase,
            ForegroundProcessor foregroundTracker,
            TaskExecutor taskExecutor) {
        this.foregroundTracker = foregroundTracker;
        this.taskExecutor = taskExecutor;
        workSpecDao = workDatabase.workSpecDao();
    }

    @Override
    public ListenableFuture<Void> setForegroundAsync(
            final Context context,
            final UUID id,
            final ForegroundInfo foregroundInfo) {
        final SettableFuture<Void> future = SettableFuture.create();
        taskExecutor.b(new Runnable() {
            @Override
            public void run() {
                try {
                    // If the caller cancelled the future first, the state check and the service
                    // start are skipped.
                    if (!future.isCancelled()) {
                        String workSpecId = id.toString();
                        WorkInfo.State workSpec =
                                workSpecDao.getState(workSpecId);
                        // A missing state or a finished one means the worker has already returned
                        // its result; the exception reaches the caller through the future.
                        if (workSpec == null || workSpec.isFinished()) {
                            throw new IllegalStateException(
                                    "Calls to setForegroundAsync() must complete before a "
                                            + "ListenableWorker signals completion of work by "
                                            + "returning an instance of Result.");
                        }

                        // The processor is updated before the service is started, and both use the
                        // same id and foreground info.
                        foregroundTracker.startForeground(workSpecId, foregroundInfo);
                        Intent intent =
                                SystemForegroundDispatcher.a(context, workSpecId, foregroundInfo);
                        context.startService(intent);
                    }
                    future.set(null);
                } catch (Throwable throwable) {
                    future.setException(throwable);
                }
            }
        });
        return future;
    }
}
