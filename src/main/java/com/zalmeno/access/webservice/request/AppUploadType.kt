/*
 * Lists upload kinds, each overriding UploadType's text; names and texts are crossed, so Note
 * sends "Content" and ContentNote sends "Note".
 */
package com.zalmeno.access.webservice.request

enum class AppUploadType : UploadType {
    Note {
        override val text: String = "Content"
    },

    @Suppress("unused")
    WebPage {
        override val text: String = "WebPage"
    },

    ContentNote {
        override val text: String = "Note"
    }
}
