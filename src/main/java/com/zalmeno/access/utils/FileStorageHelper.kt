/*
 * Keeps pending shares as files in the app-private "uploads" directory and reads them back for
 * upload. The save methods write a JPEG with a .txt sidecar, a PDF with a .txt sidecar, or a .json
 * ContentShare, all named from a seconds-resolution timestamp so each sidecar shares its main
 * file's base name. getNextItem and getImageFromStorage rebuild a ShareItem from the first
 * matching file, and getNextItem also returns that file. Callers pass returned FileShareItems back
 * as exceptions to skip files, and getNumberOfItems counts the items under the same filters.
 */
package com.zalmeno.access.utils

import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import com.zalmeno.access.MainApplication
import com.zalmeno.access.services.ShareService
import com.zalmeno.access.services.ShareService.DataUpload
import com.zalmeno.access.services.ShareService.ShareItem
import com.zalmeno.access.webservice.models.ContentShare
import com.zalmeno.access.webservice.models.ShareExt
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class FileStorageHelper {

    /**
     * Pairs a rebuilt item with the file it came from, so a caller can list it in the exceptions
     * of getNextItem and getNumberOfItems.
     */
    data class FileShareItem(val item: ShareService.ShareItem, val file: File)

    companion object {

        /**
         * Every method resolves this same name through getDir, so writers and readers share one
         * directory.
         */
        private const val directoryName = "uploads"

        // Saves the image and its extra content to internal storage and returns true

        fun saveToInternalStorage(bitmap: Bitmap, tags: List<String>, mindNotes: String): Boolean {

            // The name has second resolution, so a second save within the same second writes to
            // the same names and replaces the earlier pair.
            val timeStamp: String = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Date())
            // getDir creates the directory when it is absent, so saving needs no separate setup
            // step.
            val directory = ContextWrapper(MainApplication.appContext).getDir(directoryName, Context.MODE_PRIVATE)

            val mypath = File(directory, "$timeStamp.jpg")

            // Save image
            val fos = FileOutputStream(mypath)
            // The image is always stored as JPEG at quality 90, whatever format the bitmap came
            // from.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos)
            fos.close()

            //save extra content
            val extraContentInfo = ExtraContent(tags, mindNotes, ShareExt.create())
            // The sidecar here includes ShareExt.create(), so readers take the ExtraContent branch
            // for it.
            val encodeString = Json.encodeToString(extraContentInfo)
            val extraContentFile = File(directory, "$timeStamp.txt")
            extraContentFile.writeText(encodeString)


            // Returns true on every normal path; I/O failures surface as exceptions rather than
            // false.
            return true
        }

        /**
         * Returns the first .jpg found as a ShareItem, or null when the directory has no image.
         */
        fun getImageFromStorage(): ShareService.ShareItem? {

            val directory = ContextWrapper(MainApplication.appContext).getDir(directoryName, Context.MODE_PRIVATE)

            if (directory.isDirectory) {
                // walk() goes top-down, including the directory itself and any subfolders, and
                // firstOrNull takes the first match in listing order, not the oldest file.
                val file = directory.walk().firstOrNull {
                    it.extension.contains("jpg")
                }

                if (file != null) {

                    val bitmapImage = FileInputStream(file).use { BitmapFactory.decodeStream(it) }
                    var tags: List<String> = emptyList()
                    var mindNotes: String = ""
                    var shareExt: ShareExt? = null

                    // Swaps every ".jpg" in the name, so "X.jpg" looks for "X.txt", the sidecar
                    // written with it.
                    val extraDatafileName = file.name.replace(".jpg", ".txt")
                    val extraBitmapInfoFile = directory.walk().firstOrNull {
                        it.name == extraDatafileName
                    }

                    if (extraBitmapInfoFile != null) {
                        val decodeString = extraBitmapInfoFile.readText()

                        // Extra data is either a plain tag list or an ExtraContent object
                        try {
                            // Sidecars hold either a bare tag list or an ExtraContent object; if
                            // the second decode also fails, its exception leaves the method.
                            tags = Json.decodeFromString(decodeString)

                        } catch (e: Exception) {
                            Log.e("FileStorageHelper", "FileStorageHelper:: ${e.message}")

                            val extraContentInfo = Json.decodeFromString<ExtraContent>(decodeString)
                            tags = extraContentInfo.tags
                            mindNotes = extraContentInfo.mindNotes
                            shareExt = extraContentInfo.share
                        }
                    }

                    // The upload bytes come from the decoded bitmap through
                    // FileUtils.getBitmapStream, while the pdf branch of getNextItem sends the
                    // file's own bytes.
                    val data = FileUtils.getBitmapStream(bitmapImage)
                    val dataUpload =
                        DataUpload(data, "image/jpg")

                    // An image item carries no text content and no source, so those slots are
                    // null.
                    return ShareItem(null, dataUpload, tags, mindNotes, null, shareExt)
                }
            }

            return null
        }

        /**
         * A ContentShare is stored whole as one .json file with no sidecar, because its tags and
         * notes are already inside it.
         */
        fun saveContent(content: ContentShare): Boolean {

            val timeStamp: String = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Date())
            val directory = ContextWrapper(MainApplication.appContext).getDir(directoryName, Context.MODE_PRIVATE)

            val itemPath = File(directory, "$timeStamp.json")

            itemPath.writeText(Json.encodeToString(content))

            return true
        }


        /**
         * Only the first walked file that is not in exceptions and has a jpg, json or pdf
         * extension is considered. If that file cannot be read, the result is null and no later
         * file is tried.
         */
        fun getNextItem(exceptions: List<FileShareItem> = emptyList()): FileShareItem? {
            val directory = ContextWrapper(MainApplication.appContext).getDir(directoryName, Context.MODE_PRIVATE)

            if (directory.isDirectory) {
                val file = directory.walk().filter {
                    // Exceptions match by File equality, so the same path skips a file even if its
                    // item differs.
                    val foundException = exceptions.find { errorItem -> errorItem.file == it }
                    foundException == null
                }.firstOrNull {
                    // The .txt sidecars are never picked on their own; they are read only through
                    // their main file.
                    it.extension.contains("jpg") || it.extension.contains("json") || it.extension.contains("pdf")
                }

                if (file != null) {

                    if (file.extension.contains("jpg")) {

                        val bitmapImage = FileInputStream(file).use { BitmapFactory.decodeStream(it) }
                        var tags: List<String> = emptyList()
                        var mindNotes: String = ""
                        var shareExt: ShareExt? = null

                        // For "X.jpg" this looks for "X.txt"; without a sidecar the tags stay
                        // empty, mindNotes stays "" and shareExt stays null.
                        val extraDatafileName = file.name.replace(".jpg", ".txt")
                        val extraBitmapInfoFile = directory.walk().firstOrNull {
                            it.name == extraDatafileName
                        }

                        if (extraBitmapInfoFile != null) {
                            val decodeString = extraBitmapInfoFile.readText()

                            try {
                                tags = Json.decodeFromString(decodeString)
                            } catch (e: Exception) {
                                Log.e("FileStorageHelper", "FileStorageHelper:: ${e.message}")

                                val extraContentInfo = Json.decodeFromString<ExtraContent>(decodeString)
                                tags = extraContentInfo.tags
                                mindNotes = extraContentInfo.mindNotes
                                shareExt = extraContentInfo.share
                            }

                        }

                        val data = FileUtils.getBitmapStream(bitmapImage)
                        val dataUpload =
                            DataUpload(data, "image/jpg")

                        val shareItem = ShareItem(null, dataUpload, tags, mindNotes, null, shareExt)

                        return FileShareItem(shareItem, file)
                    } else if (file.extension.contains("json")) {

                        // If the file vanished between the walk and here, the method falls through
                        // to return null.
                        if (file.exists()) {
                            val decodeString = file.readText()
                            // The lenient decoder accepts looser JSON than the default Json
                            // instance used for writing.
                            val decoder = Json { isLenient = true }

                            val shareContent = decoder.decodeFromString<ContentShare>(decodeString)
                            // A null mindNotes in the stored content becomes "", because ShareItem
                            // is given a non-null string here.
                            val shareItem =
                                ShareItem(shareContent.content, null, shareContent.tags, shareContent.mindNotes ?: "",
                                    shareContent.source, shareContent.share)
                            return FileShareItem(shareItem, file)
                        }

                    } else if (file.extension.contains("pdf")) {

                        var tags: List<String> = emptyList()
                        var mindNotes: String = ""
                        var shareExt: ShareExt? = null

                        // PDFs use the same sidecar scheme as images: "X.pdf" pairs with "X.txt".
                        val extraDatafileName = file.name.replace(".pdf", ".txt")
                        val extraBitmapInfoFile = directory.walk().firstOrNull {
                            it.name == extraDatafileName
                        }

                        if (extraBitmapInfoFile != null) {
                            val decodeString = extraBitmapInfoFile.readText()

                            try {
                                tags = Json.decodeFromString(decodeString)
                            } catch (e: Exception) {
                                Log.e("FileStorageHelper", "FileStorageHelper:: ${e.message}")

                                val extraContentInfo = Json.decodeFromString<ExtraContent>(decodeString)
                                tags = extraContentInfo.tags
                                mindNotes = extraContentInfo.mindNotes
                                shareExt = extraContentInfo.share
                            }

                        }

                        // The PDF is sent byte for byte as read from disk, with no re-encoding.
                        val data = file.readBytes()
                        val dataUpload =
                            DataUpload(data, "application/pdf")

                        val shareItem = ShareItem(null, dataUpload, tags, mindNotes, null, shareExt)

                        return FileShareItem(shareItem, file)
                    }
                }
            }

            return null
        }

        /**
         * Counts files with the same exception and extension filters as getNextItem, so the
         * sidecars and the directory itself are excluded. Returns 0 when the directory is not a
         * directory.
         */
        fun getNumberOfItems(exceptions: List<FileShareItem> = emptyList()): Int {
            val directory = ContextWrapper(MainApplication.appContext).getDir(directoryName, Context.MODE_PRIVATE)

            if (directory.isDirectory) {
                return directory.walk().filter {
                    val foundException = exceptions.find { errorItem -> errorItem.file == it }
                    foundException == null
                }.filter {
                    it.extension.contains("jpg") || it.extension.contains("json") || it.extension.contains("pdf")
                }.count()
            }

            return 0
        }


        /**
         * Copies the document behind uri into a timestamped .pdf and writes a .txt sidecar beside
         * it. Returns false when either stream cannot be opened.
         */
        fun saveURI(uri: Uri, tags: List<String>, mindNotes: String): Boolean {

            val timeStamp: String = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Date())
            val directory = ContextWrapper(MainApplication.appContext).getDir(directoryName, Context.MODE_PRIVATE)

            val mypath = File(directory, "$timeStamp.pdf")

            val context = MainApplication.appContext
            val contentResolver = context.contentResolver
            // A null input stream returns false before anything is written.
            val inputStream = contentResolver.openInputStream(uri) ?: return false

            inputStream.use { input ->
                contentResolver.openOutputStream(Uri.fromFile(mypath)).use { output ->
                    if (output != null) {
                        // Copies in 1024-byte chunks: a 2500-byte source gives reads of 1024, 1024
                        // and 452, then -1 ends the loop.
                        val buffer = ByteArray(1024)
                        var read: Int
                        while (input.read(buffer).also { read = it } > 0) {
                            output.write(buffer, 0, read)
                        }

                        //save extra content
                        val extraContentInfo = ExtraContent(tags, mindNotes)
                        // The sidecar uses the two-argument ExtraContent, so no ShareExt value is
                        // passed here, unlike saveToInternalStorage.
                        val encodeString = Json.encodeToString(extraContentInfo)
                        val extraContentFile = File(directory, "$timeStamp.txt")
                        extraContentFile.writeText(encodeString)

                    } else {
                        // Because use is inline, this return leaves saveURI directly, and both use
                        // blocks still close their streams on the way out.
                        return false
                    }

                }
            }

            return true
        }


    }


}
