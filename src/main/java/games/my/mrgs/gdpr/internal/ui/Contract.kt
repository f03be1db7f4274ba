/*
 * Pairs a view and a presenter for the GDPR dialog. The presenter loads content and receives web
 * page events through OnProcessorListener, then drives the view to show the HTML, hide its loader
 * and close.
 */
package games.my.mrgs.gdpr.internal.ui

import android.app.Activity
import android.content.Context

internal interface Contract {

    interface View {

        fun getActivity(): Activity?

        fun onShowContent(content: String, mimeType: String, encoding: String)

        fun hideLoader()

        /**
         * dismisses the dialog
         */
        fun closeDialog()
    }

    interface Presenter : GdprWebViewProcessor.OnProcessorListener {

        val backgroundColor: Int

        fun loadContent(context: Context)

        fun onBackPressed()

        fun onDetach()
    }
}
