/*
 * Shows the rate layout. Rate opens this package's store page through a market: URI and then
 * closes the dialog; later just closes it. When no app handles the URI, the exception is swallowed
 * and the dialog still closes.
 */
package dialogs

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.briritra.free.R

/** Asks for a rating; "rate" opens the app's store page. */
class RateDialog : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_rate, container, false)
        view.findViewById<View>(R.id.rateButton).setOnClickListener {
            val uri = Uri.parse("market://details?id=" + requireContext().packageName)
            try {
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (e: ActivityNotFoundException) {
                // no store app
            }
            // Reached whether or not the store opened.
            dismiss()
        }
        view.findViewById<View>(R.id.laterButton).setOnClickListener { dismiss() }
        return view
    }
}
