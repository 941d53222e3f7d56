/*
 * A ConstraintLayout that lets the user build a list of text tags from typed text, a search
 * suggestion, or a spinner of recent tags, and shows them as removable chips in a horizontal
 * RecyclerView. The tag list lives in the contentItems BehaviorSubject, which is handed to the
 * RxRecyclerAdapter; didAdd and willRemove publish a new list each time rather than changing the
 * old one. Typed text is debounced and sent to AppWebservice.searchKeyword, and the first result
 * becomes the suggestion that Done or Next adds in place of the raw text. Recent tags fetched
 * during init fill the spinner, and picking one adds it and rebuilds the spinner without it. Web
 * and text subscriptions are collected in compositeDisposable.
 */
package com.zalmeno.access.views

import android.content.Context
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding

import com.jakewharton.rxbinding3.widget.textChanges
import com.zalmeno.access.R
import com.zalmeno.access.utils.RxRecyclerAdapter
import com.zalmeno.access.utils.ViewBindable
import com.zalmeno.access.viewbinders.TagItemBinder
import com.zalmeno.access.views.extensions.EditTextEx
import com.zalmeno.access.views.extensions.TextViewEx
import com.zalmeno.access.webservice.AppWebservice

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.subjects.BehaviorSubject

import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.TimeUnit

import kotlin.math.min

/**
 * TagInputView is responsible of multiple editing tags e.g multiple tags input, remove tag, tag suggestion
 */
class TagInputView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Events a row sends back to the view; Delete is the only case and is routed to willRemove.
     */
    sealed class EventTagType {
        data class Delete(val tag: ContentType.Tag) : EventTagType()
    }

    /**
     * Builds row holders for the adapter and gives each one the same eventListener, so every
     * chip's remove action reaches the owning view.
     */
    private class ViewHolderFactory(val eventListener: (EventTagType) -> Unit) :
        RxRecyclerAdapter.RxViewHolderFactory<ContentType> {
        override fun createViewHolder(parent: ViewGroup, viewType: Int): RxRecyclerAdapter.RxViewHolderFactory.ViewHolder<ContentType> {
            return when (viewType) {
                ItemType.Tag.type -> {
                    val viewBinder = TagItemBinder(parent)
                    return RxRecyclerAdapter.RxViewHolderFactory.ViewHolder(
                        viewBinder.viewBinder.root,
                        ViewHolder(
                            viewBinder.viewBinder.root,
                            eventListener,
                            viewBinder
                        )
                    )
                }
                else -> {
                    // Any view type other than ItemType.Tag (0), including None (-1), throws here,
                    // so the list must only ever hold Tag items.
                    throw IllegalStateException("Unsupported state $viewType")
                }
            }
        }
    }

    enum class ItemType(val type: Int) {
        None(-1), Tag(0)
    }

    sealed class ContentType(val identifier: Int) {
        object None : ContentType(ItemType.None.type)
        /**
         * uid tells apart tags, and removal matches on it, while didAdd rejects duplicates by
         * text.
         */
        data class Tag(val text: String, val uid: UUID) : ContentType(ItemType.Tag.type)
    }

    internal class ViewHolder(val view: View, val eventListener: (EventTagType) -> Unit, val bindableView: ViewBindable<out ViewBinding, *>) :
        RxRecyclerAdapter.RxViewHolder<ContentType>(view) {
        /**
         * Holds the last bound item so getCurrentItem reflects what the recycled row shows now.
         */
        private var current: ContentType = ContentType.None

        override fun getCurrentItem(): ContentType = current

        override fun setCurrentItem(item: ContentType, index: Int) {
            current = item
            val tagBinder = this.bindableView
            if (tagBinder is TagItemBinder && item is ContentType.Tag) {
                tagBinder.bind(TagItemBinder.Item(item.text, item.uid))
                // onAction is set again on every bind, so Remove reports the item currently bound,
                // not one from an earlier position of this recycled row.
                tagBinder.onAction = {
                    when (it) {
                        TagItemBinder.ActionEvent.Remove -> {
                            eventListener(EventTagType.Delete(item))
                        }
                    }
                }
            }
        }
    }

    /**
     * At most this many recent tags are offered in the spinner, below its header row.
     */
    private val maxSpinnerItems = 3

    /**
     * False means the next onItemSelected call is skipped; it is reset each time a new spinner
     * adapter is installed.
     */
    private var spinnerInitialSelect = false
    private var userRecentTags = mutableListOf<String>()
    private val compositeDisposable = CompositeDisposable()

    /**
     * Created with no value, so every read falls back to an empty list.
     */
    private val contentItems: BehaviorSubject<List<ContentType>> = BehaviorSubject.create()

    /**
     * If no tag has a matching uid the same content is republished unchanged.
     */
    private fun willRemove(current: ContentType.Tag) {
        val items = this.contentItems.value ?: listOf<ContentType>()
        this.contentItems.onNext(items.toMutableList().filterNot {
            it is ContentType.Tag && it.uid == current.uid
        })
    }

    private fun didAdd(tag: String) {
        val items = this.contentItems.value ?: listOf<ContentType>()
        // The text match is case-sensitive: with "Kotlin" present, "kotlin" is still added, while
        // "Kotlin" is ignored.
        val itemCount = items.count { it is ContentType.Tag && it.text == tag }
        if (itemCount == 0) {
            this.contentItems.onNext(items.toMutableList().apply {
                val newTag = ContentType.Tag(tag, UUID.randomUUID())
                add(newTag)
            }.toList())
        }
    }

    /**
     * Called with the current tag texts when Done or Next is pressed with both the field and the
     * suggestion empty.
     */
    var onTapDone: ((items: List<String>) -> Unit)? = null

    /**
     * Inflation must come first because every setup step finds child views by id, and the spinner
     * listener is set before getRecentTags can install an adapter.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.view_tag_input, this, true)
        this.setUpTextObservables()
        this.setUpObservables()
        this.setUpSpinner()
        this.getRecentTags()
        // The drop-down button opens the spinner's list by simulating a click on it.
        this.findViewById<ImageButton>(R.id.btnShowDropDown).setOnClickListener {
            this.findViewById<Spinner>(R.id.spinnerRecentTags).performClick()
        }
    }

    private fun getRecentTags() {
        AppWebservice.getRecentTags().subscribe({
            // On success the recent list is replaced, not merged; on error nothing changes and the
            // spinner keeps whatever adapter it had.
            this.userRecentTags = mutableListOf()
            this.userRecentTags.addAll(it.map {
                it.name
            })
            this.setUpSpinnerContent()
        }, {

        }).addTo(this.compositeDisposable)
    }

    // The requests and text subscriptions end when the view leaves the window.
    override fun onDetachedFromWindow() {
        compositeDisposable.clear()
        super.onDetachedFromWindow()
    }

    /**
     * Returns the tag texts in the order they were added, or an empty list before any tag exists.
     */
    fun getTagsToUpload(): List<String> {
        return this.contentItems.value?.filterIsInstance<ContentType.Tag>()?.map { it.text } ?: listOf()
    }

    private fun setUpSpinner() {
        val spinner = this.findViewById<Spinner>(R.id.spinnerRecentTags)
        spinner.onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                Log.e("TAGS", "onItemSelected $position $spinnerInitialSelect")
                if (!spinnerInitialSelect) {
                    spinnerInitialSelect = true
                    return
                }
                // Position 0 is the header row, so list index is position - 1. The shown range is
                // the first min(3, size) tags: with 5 tags positions 1..3 map to indices 0..2,
                // and with 2 tags indices 0 and 1 are offered.
                val positionItem = userRecentTags.subList(0,  min(maxSpinnerItems, userRecentTags.size))[position - 1]
                // The picked tag is added, then every recent entry equal to it ignoring case is
                // dropped; with recents [a, b, c, d], position 2 picks "b" and the rebuilt spinner
                // shows a, c, d.
                this@TagInputView.didAdd(positionItem)
                userRecentTags.removeAll {
                    it.equals(positionItem, ignoreCase = true)
                }
                setUpSpinnerContent()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
    }

    /**
     * When the recent list is empty this does nothing, so the adapter installed earlier stays on
     * the spinner.
     */
    private fun setUpSpinnerContent() {
        if (this.userRecentTags.isNotEmpty()) {
            spinnerInitialSelect = false
            // The adapter gets a fresh copy of the first min(3, size) tags with the upper-cased
            // header inserted at index 0, so later edits to userRecentTags do not reach it.
            val dataAdapter = object: ArrayAdapter<String>(
                context,
                R.layout.view_spinner_item,
                  userRecentTags
                        .subList(0,  min(maxSpinnerItems, userRecentTags.size)).toList().toMutableList().apply {
                        add(0,
                            context.getString(R.string.recent_tags).toUpperCase())
                    }
            ) {
                // The header row cannot be chosen.
                override fun isEnabled(position: Int): Boolean {
                    return position != 0
                }
                override fun getDropDownView(
                    position: Int,
                    convertView: View?,
                    parent: ViewGroup
                ): View {
                    val view = super.getDropDownView(position, convertView, parent)
                    // The drop-down item layout's root must be a TextViewEx, or this cast throws.
                    val tv = view as TextViewEx
                    if (position == 0) {
                        tv.setTextColor(ContextCompat.getColor(context,
                            R.color.shareRecentHeader
                        ))
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
                    } else {
                        tv.setTextColor(ContextCompat.getColor(context,
                            R.color.shareDropDownItem
                        ))
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
                    }
                    return view
                }
            }

            dataAdapter.setDropDownViewResource(R.layout.view_spinner_dropdown_item)

            val tagSpinner = this.findViewById<Spinner>(R.id.spinnerRecentTags)
            tagSpinner.adapter = dataAdapter
        }
    }

    private fun setUpTextObservables() {
       this.findViewById<EditTextEx>(R.id.edtTags).setOnEditorActionListener(object : TextView.OnEditorActionListener {
           override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
               // Next is set while text is present and Done while it is empty, so both mean the
               // same here: add a tag or finish.
               if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                   var value: CharSequence = this@TagInputView.findViewById<EditTextEx>(R.id.edtTags).text ?: ""
                   val suggestion= this@TagInputView.findViewById<TextViewEx>(R.id.txtSuggestion).text.toString()
                   // A non-empty suggestion wins over the raw typed text.
                   if (suggestion.isNotEmpty()) {
                       value = suggestion
                   }
                   if (value.isNotEmpty()) {
                       this@TagInputView.didAdd(value.toString())
                       // Clearing the field also flows through textChanges, where empty text ends
                       // with the suggestion cleared.
                       this@TagInputView.findViewById<EditTextEx>(R.id.edtTags).setText("")
                   } else {
                       this@TagInputView.onTapDone?.invoke(this@TagInputView.getTagsToUpload())
                   }
                   return true
               }
               return false
           }
       })
        this.findViewById<EditTextEx>(R.id.edtTags).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                val text = s.toString()
                Log.e("TAG","current text $text")
                this@TagInputView.findViewById<EditTextEx>(R.id.edtTags).setSingleLine()
                // The IME action is switched after the current change is handled: empty text gets
                // Done, any text gets Next.
                Handler().post {
                    if (text.isEmpty()) {
                        this@TagInputView.findViewById<EditTextEx>(R.id.edtTags).setImeOptions(EditorInfo.IME_ACTION_DONE)
                    } else {
                        this@TagInputView.findViewById<EditTextEx>(R.id.edtTags).setImeOptions(EditorInfo.IME_ACTION_NEXT)
                    }
                }
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        })
        // Before the search returns, the old suggestion is kept only while it still starts with
        // the new text: with suggestion "kotlin", typing "kot" keeps it and "kox" clears it.
        this.findViewById<EditTextEx>(R.id.edtTags).textChanges().flatMap {
            val firstSug = this@TagInputView.findViewById<TextViewEx>(R.id.txtSuggestion).text.toString()
            Log.e("TAGS","firstSug: $firstSug = $it")
            if (firstSug.startsWith(it, ignoreCase = true)) {
                this@TagInputView.findViewById<TextViewEx>(R.id.txtSuggestion).text = firstSug
            } else {
                this@TagInputView.findViewById<TextViewEx>(R.id.txtSuggestion).text = ""
            }
            return@flatMap Observable.just(it.toString())
        }.debounce(300, TimeUnit.MILLISECONDS).flatMap {
            // A failed search counts as no result, so the stream goes on for the next keystroke.
            return@flatMap AppWebservice.searchKeyword(it).toObservable().onErrorReturnItem(listOf())
        }.subscribe({
            // Results are applied only while the field is non-empty, so a late response after
            // clearing cannot bring back a suggestion.
            val typedText = this@TagInputView.findViewById<EditTextEx>(R.id.edtTags).text
            if (it.isNotEmpty() && typedText?.isEmpty() != true) {
                // The suggestion is shown in lower case and kept only if it starts with the
                // current text ignoring case.
                val firstSug = it.firstOrNull()?.name?.toLowerCase() ?: ""
                val currentValue = this@TagInputView.findViewById<EditTextEx>(R.id.edtTags).text?.toString() ?: ""
                Log.e("TAGS","firstSug: $firstSug = $currentValue")
                if (firstSug.startsWith(currentValue, ignoreCase = true)) {
                    this@TagInputView.findViewById<TextViewEx>(R.id.txtSuggestion).text = firstSug
                } else {
                    this@TagInputView.findViewById<TextViewEx>(R.id.txtSuggestion).text = ""
                }
            } else {
                this@TagInputView.findViewById<TextViewEx>(R.id.txtSuggestion).text = ""
            }
        }, {

        }).addTo(this.compositeDisposable)
    }

    private fun setUpObservables() {
        // Delete events from any chip come back here and remove that tag by uid.
        val adapter = RxRecyclerAdapter(this.contentItems,
            ViewHolderFactory(eventListener = {
                when (it) {
                    is EventTagType.Delete -> {
                        this@TagInputView.willRemove(it.tag)
                    }
                }
            }), hasStableIds = true)
        // Chips are laid out in a single horizontal row.
        this.findViewById<RecyclerView>(R.id.recycler).layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        this.findViewById<RecyclerView>(R.id.recycler).adapter = adapter
    }

    // The pending fade-in of the last activate, cancelled by deactivate.
    private var fadeInTimer: Timer? = null

    /**
     * Focuses the field, then 300 ms later fades the input container to full opacity; the
     * TimerTask runs off the main thread, so the animation is posted to the view.
     */
    fun activate() {
        findViewById<EditTextEx>(R.id.edtTags).requestFocus()
        val timer = Timer()
        fadeInTimer = timer
        timer.schedule(object : TimerTask() { // Use an anonymous class.
            override fun run() {
                val timeOut: Long = 300
                this@TagInputView.post {
                    this@TagInputView.findViewById<ConstraintLayout>(R.id.containerInput).apply {
                        animate()
                            .alpha(1f)
                            .apply {
                                // 300 + 400 gives a 700 ms fade-in.
                                duration = timeOut + 400
                            }
                    }
                }
                // The timer cancels itself after its one run.
                timer.cancel()
            }
        }, 300)
    }

    /**
     * Cancelling the timer first stops a pending fade-in from starting after this fade-out; the
     * container then fades to 0 over 1000 ms.
     */
    fun deactivate() {
        fadeInTimer?.cancel()
        this.findViewById<ConstraintLayout>(R.id.containerInput).apply {
            animate()
                .alpha(0f)
                .apply {
                    duration = 1000
                }
        }
    }
}
