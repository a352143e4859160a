/*
 * Process-wide background pool: getInstance().addTask(runnable) runs the task on one of a fixed
 * number of worker threads.
 */
package com.cyrano.tvlauncher.tvlive.network;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolManager {

    private static ThreadPoolManager instance;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);

    private ThreadPoolManager() {
    }

    public static synchronized ThreadPoolManager getInstance() {
        if (instance == null) {
            instance = new ThreadPoolManager();
        }
        return instance;
    }

    /** 提交后台任务 */
    public void addTask(Runnable task) {
        executor.execute(task);
    }
}
