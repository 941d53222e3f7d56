/*
 * Hosts a notes editor whose parts fade in and out. activate focuses the text field, fades the two
 * background layers in at once and schedules a timer that fades in the card, its background and
 * the close button afterward. deactivate cancels any pending timer and fades everything out. The
 * close button only hands the current note text to onClose; clicking it does not itself fade the
 * view out.
 */
package com.zalmeno.access.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import android.widget.FrameLayout
import com.zalmeno.access.R
import com.zalmeno.access.views.extensions.ButtonEx
import com.zalmeno.access.views.extensions.EditTextEx
import java.util.Timer
import java.util.TimerTask

class MindNotesView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    var onClose : ((String) -> Unit)? = null

    // The pending fade-in of the last activate, cancelled by deactivate.
    private var fadeInTimer: Timer? = null

    /**
     * Gives an empty string when the field has no text, so readers never get null.
     */
    val mindNotes : String get() = findViewById<EditTextEx>(R.id.edtMindNotes).text?.toString() ?: ""

    init {
        LayoutInflater.from(context).inflate(R.layout.view_mindnotes, this, true)

        findViewById<ButtonEx>(R.id.zalmenoClose).setOnClickListener {
            // Reads the text at tap time, with the same empty-string fallback as mindNotes.
            onClose?.invoke(findViewById<EditTextEx>(R.id.edtMindNotes).text?.toString() ?: "")
        }
    }

    fun activate() {
        findViewById<EditTextEx>(R.id.edtMindNotes).requestFocus()
        // Only an empty field is scrolled back to its origin; existing text keeps its scroll
        // position.
        if (findViewById<EditTextEx>(R.id.edtMindNotes).text?.toString()?.isEmpty() == true) {
            findViewById<EditTextEx>(R.id.edtMindNotes).scrollTo(0,0)
        }

        // The card, its background and the close button start fading in 300 ms after this call, as
        // the outer backgrounds finish their 300 ms fade. The timer cancels itself after its
        // single run so its thread ends; a deactivate before then cancels it.
        val timer = Timer()
        fadeInTimer = timer
        timer.schedule(
            object : TimerTask() {
                override fun run() {
                    // TimerTask runs on the timer's background thread, so the animations are
                    // posted to the view's UI thread.
                    post {
                        findViewById<CardView>(R.id.mindNotesContainer).animate().alpha(1f).setDuration(400L)
                        findViewById<CardView>(R.id.mindNotesBG).animate().alpha(1f).setDuration(300L)
                        findViewById<ButtonEx>(R.id.zalmenoClose).animate().alpha(1f).setDuration(1000L)
                    }
                    timer.cancel()
                }
            }, 300
        )

        findViewById<FrameLayout>(R.id.bgContainer).animate().alpha(1f).setDuration(300L)
        findViewById<FrameLayout>(R.id.bgContainerInner).animate().alpha(1f).setDuration(300L)

    }

    fun deactivate() {
        fadeInTimer?.cancel()
        findViewById<CardView>(R.id.mindNotesContainer).animate().alpha(0f).setDuration(400L)
        findViewById<CardView>(R.id.mindNotesBG).animate().alpha(0f).setDuration(400L)
        findViewById<ButtonEx>(R.id.zalmenoClose).animate().alpha(0f).setDuration(400L)
        // The backgrounds fade out in 100 ms, faster than the 400 ms of the card and button, so
        // they disappear first.
        findViewById<FrameLayout>(R.id.bgContainer).animate().alpha(0f).setDuration(100L)
        findViewById<FrameLayout>(R.id.bgContainerInner).animate().alpha(0f).setDuration(100L)
    }

}
