/*
 * Inflates a tag view without attaching it to the parent and fills it from an Item. Tapping either
 * the close card or the whole view reports Remove to whoever set onAction.
 */
package com.zalmeno.access.viewbinders

import android.view.LayoutInflater
import android.view.ViewGroup
import com.zalmeno.access.databinding.ViewTagBinding
import com.zalmeno.access.utils.ViewBindable
import java.util.UUID

class TagItemBinder(override val viewGroup: ViewGroup): ViewBindable<ViewTagBinding, TagItemBinder.Item> {

    override val viewBinder: ViewTagBinding =
        ViewTagBinding.inflate(LayoutInflater.from(viewGroup.context), viewGroup, false)

    var onAction: ((ActionEvent)->Unit)? = null

    override fun bind(item: Item) {
        viewBinder.item = item
        // Applies the new item to the views right away rather than at the next frame.
        viewBinder.executePendingBindings()

        viewBinder.cardClose.setOnClickListener {
            onAction?.invoke(ActionEvent.Remove)
        }
        viewBinder.root.setOnClickListener {
            onAction?.invoke(ActionEvent.Remove)
        }
    }

    enum class ActionEvent {
        Remove
    }
    data class Item(
        val text: String,
        val uuid: UUID
    )


}
