/*
 * Base activity that registers a subclass-supplied Didomi event listener when created and
 * unregisters it on close or destroy. Subclasses end it through closeActivity, and back presses do
 * nothing.
 */
package games.my.mrgs.didomi.internal.ui

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import io.didomi.sdk.Didomi
import io.didomi.sdk.events.EventListener

abstract class BaseProxyActivity : AppCompatActivity() {

  /**
   * Must be non-null by the time onCreate runs, or the !! below throws.
   */
  protected abstract var didomiListener: EventListener?

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    didomiListener
    Didomi.getInstance().addEventListener(didomiListener!!)
  }

  protected fun closeActivity() {
    // The isFinishing guard makes repeated calls no-ops.
    if (!isFinishing) {
      releaseListener()
      finish()
    }
  }

  private fun releaseListener() {
    didomiListener?.run {
      Didomi.getInstance().removeEventListener(this)
    }
    // Cleared so the later release in onDestroy finds nothing to remove twice.
    didomiListener = null
  }

  override fun onBackPressed() {
    // NOP, no back
  }

  override fun onDestroy() {
    super.onDestroy()
    releaseListener()
  }
}
