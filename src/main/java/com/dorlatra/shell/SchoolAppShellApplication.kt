/*
 * Installs crash telemetry as soon as the application process is created.
 */
package com.dorlatra.shell

import android.app.Application
import com.dorlatra.shell.telemetry.CrashTelemetryReporter

class SchoolAppShellApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        CrashTelemetryReporter.install(this)
    }
}
