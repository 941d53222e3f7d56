/*
 * A contract for values identified by a string type, such as AppJSType.
 */
package com.zalmeno.access.appmodels

interface AppPostType {
    val type:String
}
