/*
 * A no-argument function that does nothing when invoked.
 */
package com.zalmeno.access.features.main.cards

object NoOpAction : () -> Unit {
  override fun invoke() {
  }
}
