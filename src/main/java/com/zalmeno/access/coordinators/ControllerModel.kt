/*
 * Wraps the fragment that a screen shows, so a coordinator can push or present it.
 */
package com.zalmeno.access.coordinators

class ControllerModel(val fragmentController: ModellableFragment<*>)
