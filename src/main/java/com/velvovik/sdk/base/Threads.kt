package com.velvovik.sdk.base

import android.os.Handler
import android.os.Looper
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

object Threads {
    private val io by lazy {
        ThreadPoolExecutor(2, 64, 30, TimeUnit.SECONDS, LinkedBlockingQueue()).apply {
            allowCoreThreadTimeOut(true)
        }
    }

    /** The background pool for IO jobs. */
    @JvmStatic
    fun ioExecutor(): ThreadPoolExecutor = io

    /** Runs the job on the IO pool. */
    @JvmStatic
    fun launch(job: Runnable) = io.execute(job)

    /** Runs the task on the main thread. */
    @JvmStatic
    fun post(task: Runnable) {
        Handler(Looper.getMainLooper()).post(task)
    }
}
