package core

import android.content.Context

/** Stores an uncaught exception's stack trace for the crash screen, then hands it on. */
class CrashReportHandler(
    private val previousHandler: Thread.UncaughtExceptionHandler?,
    private val context: Context,
) : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        // commit, not apply: the process is about to die.
        context.getSharedPreferences("crash_prefs", Context.MODE_PRIVATE).edit()
            .putString("crash_report", throwable.stackTraceToString())
            .commit()
        previousHandler?.uncaughtException(thread, throwable)
    }
}
