/*
 * ViewModel base that owns a CompositeDisposable and disposes it when the ViewModel is cleared.
 * After that, RxJava disposes anything added to the container right away.
 */
package com.zalmeno.access.coordinators

import androidx.lifecycle.ViewModel
import io.reactivex.disposables.CompositeDisposable

abstract class ViewCoordinatable : ViewModel() {
    val compositeDisposable = CompositeDisposable()

    fun dispose() {
        compositeDisposable.dispose()
    }

    override fun onCleared() {
        super.onCleared()
        dispose()
    }
}
