/*
 * An exception that carries a message together with its SharingLimit.
 */
package com.zalmeno.access.appmodels

import com.zalmeno.access.webservice.models.SharingLimit

data class AppLimitException(override val message: String, val sharingLimit: SharingLimit):Exception(message)
