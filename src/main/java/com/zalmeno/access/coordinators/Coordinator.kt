/*
 * Minimal coordinator contract with one start entry point that takes no arguments.
 */
package com.zalmeno.access.coordinators

interface Coordinator {
    fun start()
}
