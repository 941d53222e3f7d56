/*
 * Gives implementers a dispose() that disposes their CompositeDisposable.
 */
package com.zalmeno.access.utils

import io.reactivex.disposables.CompositeDisposable

interface ObjectDisposable {
    val compositeDisposable: CompositeDisposable

    fun dispose() {
        compositeDisposable.dispose()
    }
}
