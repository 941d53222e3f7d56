/*
 * Maps numeric font codes to bundled font asset paths through a companion lookup.
 */
package com.zalmeno.access.constants

class AppFonts {
  companion object {
    /**
     * Codes with no branch of their own, such as REGULAR, fall through to the regular path; for
     * example, fontPath(5) returns the mono file.
     */
    fun fontPath(font: Int): String {
      return when (font) {
        MEDIUM -> medium
        LIGHT -> light
        NORMAL -> normal
        MONO -> mono
        SYSTEM -> system
        else -> regular
      }
    }

    const val REGULAR = 0
    const val BOLD = 1
    const val MEDIUM = 2
    const val LIGHT = 3
    const val NORMAL = 4
    const val MONO = 5
    const val SYSTEM = 6
    const val normal = "fonts/louize_regular.otf"
    const val regular = "fonts/nunito_regular.ttf"
    const val light = "fonts/nunito_light.ttf"
    const val medium = "fonts/nunito_semibold.ttf"
    const val system = "fonts/helveticaneue.ttf"
    const val mono = "fonts/mono_regular.ttf"
  }
}
