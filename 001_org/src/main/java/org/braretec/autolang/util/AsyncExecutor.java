/*
 * Runs work on a fixed-size pool of daemon threads fed by an unbounded queue, and hands results
 * back through CompletableFuture. Both supplyAsync and execute submit to the same pool. After
 * shutdown, queued tasks still run, but new submissions are rejected.
 */
package org.braretec.autolang.util;

import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Simple async executor utility with a bounded thread pool.
 */
public class AsyncExecutor {
    private final ExecutorService executor;

    public AsyncExecutor(int threads) {
        // A thread count of zero or less falls back to one worker.
        int n = Math.max(1, threads);
        this.executor = new ThreadPoolExecutor(
                n,
                n,
                30L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(),
                r -> {
                    Thread t = new Thread(r);
                    t.setName("AutoLang-Worker");
                    // Daemon threads do not keep the JVM running, so queued tasks may not finish
                    // when the program exits.
                    t.setDaemon(true);
                    return t;
                }
        );
    }

    public <T> CompletableFuture<T> supplyAsync(Callable<T> supplier) {
        Objects.requireNonNull(supplier, "supplier");
        CompletableFuture<T> cf = new CompletableFuture<>();
        executor.execute(() -> {
            try {
                T value = supplier.call();
                cf.complete(value);
            } catch (Throwable t) {
                cf.completeExceptionally(t);
            }
        });
        return cf;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    public void shutdown() {
        executor.shutdown();
    }
}
