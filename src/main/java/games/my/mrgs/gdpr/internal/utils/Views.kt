/*
 * Provides view helpers for the agreement UI: one makes a dialog fragment fill the screen with the
 * system bars hidden, the others switch a view's visibility.
 */
package games.my.mrgs.gdpr.internal.utils

import android.app.DialogFragment
import android.view.View
import android.view.ViewGroup

/**
 * Stretches the fragment's dialog over the whole screen and hides the system bars.
 */
@Suppress("DEPRECATION")
internal fun applyFullScreenMode(fragment: DialogFragment) {
    // Before the dialog or its window exists, the call does nothing, so it only has an effect once
    // the dialog has been created.
    val window = fragment.dialog?.window ?: return
    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    // Sticky immersive mode lets a swipe show the bars briefly, after which they hide again. The
    // LAYOUT flags lay content out as if the bars were absent, so it does not jump when they
    // appear.
    window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            or View.SYSTEM_UI_FLAG_FULLSCREEN
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)
}

internal fun View.hide() {
    // GONE also removes the view from layout, so it takes no space, unlike INVISIBLE.
    visibility = View.GONE
}

internal fun View.show() {
    visibility = View.VISIBLE
}
