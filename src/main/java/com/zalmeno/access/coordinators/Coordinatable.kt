/*
 * Serializable contract for holding a nullable coordinator delegate, which ViewCoordinator assigns
 * to itself.
 */
package com.zalmeno.access.coordinators

import java.io.Serializable

interface Coordinatable : Serializable {
    var coordinateDelegate: CoordinatorDelegate?
}
