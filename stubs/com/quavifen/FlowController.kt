// Stands in for the QuaviFen waiting-room SDK's job holder (outside code), written from
// QuavifenErrorHandler and QuavifenWebView, which stop a flow's jobs with cancelJobsExceptRefresh().
// Each job has a name; a new job of the same name replaces the running one.
package com.quavifen

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import model.RequestType

abstract class FlowController {
    protected val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val jobs = ConcurrentHashMap<String, Job>()

    protected fun launchJob(name: String, block: suspend CoroutineScope.() -> Unit) {
        val job = scope.launch(start = CoroutineStart.LAZY, block = block)
        job.invokeOnCompletion { jobs.remove(name, job) }
        jobs.put(name, job)?.cancel()
        job.start()
    }

    /** Stops every job but the one that keeps an entered visitor's key alive. */
    fun cancelJobsExceptRefresh() = cancelJobs { it != RequestType.REFRESH_KEY.name }

    fun cancelAllJobs() = cancelJobs { true }

    private fun cancelJobs(which: (String) -> Boolean) {
        for ((name, job) in jobs) {
            if (which(name)) {
                jobs.remove(name, job)
                job.cancel()
            }
        }
    }
}
