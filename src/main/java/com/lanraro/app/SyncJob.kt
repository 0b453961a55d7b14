package com.lanraro.app

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import kotlin.concurrent.thread

/** The periodic sync of the clip history with the library on the server. */
class SyncJob : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        thread { jobFinished(params, runCatching { ClipboardStore.get(this).sync() }.isFailure) }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean = true

    companion object {
        fun scheduleRefresh(context: Context) {
            context.getSystemService(JobScheduler::class.java).schedule(
                JobInfo.Builder(7100, ComponentName(context, SyncJob::class.java))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(15 * 60_000L)
                    .build()
            )
        }
    }
}
