/*
 * Action names used as post types, each matched by its exact string.
 */
package com.zalmeno.access.appmodels

enum class AppJSType(override val type: String) : AppPostType {
    Undetermined("Undetermined"),
    DismissOnboardView("dismissOnboardView"),
    CloseCard("closeCard"),
    WriteToClipBoard("writeToClipboard"),
    SignOut("signout"),
    ChooseAppIcon("customAppIcon:choose"),
    SetColorScheme("setColorScheme"),
    OpenBrowser("openBrowser");

    companion object {
        fun getAppJSType(type:String): AppJSType {
            // Unmatched strings fall back to Undetermined; matching is case-sensitive, so
            // "SignOut" gives Undetermined.
            return values().firstOrNull { it.type == type } ?: Undetermined
        }
    }
}
