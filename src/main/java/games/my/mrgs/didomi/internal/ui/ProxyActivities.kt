package games.my.mrgs.didomi.internal.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import io.didomi.sdk.Didomi
import io.didomi.sdk.events.EventListener

/**
 * Hosts the Didomi notice for a caller that is not a FragmentActivity; closes with the notice.
 */
class ProxyNoticeActivity : BaseProxyActivity() {

    /**
     * Closing on hideNotice ties this activity's lifetime to the notice. Without it, the activity
     * stays open after the notice is gone.
     */
    override var didomiListener: EventListener? = object : EventListener() {
        override fun hideNotice() = closeActivity()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This activity is the host handed to Didomi for its UI.
        Didomi.getInstance().setupUI(this)
    }

    companion object {
        @JvmStatic
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, ProxyNoticeActivity::class.java))
        }
    }
}

/**
 * Hosts the Didomi preferences for a caller that is not a FragmentActivity; closes with them.
 */
class ProxyPreferenceActivity : BaseProxyActivity() {

    override var didomiListener: EventListener? = object : EventListener() {
        override fun hidePreferences() = closeActivity()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view extra may be null, since start passes it through unchanged.
        Didomi.getInstance().showPreferences(this, intent.getStringExtra(EXTRA_VIEW))
    }

    companion object {
        private const val EXTRA_VIEW = "view"

        @JvmStatic
        fun start(activity: Activity, view: String?) {
            activity.startActivity(Intent(activity, ProxyPreferenceActivity::class.java).putExtra(EXTRA_VIEW, view))
        }
    }
}
