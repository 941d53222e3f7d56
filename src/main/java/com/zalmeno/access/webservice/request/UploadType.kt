/*
 * Supplies the text an UploadRequest stores as its type string.
 */
package com.zalmeno.access.webservice.request

interface UploadType {
    val text: String
}
