/*
 * Lets the user build a list of text tags and hand them off. Typed text goes through the keyboard
 * action into TagsViewModel.didAdd, which publishes a new list on contentItems; an
 * RxRecyclerAdapter watches that subject and, via ViewHolderFactory, builds ViewHolder rows whose
 * remove action calls willRemove. The add button gathers the listed tags plus any text not yet
 * submitted, publishes them on AppObservables.eventSubject, then calls didTapAdd. The view setup
 * casts viewModel to TagsViewModel, so it relies on initViewModel having assigned it.
 */
package com.zalmeno.access.features.share

import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.zalmeno.access.R
import com.zalmeno.access.coordinators.ModellableFragment
import com.zalmeno.access.coordinators.ScreenConfig
import com.zalmeno.access.utils.AppObservables
import com.zalmeno.access.utils.ObjectDisposable
import com.zalmeno.access.utils.RxRecyclerAdapter
import com.zalmeno.access.utils.ViewBindable
import com.zalmeno.access.viewbinders.TagItemBinder
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.frag_tags.*

class TagsFragment : ModellableFragment<TagsViewModel>(), ObjectDisposable {

    override var layoutID: Int = R.layout.frag_tags
    override var config: ScreenConfig = ScreenConfig()
    override val compositeDisposable = CompositeDisposable()

    override fun initViewModel(bundle: Bundle?) {

        // The fragment's coordinateDelegate is copied in so that didTapAdd can dismiss this screen
        // through it.
        viewModel = TagsViewModel().apply {
            coordinateDelegate = this@TagsFragment.coordinateDelegate
        }
    }

    companion object {
        const val TAG = "TagsFragment"
        fun instance(): TagsFragment {
            val args = Bundle()
            val frag = TagsFragment()
            frag.arguments = args
            return frag
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Pan mode shifts the window so the focused text field stays above the keyboard instead of
        // the layout being resized.
        requireActivity().window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
        )

        setUpObservables()
        // Pushes the root below the status bar by setting its top margin to the system inset, then
        // consumes the insets so child views don't apply them again.
        ViewCompat.setOnApplyWindowInsetsListener(containerRoot) { _, insets ->
            (containerRoot.layoutParams as ViewGroup.MarginLayoutParams).topMargin = insets.systemWindowInsetTop
            insets.consumeSystemWindowInsets()
        }

        val vModel = viewModel as TagsViewModel

        edtTags.setImeActionLabel("Custom text", EditorInfo.IME_ACTION_DONE)
        // Both done and next submit the typed text as a tag. Blank input adds nothing, but the
        // event is still reported as handled. Other actions return false and get default handling.
        edtTags.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                (edtTags.text ?: "").toString().let {
                    if (it.count() > 0) {
                        vModel.didAdd(it)
                        // Clearing the field keeps the add button's pending-text check from adding
                        // the same text a second time.
                        edtTags.setText("")
                    }
                }
                return@setOnEditorActionListener true
            }
            false
        }

        // Listed tags come first, then any text still in the field: typing "a", pressing done,
        // then typing "b" and tapping add yields [a, b].
        btnAddTags.setOnClickListener {
            val tags = vModel.contentItems.value ?: emptyList()
            val tagsList = ArrayList<String>()
            tags.forEach { tag: TagsViewModel.ContentType ->
                tag as TagsViewModel.ContentType.Tag
                tagsList.add(tag.text)
            }
            val readString = edtTags.text?.toString()
            readString?.takeIf { it.isNotEmpty() }?.let {
                tagsList.add(it)
            }

            Log.e("TAGS", "add tags $tagsList --> ${edtTags.text}")

            // An empty list is not published, but didTapAdd still runs, so the screen still emits
            // true and dismisses.
            if (tagsList.isEmpty() == false) {
                AppObservables.eventSubject?.onNext(tagsList)
            }

            vModel.didTapAdd()
        }
    }

    private fun setUpObservables() {
        val vModel = viewModel as TagsViewModel
        val factory = ViewHolderFactory(vModel)
        // The adapter is driven by contentItems, so each list emitted by didAdd or willRemove
        // becomes the set of rows shown.
        val adapter = RxRecyclerAdapter(
            stateDriver = vModel.contentItems,
            viewHolderFactory = factory,
            reloadOnBecameActive = true
        )

        // Tags are laid out in a single horizontal row, in list order.
        recycler.layoutManager = LinearLayoutManager(
            this.context, LinearLayoutManager.HORIZONTAL, false
        )

        recycler.adapter = adapter
    }

    // Maps view types to row holders. Only ItemType.Tag's type (0) is handled, and any other
    // viewType throws.
    private class ViewHolderFactory(
        val viewModel: TagsViewModel
    ) : RxRecyclerAdapter.RxViewHolderFactory<TagsViewModel.ContentType> {

        override fun createViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RxRecyclerAdapter.RxViewHolderFactory.ViewHolder<TagsViewModel.ContentType> {

            when (viewType) {
                TagsViewModel.ItemType.Tag.type -> {
                    val binder = TagItemBinder(parent)
                    // The same binder root serves as both the adapter's item view and the inner
                    // ViewHolder's view.
                    return RxRecyclerAdapter.RxViewHolderFactory.ViewHolder(
                        binder.viewBinder.root,
                        ViewHolder(binder.viewBinder.root, viewModel, binder)
                    )
                }
            }
            throw IllegalStateException("Unsupported state $viewType")
        }
    }

    class ViewHolder(
        val view: View,
        val viewModel: TagsViewModel,
        val bindableView: ViewBindable<*, *>
    ) : RxRecyclerAdapter.RxViewHolder<TagsViewModel.ContentType>(view) {

        /**
         * Holds the last bound item for getCurrentItem and starts as None until setCurrentItem
         * runs.
         */
        private var current: TagsViewModel.ContentType = TagsViewModel.ContentType.None

        override fun setCurrentItem(item: TagsViewModel.ContentType, absoluteAdapterPosition: Int) {
            this.current = item

            when (bindableView) {
                is TagItemBinder -> {
                    // A non-tag item is still stored in current but leaves the binder untouched.
                    val tagContent = (item as? TagsViewModel.ContentType.Tag) ?: return
                    val item = TagItemBinder.Item(tagContent.text, tagContent.uid)
                    bindableView.bind(item)
                    // onAction is reassigned on every bind, so a recycled row removes the tag it
                    // currently shows, matched by uid in willRemove.
                    bindableView.onAction = {
                        when (it) {
                            TagItemBinder.ActionEvent.Remove -> {
                                viewModel.willRemove(tagContent)
                            }
                        }
                    }
                }
            }
        }

        override fun getCurrentItem(): TagsViewModel.ContentType {
            return this.current
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        this.dispose()
    }

}
