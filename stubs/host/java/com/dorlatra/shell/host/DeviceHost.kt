/*
 * The part of a device that Robolectric does not give, done by the host (the start and the tests),
 * not by the app: Android's key store, WorkManager's initialisation, which on a device the
 * library's manifest provider does (Robolectric runs no manifest providers), and a fresh process for
 * each application (Robolectric keeps one class loader, so the app's process-wide singletons would
 * outlive the application they were made for).
 */
package com.dorlatra.shell.host

import android.app.Application
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.dorlatra.shell.biometric.data.BiometricDatabaseHelper
import com.dorlatra.shell.telemetry.CrashTelemetryReporter
import java.security.Security

object DeviceHost {
    private var lastApp: Application? = null

    fun prepare(app: Application) {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(AndroidKeyStoreStandIn())
        }
        if (lastApp !== app) {
            clearStatic(BiometricDatabaseHelper::class.java, "instance")
            // The application's onCreate found the reporter installed for the one before it.
            if (lastApp != null && clearStatic(CrashTelemetryReporter::class.java, "installed")) {
                CrashTelemetryReporter.install(app)
            }
            lastApp = app
        }
        // A new WorkManager for each application, as each process start on a device gets one.
        val configuration = Configuration.Builder().build()
        WorkManagerImpl.setDelegate(
            WorkManagerImpl(app, configuration, WorkManagerTaskExecutor(configuration.taskExecutor)),
        )
    }

    /** Puts a process-wide field back to its start value; true when it held something. */
    private fun clearStatic(owner: Class<*>, name: String): Boolean {
        val field = owner.getDeclaredField(name).apply { isAccessible = true }
        val held = field.get(null)
        field.set(null, if (field.type == Boolean::class.javaPrimitiveType) false else null)
        return held != null && held != false
    }
}
