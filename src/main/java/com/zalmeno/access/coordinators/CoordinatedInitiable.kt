/*
 * Base for screen view models, which concrete subclasses extend by supplying the
 * coordinateDelegate property that Coordinatable requires.
 */
package com.zalmeno.access.coordinators

abstract class CoordinatedInitiable : ViewCoordinatable(), Coordinatable
