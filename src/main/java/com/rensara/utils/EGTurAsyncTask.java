package com.rensara.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EGTurAsyncTask {

    private static final ExecutorService POOL = Executors.newCachedThreadPool();

    /**
     * Runs the task on a background pool, several at once.
     */
    public static void runAsyncParallel(Runnable task) {
        POOL.execute(task);
    }
}
