/*
 * Base for the app's background jobs: subclasses implement the argument-free doInBackground, which
 * runs off the main thread, and a listener receives its result with an error code on the main
 * thread once the task finishes. Any exception thrown by the subclass is logged and turned into
 * ERROR_EXCEPTION with a null result. Tasks started with executeOnThreadPool share one static
 * pool, so they run in parallel rather than one after another.
 */
package com.belrovan.cube.task;

import android.os.AsyncTask;
import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class CallbackTask<T> extends AsyncTask<Void, T, T> {
    public static final int ERROR_NONE      = 0;
    public static final int ERROR_FAILURE   = 1;
    public static final int ERROR_EXCEPTION = 2;
    public static final int ERROR_NETWORK   = 3;


    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    private static final int KEEP_ALIVE = 1;
    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
        }
    };
    private static final BlockingQueue<Runnable> WORK_QUEUE = new LinkedBlockingQueue<Runnable>(4096);
    /**
     * With 4 processors the pool keeps 5 threads and grows toward 9 only once all 4096 queue slots
     * are full; past that the executor rejects new tasks. Extra threads that sit idle for 1 second
     * end.
     */
    private static final Executor THREAD_POOL_EXECUTOR
            = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS, WORK_QUEUE, THREAD_FACTORY);


    public interface OnTaskCompleteListener<T> {
        void onTaskComplete(T result, int error);
    }

    protected abstract T doInBackground() throws Exception;



    private OnTaskCompleteListener<T> _listener;
    private int _errorCode = ERROR_NONE;


    @Override
    protected T doInBackground(Void... params) {
        T result = null;

        try {
            result = doInBackground();
        }
        catch (Exception exception) {
            _errorCode = ERROR_EXCEPTION;
            Log.e("Cube-" + this.getClass().getSimpleName(), exception.getMessage(), exception);
        }

        return result;
    }

    public final void executeOnThreadPool() {
        executeOnExecutor(THREAD_POOL_EXECUTOR);
    }

    /**
     * Lets a subclass report ERROR_FAILURE or ERROR_NETWORK from doInBackground while still
     * returning a result; a thrown exception replaces it with ERROR_EXCEPTION.
     */
    protected final void setErrorCode(int errorCode) {
        _errorCode = errorCode;
    }

    public final void setOnTaskCompleteListener(OnTaskCompleteListener<T> listener) {
        _listener = listener;
    }

    /**
     * If no listener is set by the time the task completes, the result and error code are dropped.
     */
    @Override
    protected final void onPostExecute(T result) {
        if (_listener != null) {
            _listener.onTaskComplete(result, _errorCode);
        }
    }
}
