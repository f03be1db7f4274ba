/*
 * Records which startup milestones have happened (init provider, session watcher, core
 * initialization, lifecycle subscription, applicationRun) as boolean flags, and runs three
 * watchdog timers on the main looper. Each timer is armed by a "started" event and cancelled by
 * its matching "done" event. If a timer fires first, a snapshot of every flag plus the lifecycle
 * watcher dump is built and passed to onTestFailedListener with the test id and a message. Flags
 * are only ever set to true and never reset.
 */
package games.my.mrgs.internal.diagnostics

import android.os.Handler
import android.os.Looper
import games.my.mrgs.internal.lifecycle.ActivityLifecycleWatcher

/**
 * The listener gets the failed test, a human-readable message and the nested snapshot map from
 * collectDiagnostic.
 */
internal class CoreDiagnostic(
    val onTestFailedListener: (SelfDiagnostics.Tests, String, Map<String, Any>) -> Unit
) {

    private var isInitProviderCalled = false
    private var isInitProviderCalledWithApp = false
    private var isInitProviderInitializedWatcher = false
    private var noWatcherMissedEvent = false
    private var hasWatcherMissedOneEvent = false
    private var hasWatcherMissedTwoEvents = false
    private var hasWatcherMissedEventBlocked = false
    private var isCoreInitializationCalled = false
    private var isCoreInitializationFinished = false
    private var isSubscribeOnLifecycleCalled = false
    private var isOnAppStartCalled = false
    private var isOnActivityResumeCalled = false
    private var isApplicationRunCalled = false
    private var isApplicationRunWithDeviceIdCalled = false
    private var isApplicationRunRequestCalled = false
    private var isApplicationRunResponseSuccess = false
    private var isApplicationRunResponseFailed = false

    /**
     * Timeout runnables run on the main thread, so onTestFailedListener is always invoked there.
     */
    private var checkRunner: Handler = Handler(Looper.getMainLooper())
    /**
     * Runnables are kept as fields so the same instance reaches removeCallbacks; a fresh lambda
     * would not match the posted one and the timer could not be cancelled.
     */
    private val testCoreInitialization = Runnable { testCoreInitializationFailed() }
    private val testSubscribeOnLifecycle = Runnable { testSubscribeOnLifecycleFailed() }
    private val testApplicationRun = Runnable { testApplicationRunFailed() }


    /**
     * Built anew on each call so a report reflects the flags at the moment its timer fires; the
     * top level is mutable so testApplicationRunFailed can add an extra key. The watcher dump is
     * taken from the singleton at report time.
     */
    private fun collectDiagnostic(): MutableMap<String, Any> {
        return mutableMapOf(
            "init_provider" to mutableMapOf(
                "init_called" to isInitProviderCalled,
                "with_application" to isInitProviderCalledWithApp,
                "session_watcher_initialization_called" to isInitProviderInitializedWatcher,
            ),
            "session_watcher" to mutableMapOf(
                "no_missed_event" to noWatcherMissedEvent,
                "missed_one_event" to hasWatcherMissedOneEvent,
                "missed_two_events" to hasWatcherMissedTwoEvents,
                "missed_event_blocked" to hasWatcherMissedEventBlocked,
                "dump" to ActivityLifecycleWatcher.getInstance().dump()
            ),
            "core" to mutableMapOf(
                "initialization_called" to isCoreInitializationCalled,
                "initialization_finished" to isCoreInitializationFinished,
                "session_tracking_subscribed" to isSubscribeOnLifecycleCalled,
                "on_app_start_called" to isOnAppStartCalled,
                "on_activity_resume_called" to isOnActivityResumeCalled,
            ),
            "application_run" to mutableMapOf(
                "called" to isApplicationRunCalled,
                "with_device_id" to isApplicationRunWithDeviceIdCalled,
                "request_called" to isApplicationRunRequestCalled,
                "response_success" to isApplicationRunResponseSuccess,
                "response_failed" to isApplicationRunResponseFailed
            )
        )
    }


    // Session Provider handlers

    fun onInitProviderCalled() {
        isInitProviderCalled = true
    }

    fun onInitProviderCalledWithApp() {
        isInitProviderCalledWithApp = true
    }

    fun initProviderInitializedWatcher() {
        isInitProviderInitializedWatcher = true
    }

    fun noMissedEvent() {
        noWatcherMissedEvent = true
    }
    fun missedOneEvent() {
        hasWatcherMissedOneEvent = true
    }

    fun missedTwoEvents() {
        hasWatcherMissedTwoEvents = true
    }

    fun missedEventBlocked() {
        hasWatcherMissedEventBlocked = true
    }

    // Core handlers

    fun onCoreInitializationCalled() {
        isCoreInitializationCalled = true
        // postDelayed takes milliseconds; if onCoreInitializationFinished does not arrive within
        // CORE_INITIALIZATION.checkTime, the failure is reported. There is no guard here, so a
        // second call posts a second timer.
        checkRunner.postDelayed(testCoreInitialization, SelfDiagnostics.Tests.CORE_INITIALIZATION.checkTime)
    }

    fun onCoreInitializationFinished() {
        isCoreInitializationFinished = true
        // removeCallbacks drops every pending post of this runnable and does nothing if none is
        // pending, so finishing without a prior call is harmless.
        checkRunner.removeCallbacks(testCoreInitialization)
    }

    private fun testCoreInitializationFailed() {
        val data = collectDiagnostic()
        onTestFailedListener(SelfDiagnostics.Tests.CORE_INITIALIZATION, "core initialization was not finished", data)
    }

    fun onSubscribeOnLifecycleCalled() {
        isSubscribeOnLifecycleCalled = true
        checkRunner.postDelayed(testSubscribeOnLifecycle, SelfDiagnostics.Tests.TRACKING_SESSIONS.checkTime)
    }

    fun onAppStartCalled() {
        isOnAppStartCalled = true
        // The tracking-sessions timer is satisfied by onAppStartCalled alone;
        // onActivityResumeCalled only sets a flag.
        checkRunner.removeCallbacks(testSubscribeOnLifecycle)
    }

    fun onActivityResumeCalled() {
        isOnActivityResumeCalled = true
    }

    private fun testSubscribeOnLifecycleFailed() {
        val data = collectDiagnostic()
        onTestFailedListener(SelfDiagnostics.Tests.TRACKING_SESSIONS, "tracking session is broken", data)
    }


    // Application run handlers

    fun onApplicationRunCalled() {
        // Only the first call arms the timer, so repeated calls neither re-arm nor extend the
        // deadline.
        if (!isApplicationRunCalled) {
            isApplicationRunCalled = true
            checkRunner.postDelayed(testApplicationRun, SelfDiagnostics.Tests.APPLICATION_RUN.checkTime)
        }
    }

    fun onApplicationRunWithDeviceIdCalled() {
        isApplicationRunWithDeviceIdCalled = true
    }

    fun onApplicationRunRequestCalled() {
        // The first request cancels the timer whatever its outcome; the response flags only appear
        // in reports and never affect the timers.
        if (!isApplicationRunRequestCalled) {
            isApplicationRunRequestCalled = true
            checkRunner.removeCallbacks(testApplicationRun)
        }
    }

    fun onApplicationRunResponseSuccess() {
        isApplicationRunResponseSuccess = true
    }

    fun onApplicationRunResponseFailed() {
        isApplicationRunResponseFailed = true
    }

    private fun testApplicationRunFailed(response: String? = null) {
        val data = collectDiagnostic()
        // The server response is added under its own key only when it is non-empty; otherwise the
        // report holds just the collected flags.
        if (!response.isNullOrEmpty()) {
            data["application_run_server_response"] = response
        }
        onTestFailedListener(SelfDiagnostics.Tests.APPLICATION_RUN, "applicationRun was not sent", data)
    }
}
