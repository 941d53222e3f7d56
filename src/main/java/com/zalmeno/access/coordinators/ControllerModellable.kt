/*
 * Contract for objects that expose a replaceable coordinated model, as ModellableFragment does.
 */
package com.zalmeno.access.coordinators

interface ControllerModellable {
    var coordinatedModel: CoordinatedInitiable
}
