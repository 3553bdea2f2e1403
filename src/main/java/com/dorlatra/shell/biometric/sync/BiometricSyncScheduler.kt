package com.dorlatra.shell.biometric.sync

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object BiometricSyncScheduler {
    private const val PERIODIC_WORK_NAME = "biometric_sync_periodic"
    private const val SYNC_NOW_WORK_NAME = "biometric_sync_now"

    // KEEP leaves an already scheduled period running rather than restarting it on every launch.
    fun schedulePeriodic(context: Context) {
        val request = PeriodicWorkRequestBuilder<BiometricSyncWorker>(15, TimeUnit.MINUTES).build()
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(PERIODIC_WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    // REPLACE starts a fresh run at once, even while an earlier run waits out a retry backoff.
    fun triggerNow(context: Context) {
        val request = OneTimeWorkRequestBuilder<BiometricSyncWorker>().build()
        WorkManager.getInstance(context)
            .enqueueUniqueWork(SYNC_NOW_WORK_NAME, ExistingWorkPolicy.REPLACE, request)
    }
}
