/*
 * Builds named thread pools whose maximum size comes from getPoolSize, where the velnezo.pool.size
 * property overrides a default based on core count.
 */
package com.velnezo.confluence.microsoftteams.notifier.util;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.env.Environment;

@Slf4j
public class ThreadUtils {

    public static final int DEFAULT_POOL_SIZE = 20;
    public static final String THREAD_POOL_SIZE = "velnezo.pool.size";

    public static ThreadPoolExecutor createExecutorService(Environment environment, String threadName) {

        int poolSize = getPoolSize(environment);

        log.info("Creating ExecutorService, thread name: {}, pool size: {}", threadName, poolSize);
        // With zero core threads and a SynchronousQueue, each task goes straight to an idle or new
        // thread up to poolSize, and idle threads exit after 60 seconds. With all poolSize threads
        // busy, the default AbortPolicy rejects the task with RejectedExecutionException instead
        // of queueing it.
        return new ThreadPoolExecutor(
            0,
            poolSize,
            60L,
            TimeUnit.SECONDS,
            new SynchronousQueue<>(),
            new ThreadFactory() {
                // Each pool has its own counter, so threads are named threadName0-thread,
                // threadName1-thread and so on.
                final AtomicInteger threadNumber = new AtomicInteger(0);

                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, threadName + threadNumber.getAndIncrement() + "-thread");
                }
            }
        );
    }

    /**
     * The default is twice the core count, but never below 20: 4 cores give 20 and 16 cores give
     * 32. The velnezo.pool.size property overrides this entirely, with no lower bound.
     */
    public static int getPoolSize(Environment environment) {
        int possibleThreads = Runtime.getRuntime().availableProcessors() * 2;
        log.debug("Suggested threads for available cores: {}", possibleThreads);

        possibleThreads = Math.max(DEFAULT_POOL_SIZE, possibleThreads);
        log.debug("Default pool size {}", DEFAULT_POOL_SIZE);

        // If the property is absent, possibleThreads is used; if it is present, its value replaces
        // the computed default.
        int poolSize = environment.getProperty(THREAD_POOL_SIZE, Integer.class, possibleThreads);
        log.debug("Chosen pool size: {}", poolSize);
        return poolSize;
    }
}
