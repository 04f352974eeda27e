/*
 * Keeps a delayed timeout for each StartStopToken. schedule arms a runnable on the
 * RunnableScheduler and records it by token, and cancel removes and cancels it. When the delay
 * elapses (90 minutes by default), the token is passed to launcher together with
 * WorkInfo.STOP_REASON_TIMEOUT.
 */
package app.work.timer

import androidx.work.RunnableScheduler
import androidx.work.WorkInfo
import androidx.work.impl.StartStopToken
import androidx.work.impl.o0_2
import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit

class WorkTimer @JvmOverloads constructor(
    private val runnableScheduler: RunnableScheduler,
    private val launcher: o0_2,
    private val timeoutMillis: Long = TimeUnit.MINUTES.toMillis(90L)
) {
    private val lock = Any()
    private val pendingRunnables = LinkedHashMap<StartStopToken, Runnable>()


    /**
     * The map is changed under the lock, but the scheduler is cancelled outside it, and only if a
     * runnable was recorded for the token.
     */
    fun cancel(token: StartStopToken) {
        synchronized(lock) {
            pendingRunnables.remove(token)
        }?.also {
            runnableScheduler.cancel(it)
        }
    }


    fun schedule(token: StartStopToken) {
        val runnable = Runnable { launchWork(token) }
        synchronized(lock) {
            pendingRunnables[token] = runnable
        }
        runnableScheduler.scheduleWithDelay(timeoutMillis, runnable)
    }


    private fun launchWork(token: StartStopToken) {
        launcher.c(
            token,
            WorkInfo.STOP_REASON_TIMEOUT
        )
    }
}
