/*
 * Hands out one static Semaphore with eight permits; each caller that acquires a permit has to
 * release it, or later queries block.
 */
package kd.fi.er.formplugin.web.tripboards.manager;

import java.util.concurrent.Semaphore;

/**
 * 看板查询并发控制：全局共用一个信号量，限制同时执行的分段查询数
 */
public class ThreadPoolManager {

    /**
     * 同时执行的分段查询上限
     */
    private static final int MAX_CONCURRENT_QUERIES = 8;

    private static final Semaphore SEMAPHORE = new Semaphore(MAX_CONCURRENT_QUERIES);

    private ThreadPoolManager() {
    }

    public static Semaphore getSemaphore() {
        return SEMAPHORE;
    }
}
