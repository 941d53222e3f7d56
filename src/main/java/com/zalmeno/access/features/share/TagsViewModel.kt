/*
 * Holds the tag list as a stream of snapshots: each change copies contentItems' current value (or
 * an empty list), edits the copy and emits it. Each added tag gets a random UUID, so removal
 * matches by uid even when texts repeat.
 */
package com.zalmeno.access.features.share

import com.zalmeno.access.coordinators.CoordinatedInitiable
import com.zalmeno.access.coordinators.CoordinatorDelegate
import com.zalmeno.access.utils.AppObservables
import io.reactivex.subjects.BehaviorSubject
import java.util.UUID

class TagsViewModel : CoordinatedInitiable() {

    override var coordinateDelegate: CoordinatorDelegate? = null

    val contentItems = BehaviorSubject.create<List<ContentType>>()

    fun didAdd(tag: String) {
        val newList = ArrayList<ContentType>().apply {
            addAll(contentItems.value ?: emptyList())
            add(ContentType.Tag(tag, UUID.randomUUID()))
        }
        contentItems.onNext(newList)
    }

    fun willRemove(content: ContentType.Tag) {
        val newList = ArrayList<ContentType>().apply {
            addAll(contentItems.value ?: emptyList())
            removeIf{
                val tag = it as? ContentType.Tag ?: return@removeIf false
                tag.uid == content.uid
            }
        }
        contentItems.onNext(newList)
    }

    fun didTapAdd() {
        // Signals completion with true, then dismisses through the delegate the fragment supplied.
        AppObservables.eventSubject?.onNext(true)
        this.coordinateDelegate?.dismiss()
    }


    /**
     * identifier carries the ItemType value: None is -1 and Tag is 0.
     */
    sealed class ContentType(val identifier: Int) {
        object None : ContentType(ItemType.None.type)
        data class Tag(val text: String, val uid: UUID) : ContentType(ItemType.Tag.type)
    }
    enum class ItemType(val type: Int) {
        None(-1),
        Tag(0)
    }
}
