package ru.pelraro.my.remote.request;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The platform AsyncTask with two ways to run tasks in parallel instead of on the serial
 * executor that execute() uses.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {

    private static final int NON_BLOCKING_POOL_SIZE = 3;

    /**
     * Pool for many short loads (thumbnails, local bitmaps). Its queue has no bound, so adding a
     * task never fails or waits, and these tasks never take threads of the shared pool.
     */
    private static final Executor NON_BLOCKING_EXECUTOR;

    static {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(NON_BLOCKING_POOL_SIZE, NON_BLOCKING_POOL_SIZE,
                30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            private final AtomicInteger mCount = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "AsyncTask non-blocking #" + mCount.getAndIncrement());
                thread.setPriority(Thread.MIN_PRIORITY);
                return thread;
            }
        });
        executor.allowCoreThreadTimeOut(true);
        NON_BLOCKING_EXECUTOR = executor;
    }

    /**
     * Runs the task on the shared thread pool, in parallel with other tasks.
     */
    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> executeParallel(Params... params) {
        executeOnExecutor(THREAD_POOL_EXECUTOR, params);
        return this;
    }

    /**
     * Runs the task on a separate unbounded pool, for tasks that come in large numbers.
     */
    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> executeParallelNonBlocking(Params... params) {
        executeOnExecutor(NON_BLOCKING_EXECUTOR, params);
        return this;
    }
}
