/*
 * Shows a given ModellableFragment inside a frameless floating dialog by adding it to the dialog's
 * container layout once the view exists. The dialog dismisses itself when paused, and cancelling
 * it runs the wrapped fragment's cancel callback.
 */
package com.zalmeno.access.fragments

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.zalmeno.access.R
import com.zalmeno.access.coordinators.ModellableFragment

class PresenterDialogFragment<F : ModellableFragment<*>>(private val modelledFragment: F) : DialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.frag_dialog, container)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style is set here because it must be in place before the dialog itself is created.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppTheme_FloatingDialog)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This runs in onViewCreated because the dialogContainer view must exist before a fragment
        // can be added to it.
        childFragmentManager.beginTransaction()
            .add(R.id.dialogContainer, modelledFragment)
            .addToBackStack("DROOT")
            .commit()
    }

    override fun onPause() {
        dismiss()
        super.onPause()
    }

    override fun onCancel(dialog: DialogInterface) {
        // The callback is nullable. With none set, a cancel gets only the default handling.
        modelledFragment.onFragmentCancel?.invoke()
        super.onCancel(dialog)
    }
}
