/*
 * Subscribes to stateDriver when the adapter is attached to a RecyclerView and disposes the
 * subscription on detach. Each emission replaces the whole item list and triggers a full
 * notifyDataSetChanged. View holders come from the supplied factory. Binding passes the item and
 * its position to the RxViewHolder wrapped inside each holder.
 */
package com.zalmeno.access.utils

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.Observable
import io.reactivex.disposables.Disposable

/**
 * Shows the latest list that stateDriver emits, while attached to a RecyclerView.
 */
class RxRecyclerAdapter<T : Any>(
    private val stateDriver: Observable<List<T>>,
    private val viewHolderFactory: RxViewHolderFactory<T>,
    private val reloadOnBecameActive: Boolean = false,
    hasStableIds: Boolean = false
) : RecyclerView.Adapter<RxRecyclerAdapter.RxViewHolderFactory.ViewHolder<T>>() {

    interface RxViewHolderFactory<T> {
        fun createViewHolder(parent: ViewGroup, viewType: Int): ViewHolder<T>

        class ViewHolder<T>(view: View, val rxViewHolder: RxViewHolder<T>) : RecyclerView.ViewHolder(view)
    }

    abstract class RxViewHolder<T>(view: View) {
        abstract fun setCurrentItem(item: T, absoluteAdapterPosition: Int)
        abstract fun getCurrentItem(): T
    }

    /**
     * Empty until stateDriver first emits, so the item count starts at zero.
     */
    private var items: List<T> = listOf()
    private var subscription: Disposable? = null

    init {
        setHasStableIds(hasStableIds)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // No scheduler is applied here, so list updates and notifications run on whatever thread
        // stateDriver emits on.
        subscription = stateDriver.subscribe {
            items = it
            notifyDataSetChanged()
        }
        if (reloadOnBecameActive) notifyDataSetChanged()
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        subscription?.dispose()
        super.onDetachedFromRecyclerView(recyclerView)
    }

    override fun getItemCount(): Int = items.size

    /**
     * The id is the item's hashCode widened to Long. With stable ids on, equal items or items with
     * colliding hashes share an id.
     */
    override fun getItemId(position: Int): Long = items[position].hashCode().toLong()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RxViewHolderFactory.ViewHolder<T> =
        viewHolderFactory.createViewHolder(parent, viewType)

    override fun onBindViewHolder(holder: RxViewHolderFactory.ViewHolder<T>, position: Int) {
        holder.rxViewHolder.setCurrentItem(items[position], holder.absoluteAdapterPosition)
    }
}
