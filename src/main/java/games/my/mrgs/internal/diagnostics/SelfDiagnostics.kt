/*
 * Reports failing self-checks: core is built with onTestFailed as its failure handler, which logs
 * the failure and passes it to the tracker.
 */
package games.my.mrgs.internal.diagnostics

import games.my.mrgs.MRGSLog
import games.my.mrgs.tracker.Tracker
import org.json.JSONObject

/**
 * Holds the SDK's own watchdog checks; a failed check is sent as a "mrgs_sdk_self_diagnostic" event.
 */
internal object SelfDiagnostics {

    enum class Tests(val checkTime: Long) {
        CORE_INITIALIZATION(30_000L),
        TRACKING_SESSIONS(30_000L),
        APPLICATION_RUN(60_000L)
    }

    @JvmField
    val core = CoreDiagnostic(::onTestFailed)

    /**
     * The test name is lowercased, e.g. CORE_INITIALIZATION becomes "core_initialization", and
     * data is nested as a JSON object.
     */
    private fun onTestFailed(test: Tests, message: String, data: Map<String, Any>) {
        MRGSLog.error("Self diagnostic ${test.name} failed: $message")
        Tracker.getInstance().trackEvent(
            "mrgs_sdk_self_diagnostic",
            mapOf("test" to test.name.lowercase(), "message" to message, "data" to JSONObject(data))
        )
    }
}
