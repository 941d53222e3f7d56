/*
 * Mutable property reference that reads and writes a fragment's coordinatedModel through the
 * Kotlin reflection property API. It casts the stored receiver back to ModellableFragment on each
 * access.
 */
package com.zalmeno.access.coordinators

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class CoordinatedModelReference(fragment: ModellableFragment<*>) : MutablePropertyReference0Impl(fragment, ModellableFragment::class.java, "coordinatedModel", "getCoordinatedModel()Lcom/zalmeno/access/coordinators/CoordinatedInitiable;", 0) {

    override fun get(): Any? {
        return (this.receiver as ModellableFragment<*>).coordinatedModel
    }

    override fun set(value: Any?) {
        val fragment = this.receiver as ModellableFragment<*>
        // A value that is not a CoordinatedInitiable, null included, throws ClassCastException
        // here.
        fragment.coordinatedModel = value as CoordinatedInitiable
    }
}
