/*
 * Two app themes: exactly "light" maps to Light, and any other string maps to Dark.
 */
package com.zalmeno.access.appmodels

enum class AppTheme {
    Light,
    Dark;

    companion object {
        fun themeFromColorScheme(color:String): AppTheme {
            return if(color == "light") Light else Dark
        }
    }
}
