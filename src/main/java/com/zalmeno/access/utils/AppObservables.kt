/*
 * Holds app-wide RxJava subjects for publishing events, view-pager enable state and incoming
 * intents.
 */
package com.zalmeno.access.utils

import android.content.Intent
import io.reactivex.subjects.PublishSubject

object AppObservables {
  var eventSubject: PublishSubject<Any>? = null
  val viewPagerEnabled: PublishSubject<Boolean> = PublishSubject.create()
  val onHandleIntent: PublishSubject<Intent> = PublishSubject.create()
}
