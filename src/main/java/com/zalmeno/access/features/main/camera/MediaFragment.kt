/*
 * Lets the user capture a photo with the camera view or pick one from the gallery, then passes the
 * chosen bitmap to MediaViewModel for upload. Two property setters, selectedBitmap and isLoading,
 * drive all button, preview and progress visibility, so screen state changes by assigning them. A
 * camera capture fills both selectedBitmap and a temp file in the cache directory, and the Use
 * button needs both. A gallery pick skips the preview and goes straight to the view model. Network
 * states from the view model reset the screen, report errors or restart at splash, and the
 * subscription is held in compositeDisposable until onDestroy calls dispose().
 */
package com.zalmeno.access.features.main.camera

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.github.dhaval2404.imagepicker.ImagePicker
import com.zalmeno.access.R
import com.zalmeno.access.appmodels.AppLimitException
import com.zalmeno.access.coordinators.ModellableFragment
import com.zalmeno.access.coordinators.ScreenConfig
import com.zalmeno.access.utils.ObjectDisposable
import com.zalmeno.access.utils.restartAtSplash
import com.zalmeno.access.webservice.ApiNetworkState
import com.zalmeno.access.webservice.ErrorHandler
import com.otaliastudios.cameraview.BitmapCallback
import com.otaliastudios.cameraview.CameraException
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.FileCallback
import com.otaliastudios.cameraview.PictureResult
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import kotlinx.android.synthetic.main.frag_media.*
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MediaFragment: ModellableFragment<MediaViewModel>(), ObjectDisposable {

    /**
     * A null value returns the screen to capture mode (library and camera shown, preview and
     * retake/use hidden). A non-null value loads the bitmap into imgSelected and swaps to the
     * retake/use controls. The setter touches synthetic views, so assign it only while the view
     * exists.
     */
    private var selectedBitmap: Bitmap? = null
        set(value) {
            field = value
            if (field == null) {
                btnLibrary.visibility = View.VISIBLE
                cardCamera.visibility = View.VISIBLE
                btnRetake.visibility = View.INVISIBLE
                btnUse.visibility = View.INVISIBLE
                imgSelected.visibility = View.INVISIBLE
            } else {
                btnLibrary.visibility = View.INVISIBLE
                cardCamera.visibility = View.INVISIBLE
                btnRetake.visibility = View.VISIBLE
                btnUse.visibility = View.VISIBLE
                imgSelected.setImageBitmap(field)
                imgSelected.visibility = View.VISIBLE
            }
        }

    /**
     * True hides every control and shows the loader. False restores only library and camera and
     * leaves retake/use hidden, which is why the Finished and Error branches also set
     * selectedBitmap to null.
     */
    private var isLoading = false
        set(value) {
            field = value
            if (field) {
                btnLibrary.visibility = View.INVISIBLE
                cardCamera.visibility = View.INVISIBLE
                btnRetake.visibility = View.INVISIBLE
                btnUse.visibility = View.INVISIBLE
                progressLoader.visibility = View.VISIBLE
            } else {
                btnLibrary.visibility = View.VISIBLE
                cardCamera.visibility = View.VISIBLE
                progressLoader.visibility = View.INVISIBLE
            }
        }

    /**
     * Written asynchronously by the camera FileCallback; the Use button checks it before
     * uploading.
     */
    var imageToUpload: File? = null

    override var layoutID: Int = R.layout.frag_media

    override var config: ScreenConfig = ScreenConfig()

    override val compositeDisposable = CompositeDisposable()

    override fun initViewModel(bundle: Bundle?) {
        viewModel = MediaViewModel()
        (viewModel as MediaViewModel).coordinateDelegate = coordinateDelegate
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Request code 5 must match the branch in onRequestPermissionsResult.
        this.requestPermissions(arrayOf(Manifest.permission.CAMERA), 5)

        // Binds the camera to this fragment's lifecycle, so it opens and closes with the fragment.
        cameraMgr.setLifecycleOwner(this)

        this.setUpObservables()

        cameraMgr.addCameraListener(object: CameraListener() {
            override fun onPictureTaken(result: PictureResult) {
                // A Picture was taken!
                result.toBitmap(object : BitmapCallback {
                    override fun onBitmapReady(bitmap: Bitmap?) {
                        this@MediaFragment.selectedBitmap = bitmap
                    }
                })
                // Each capture gets a new uniquely named cache file.
                val fileToUpload = this@MediaFragment.createImageFile()
                if (fileToUpload != null) {
                    result.toFile(fileToUpload, object : FileCallback {
                        override fun onFileReady(file: File?) {
                            this@MediaFragment.imageToUpload = file
                            Log.e("MEDIA", "cam select ${file?.absolutePath}")
                        }
                    })
                }

                super.onPictureTaken(result)
            }

            override fun onCameraError(exception: CameraException) {
                // Camera errors are ignored
            }
        })

        cardCamera.setOnClickListener {
            // Ignores taps while a snapshot is in progress, so repeated taps cannot start
            // overlapping captures.
            if (!cameraMgr.isTakingPicture) {
                cameraMgr.takePictureSnapshot()
            }
        }

        btnRetake.setOnClickListener {
            this.selectedBitmap = null
        }

        btnUse.setOnClickListener {
            // Only the bitmap is uploaded, but both must exist. For example, tapping Use after the
            // preview appears but before onFileReady has run does nothing.
            val currentFile = imageToUpload
            if (currentFile != null) {
                selectedBitmap?.let {
                    (viewModel as MediaViewModel).willUploadBitmap(it)
                }
            }
        }

        btnLibrary.setOnClickListener {
            // Restricts the picker to PNG and JPEG types; the resulting intent goes through
            // startForProfileImageResult.
            ImagePicker.with(this)
                    .galleryMimeTypes(arrayOf("image/png", "image/jpg", "image/jpeg"))
                    .galleryOnly()
                    .createIntent { intent ->
                        startForProfileImageResult.launch(intent)
                    }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            5 -> {
                // An empty result, as when the request is interrupted, and a denial show the same
                // toast. A grant shows nothing.
                if (grantResults.isEmpty()) {
                    Toast.makeText(context, "Camera permission is required", Toast.LENGTH_LONG).show()
                } else if (grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, "Camera permission is required", Toast.LENGTH_LONG).show()
                }
                return
            }
        }
    }

    private fun setUpObservables() {
        val vModel = viewModel as MediaViewModel

        // Switches to the main thread because both setters change views.
        vModel.networkState.observeOn(AndroidSchedulers.mainThread()).subscribe {
            when (it) {
                is ApiNetworkState.Started -> {
                    this.isLoading = true
                }
                is ApiNetworkState.Finished -> {
                    this.isLoading = false
                    // Clearing the bitmap after upload puts the screen back into capture mode.
                    this.selectedBitmap = null
                }
                is ApiNetworkState.Error -> {
                    this.isLoading = false
                    this.selectedBitmap = null

                    // A sharing-limit error is handed to the view model; any other error gets a
                    // generic toast.
                    val appError = (it.exception as? AppLimitException)
                    if (appError != null) {
                        vModel.didReceive(appError.sharingLimit)
                    } else {
                        Toast.makeText(requireContext(), "Something went wrong", Toast.LENGTH_LONG).show()
                    }
                }
                is ApiNetworkState.ErrorThrowable -> {
                    // This branch leaves isLoading unchanged. Only an invalid-token throwable
                    // acts, restarting at splash when the fragment is still attached.
                    activity?.let { act ->
                        if (it.throwable is ErrorHandler.InvalidTokenException) {
                           act.restartAtSplash()
                        }
                    }
                }
                else -> {}
            }
        }.addTo(compositeDisposable)
    }

    fun createImageFile(): File? {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        val storageDir: File = requireContext().cacheDir

        return File.createTempFile(
                imageFileName, /* prefix */
                ".jpg", /* suffix */
                /* directory */
                storageDir
        )

    }

    /**
     * Registered as a property initializer so it exists before the fragment starts, as the
     * Activity Result API requires. A non-OK result or a missing URI is ignored.
     */
    val startForProfileImageResult: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val resultCode = result.resultCode
        val data = result.data

        if (resultCode == Activity.RESULT_OK) {
            val fileUri = data?.data
            if (fileUri != null) {
                // Below API 28, ImageDecoder is unavailable, so the older MediaStore decoder is
                // used; from API 28 onward, ImageDecoder decodes the content URI.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    activity?.let {
                        val bitmap = MediaStore.Images.Media.getBitmap(
                                it.contentResolver,
                                fileUri
                        )
                        (viewModel as MediaViewModel).willUploadBitmap(bitmap)
                    }
                } else {
                    activity?.let {
                        val source = ImageDecoder.createSource(it.contentResolver, fileUri)
                        val bitmap = ImageDecoder.decodeBitmap(source)
                        (viewModel as MediaViewModel).willUploadBitmap(bitmap)
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposes the network-state subscription after the base class has finished its own
        // teardown.
        this.dispose()
    }

    companion object {
        const val TAG = "MediaFragment"

        const val PERMISSION_REQUEST_CODE = 99107


        /**
         * Creates the fragment with an empty argument bundle; no parameters are passed in.
         */
        fun instance(): MediaFragment {
            val args = Bundle()
            val fragment = MediaFragment()
            fragment.arguments = args
            return fragment
        }
    }

}
