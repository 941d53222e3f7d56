/*
 * Shows a web page of cards in a web view and links it to native UI: a notes bottom sheet, a tab
 * bar, a hidden text field that carries keyboard input, and image picking for the page's file
 * chooser. The page sends typed messages through onPostMessage, which switch native views on and
 * off. Native events go back to the page as JavaScript strings passed to evaluateJS. Bottom sheet
 * state changes control which sheet views are visible and publish pager swipe permission on
 * AppObservables.viewPagerEnabled. File chooser requests are answered either by the image picker
 * launcher or by onActivityResult; each path hands URIs, or null, to chromeClient.openFileCallback
 * and then clears it.
 */
package com.zalmeno.access.features.main.cards

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.transition.Fade
import androidx.transition.TransitionManager
import com.github.dhaval2404.imagepicker.ImagePicker
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.zalmeno.access.R
import com.zalmeno.access.appmodels.AppLimitException
import com.zalmeno.access.appmodels.AppTheme
import com.zalmeno.access.appmodels.UserCache
import com.zalmeno.access.coordinators.ModellableFragment
import com.zalmeno.access.coordinators.ScreenConfig
import com.zalmeno.access.utils.AppObservables
import com.zalmeno.access.utils.ConnectivityUtil
import com.zalmeno.access.utils.KeyboardHeightProvider
import com.zalmeno.access.utils.KeyboardHidable
import com.zalmeno.access.utils.ObjectDisposable
import com.zalmeno.access.utils.TextWatcherExtended
import com.zalmeno.access.utils.URIPathHelper
import com.zalmeno.access.utils.copyToClipboard
import com.zalmeno.access.utils.openURL
import com.zalmeno.access.utils.restartAtSplash
import com.zalmeno.access.utils.updateStatusBar
import com.zalmeno.access.webservice.ApiNetworkState
import com.zalmeno.access.webservice.ErrorHandler
import com.zalmeno.access.webservice.NetworkConstants
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import kotlinx.android.synthetic.main.frag_cards.*
import kotlinx.android.synthetic.main.frag_cards.view.*
import kotlinx.android.synthetic.main.view_error_toast.view.*
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The view model comes from initViewModel, and subscriptions are added to compositeDisposable;
 * onDestroy calls dispose().
 */
class CardsFragment : ModellableFragment<CardsViewModel>(), ObjectDisposable, KeyboardHidable {
    override var layoutID: Int = R.layout.frag_cards
    override var config: ScreenConfig = ScreenConfig()
    override val compositeDisposable = CompositeDisposable()

    /**
     * Set only on devices below N: the camera temp file's absolute path with a "file:" prefix.
     * onActivityResult strips the prefix to measure the file. When it is null, result handling
     * falls through to cameraOutputFile.
     */
    private var cameraPhotoPath : String? = null
    /**
     * MediaStore content URI inserted on N and above for the camera app to write into. It is read
     * in onActivityResult only while cameraPhotoPath is null.
     */
    private var cameraOutputFile : Uri? = null

    private var hasFinishedWebInitialLoad = false

    /**
     * Only touched in onDestroy, where the safe call does nothing if it is null.
     */
    private var connectivityUtil : ConnectivityUtil? = null

    private var currentBottomPanelState = BottomSheetBehavior.STATE_COLLAPSED

    /**
     * setUpObservables and the page message handler both cast viewModel to CardsViewModel and rely
     * on the instance created here. The coordinateDelegate handed over lets didSelectCard route an
     * opened card elsewhere.
     */
    override fun initViewModel(bundle: Bundle?) {
        viewModel = CardsViewModel()
        (viewModel as CardsViewModel).coordinateDelegate = coordinateDelegate
    }

    /**
     * Runs on every return to the screen: it re-checks the limit and reapplies theme colours, so a
     * theme change made while away shows up.
     */
    override fun onResume() {
        super.onResume()

        (viewModel as CardsViewModel).checkForLimit()

        configureBottomNotes()
        activity?.updateStatusBar()
    }



    /**
     * Wires the view model stream, theme, page callbacks, notes sheet, tab bar and hidden keyboard
     * field, then starts the page load through reload.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setUpObservables()

        configureBottomNotes()

        //Set Up Web View Observables


        mainWeb.chromeClient.onFileSelect = {
            showImageSelector()
        }

        // External link requests from the page are only logged here; this handler opens nothing.
        mainWeb.webClient.willOpenExternalLink = { url ->

            Log.e("CARDS", "external link $url")
        }

        reload()

        // Mirrors the notes input into the placeholder and toggles the save button. Example:
        // typing "a" shows save and hides the placeholder; deleting back to empty restores the
        // start_type prompt and hides save, so an empty note offers no save.
        containerBottom.edtInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val inputText = s?.toString() ?: ""
                if (inputText.isEmpty()){
                    //Change placeholder
                    containerBottom.txtPlaceholder.setText(R.string.start_type)
                    //Show placeholder text
                    containerBottom.txtPlaceholder.visibility = View.VISIBLE
                    //Hide Btn
                    containerBottom.btnSave.visibility = View.INVISIBLE
                }else{
                    //Change placeholder
                    containerBottom.txtPlaceholder.setText(inputText)
                    //Hide placeholder
                    containerBottom.txtPlaceholder.visibility = View.INVISIBLE
                    //Show Save Btn
                    containerBottom.btnSave.visibility = View.VISIBLE

                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })

        // isHideable must be true for the "hideNotesPeekout" message to move the sheet to
        // STATE_HIDDEN, since the behaviour only accepts hidden when hideable.
        val bottomBehaviour = BottomSheetBehavior.from(containerBottom)
        bottomBehaviour.isHideable = true

        // Collapsing fires the COLLAPSED branch of the sheet callback, which turns pager swipes
        // back on; the keyboard is hidden separately.
        containerBottom.btnCloseNotes.setOnClickListener {
            bottomBehaviour.setState(BottomSheetBehavior.STATE_COLLAPSED)
            activity?.let { act -> hideKeyboard(act) }
        }



        // The sheet collapses first, so its callback resets the sheet views before the note is
        // sent.
        containerBottom.btnSave.setOnClickListener {
            bottomBehaviour.state = BottomSheetBehavior.STATE_COLLAPSED
            // JSONObject.quote turns the note into a valid JS string literal, quotes included.
            // Example: He said "hi" becomes "He said \"hi\"", and newlines become \n, so the note
            // text cannot end the script early.
            val serializedText = JSONObject.quote(containerBottom.edtInput.text.toString())

            // The script goes through the page object's on('init', ...) hook and calls
            // state.api.create with an empty tag list and the quoted text.
            val query =  " zalmeno.on('init', (state)=> {\n" +
                    "state.api.create({\n" +
                    "tags: [],\n" +
                    "text: $serializedText\n" +
                    "});\n" +
                    "});"

            // Clearing the input afterwards fires the input watcher, which restores the prompt and
            // hides the save button for the next note.
            mainWeb.evaluateJS(query)

            //Clear EditText
            containerBottom.edtInput.setText("")

            activity?.let { act -> hideKeyboard(act) }

        }

        // A tap on the collapsed sheet expands it, and the EXPANDED branch then opens the editor
        // and keyboard.
        containerBottom.setOnClickListener {
            bottomBehaviour.setState(BottomSheetBehavior.STATE_EXPANDED)
        }

        // Dispatches on the message's type string. Types not listed reach no branch and are only
        // logged below.
        mainWeb.onPostMessage = {
            when (it.type) {
                "nav:show" -> {
                    // Tab bar visibility is also changed by the keyboard height listener, so the
                    // most recent of the two events decides what is shown.
                    tabbarView.visibility = View.VISIBLE
                }

                "nav:hide" -> {
                    tabbarView.visibility = View.GONE
                }

                "writeToClipboard" -> {
                    // Falls back from text to value to an empty string, so a message with neither
                    // still copies an empty string.
                    requireContext().copyToClipboard(it.text ?: it.value ?: "")
                }

                "showNotesPeekout" -> {
                    // "Peekout" maps to the collapsed peek state, and hiding it maps to
                    // STATE_HIDDEN; both then run the matching sheet callback branch.
                    bottomBehaviour.state = BottomSheetBehavior.STATE_COLLAPSED
                }

                "hideNotesPeekout" -> {
                    bottomBehaviour.state = BottomSheetBehavior.STATE_HIDDEN
                }

                "openCard" -> {
                    (viewModel as CardsViewModel).didSelectCard(it)
                }

                "keyboard:open" -> {
                    // Focus goes to the hidden field first so the soft keyboard attaches to it;
                    // its watchers forward each key to the page as keyboard:input events.
                    txtHiddenText.requestFocus()
                    activity?.let { act -> showKeyboard(act, txtHiddenText) }
                }

                "keyboard:close" -> {
                    activity?.let { act -> hideKeyboard(act) }
                }

                "swipeGestures:enable" -> {
                    // The sheet callback writes the same subject, so whichever event fires last
                    // decides whether the pager can swipe.
                    AppObservables.viewPagerEnabled.onNext(true)
                }

                "swipeGestures:disable" -> {
                    AppObservables.viewPagerEnabled.onNext(false)
                }

                "generateFeedback" -> {
                    Log.e("CARDS", "haptic feedback")

                    // VIRTUAL_KEY with FLAG_IGNORE_GLOBAL_SETTING asks for haptic feedback even
                    // when it is turned off system-wide.
                    activity?.window?.decorView?.performHapticFeedback(
                            HapticFeedbackConstants.VIRTUAL_KEY,
                            HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING
                    )
                }

                "openBrowser" -> {
                    // A message with no url passes an empty string to openURL.
                    activity?.openURL(it.url.orEmpty())
                }
            }
            Log.e("CARDS", "receive $it")
        }

        mainWeb.setOnWebFinishEvent {
        }

        //Bottom Sheet

        bottomBehaviour.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback(){
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }

            // Each state sets the visibility of the header, placeholder, input, shadow and
            // gradient. COLLAPSED and HIDDEN make the sheet background transparent, and EXPANDED
            // paints the theme background.
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                Log.e("CARDS", "panel state $newState")
                when (newState) {
                    BottomSheetBehavior.STATE_COLLAPSED -> {
                        // The synthetic containerBottom lookup returns null once the view is gone,
                        // so a late callback does nothing.
                        if (containerBottom!=null) {

                            containerBottom.containerHeader.visibility = View.GONE
                            AppObservables.viewPagerEnabled.onNext(true)
                            containerBottom.notesShadowContainer.visibility = View.VISIBLE

                            // Only MarginLayoutParams take this path. The gradient starts at alpha
                            // 0 and fades to 1 over 50 ms.
                            val params = gradientContainer.layoutParams

                            if (params is ViewGroup.MarginLayoutParams) {
                                resources.getDimension(R.dimen.notes_peek_height)
                                gradientContainer.requestLayout()
                                gradientContainer.alpha = 0f
                                gradientContainer.visibility = View.VISIBLE
                                gradientContainer.animate().alpha(1f).setDuration(50L)
                                        .setInterpolator(AccelerateInterpolator()).start()

                            }
                            updateNotesBG(false)
                        }
                    }
                    // While dragging, the editor is hidden and disabled and only the placeholder
                    // shows. Pager swipes are turned off so the vertical drag is not taken by the
                    // pager.
                    BottomSheetBehavior.STATE_DRAGGING -> {
                        if (containerBottom!=null) {

                            containerBottom.containerHeader.visibility = View.GONE
                            containerBottom.txtPlaceholder.visibility = View.VISIBLE
                            containerBottom.edtInput.visibility = View.INVISIBLE
                            containerBottom.edtInput.isEnabled = false
                            containerBottom.notesShadowContainer.visibility = View.INVISIBLE
                            gradientContainer.visibility = View.INVISIBLE
                            AppObservables.viewPagerEnabled.onNext(false)
                        }
                    }
                    // Entering the editor state: the header fades in and the input is enabled,
                    // focused and given the keyboard.
                    BottomSheetBehavior.STATE_EXPANDED -> {
                        if (containerBottom!=null) {

                            containerBottom.notesShadowContainer.visibility = View.INVISIBLE
                            gradientContainer.visibility = View.INVISIBLE
                            // The editor is open, so pager swipes stay off until the sheet
                            // collapses.
                            AppObservables.viewPagerEnabled.onNext(false)
                            // The 200 ms Fade targets only the header, so the other visibility
                            // changes in this branch apply without animation.
                            val transitionBottomPeek = Fade()
                            transitionBottomPeek.duration = 200L

                            transitionBottomPeek.addTarget(containerBottom.containerHeader)
                            TransitionManager.beginDelayedTransition(containerBottom, transitionBottomPeek)
                            containerBottom.containerHeader.visibility = View.VISIBLE

                            // Save and placeholder follow the current draft rather than the
                            // watcher. Example: collapse with "milk" typed, then expand again: the
                            // text is non-empty, so save shows and the placeholder stays hidden.
                            val isInputEmpty = containerBottom.edtInput.text?.toString().orEmpty().isEmpty()

                            if (isInputEmpty) {
                                containerBottom.btnSave.visibility = View.INVISIBLE
                                containerBottom.txtPlaceholder.visibility = View.VISIBLE
                            } else {
                                containerBottom.btnSave.visibility = View.VISIBLE
                                containerBottom.txtPlaceholder.visibility = View.INVISIBLE
                            }

                            containerBottom.edtInput.visibility = View.VISIBLE
                            containerBottom.edtInput.isEnabled = true
                            containerBottom.edtInput.requestFocus()

                            updateNotesBG(true)

                            //Open Keyboard
                            val imm = requireContext().getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                            // SHOW_IMPLICIT is requested after requestFocus; the input method
                            // attaches to the focused view.
                            imm.showSoftInput(containerBottom.edtInput, InputMethodManager.SHOW_IMPLICIT)

                        }
                    }
                    // Hidden leaves pager swipes as they were. The gradient is hidden, and the
                    // background is cleared like in the collapsed state.
                    BottomSheetBehavior.STATE_HIDDEN -> {
                        if (containerBottom!=null) {

                            containerBottom.notesShadowContainer.visibility = View.VISIBLE
                            containerBottom.containerHeader.visibility = View.GONE
                            containerBottom.txtPlaceholder.visibility = View.VISIBLE
                            containerBottom.edtInput.visibility = View.INVISIBLE

                            val params = gradientContainer.layoutParams

                            if (params is ViewGroup.MarginLayoutParams) {
                                gradientContainer.requestLayout()
                                gradientContainer.visibility = View.INVISIBLE
                            }
                            updateNotesBG(false)
                        }
                    }
                    // Half expanded changes nothing.
                    BottomSheetBehavior.STATE_HALF_EXPANDED -> {
                    }
                    // While settling, the editor and gradient are hidden; the final COLLAPSED,
                    // EXPANDED or HIDDEN branch then sets the lasting layout.
                    BottomSheetBehavior.STATE_SETTLING -> {
                        if (containerBottom!=null) {

                            containerBottom.notesShadowContainer.visibility = View.INVISIBLE
                            containerBottom.containerHeader.visibility = View.GONE
                            containerBottom.txtPlaceholder.visibility = View.VISIBLE
                            containerBottom.edtInput.visibility = View.INVISIBLE
                            gradientContainer.visibility = View.INVISIBLE
                        }
                    }
                }
            }
        })

        setUpKeyboardListener()

        // Tab indexes 0, 1 and 2 ask the page to navigate to /cards, /spaces and /clear. Any other
        // index sends nothing.
        tabbarView.onIndexSelected = {
            when(it) {
                0 -> mainWeb.evaluateJS("zalmeno.trigger({\"type\": \"navigate\", \"path\": \"/cards\"})")
                1 -> mainWeb.evaluateJS("zalmeno.trigger({\"type\": \"navigate\", \"path\": \"/spaces\"})")
                2 -> mainWeb.evaluateJS("zalmeno.trigger({\"type\": \"navigate\", \"path\": \"/clear\"})")
            }
        }

        // The field's text builds up, but only the newest character is sent. Example: typing "ab"
        // sends "a" and then "b". A reported backspace sends "Backspace" instead, and empty text
        // with no backspace sends nothing.
        txtHiddenText.addTextChangedListener(object : TextWatcherExtended() {
            override fun afterTextChanged(s: Editable?, backSpace: Boolean) {
                when {
                    backSpace -> setKeyboardEvent("Backspace")
                    s != null -> s.lastOrNull()?.let { setKeyboardEvent(it.toString()) }
                }
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })

        // Return is sent only for the key-down event, so one press gives one event. Returning true
        // for every action consumes it, so the field runs no default editor action.
        txtHiddenText.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
                    if (event?.action == KeyEvent.ACTION_DOWN) {
                        setKeyboardEvent("Return")
                    }
                }
                return true
            }
        })

        // Like checkConnection, observeNetwork only hides the splash overlay.
        observeNetwork()
    }

    fun checkConnection() {
        splashInitial.visibility = View.GONE
    }

    private fun observeNetwork() {
        splashInitial.visibility = View.GONE
    }

    /**
     * The page URL is the API base path plus "/cards"; theme colours are applied again after
     * starting the load.
     */
    fun reload() {
        val url = NetworkConstants.apiPath + "/cards"
        mainWeb.load(url)
        configureBottomNotes()
    }


    /**
     * Example: the key " is quoted as "\"", so the trigger call stays valid JavaScript.
     */
    private fun setKeyboardEvent(key: String) {
        //Quote the key so typed quotes or backslashes stay inside the JS string
        val command = "zalmeno.trigger({\"type\": \"keyboard:input\", \"key\": ${JSONObject.quote(key)} })"
        mainWeb.evaluateJS(command)
    }

    /**
     * Only AppTheme.Light gets the light palette; every other theme value falls into the dark
     * branch. Both branches end by making the sheet background transparent and refreshing the tab
     * bar, even if the sheet is expanded.
     */
    private fun configureBottomNotes() {
        //Get Theme
        val theme = UserCache.appTheme
        if (theme == AppTheme.Light) {
            mainWeb.setBackgroundColor(ContextCompat.getColor(requireContext(),R.color.base1))
            // setBgColor receives the colour resource id, while the line above passes the resolved
            // colour int.
            mainWeb.setBgColor(R.color.base1)

            containerBottom.cardNotesContainer.setCardBackgroundColor(ContextCompat.getColor(requireContext(),R.color.base1))
            containerBottom.notesCardBg.setBackgroundColor(ContextCompat.getColor(requireContext(),R.color.base1))
            containerBottom.notesContainer.setBackgroundColor(ContextCompat.getColor(requireContext(),R.color.base1))
            containerBottom.edtInput.setTextColor(ContextCompat.getColor(requireContext(),R.color.base0))
            containerBottom.txtPlaceholder.setTextColor(ContextCompat.getColor(requireContext(),R.color.lightPlaceholder))
            containerBottom.btnCloseNotes.setColorFilter(ContextCompat.getColor(requireContext(),R.color.base0))
            containerBottom.txtHeadline.setTextColor(ContextCompat.getColor(requireContext(),R.color.headlineTextColor))

            gradientContainer.background = ContextCompat.getDrawable(requireContext(),R.drawable.bg_bottom_gradient)
            tabbarGradientContainer.background = ContextCompat.getDrawable(requireContext(), R.drawable.bg_tabbar_shadow)
            splashInitial.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.splashInitialBg))
            splashInitial.splashTxtMessage.setTextColor(ContextCompat.getColor(requireContext(), R.color.base0))
            splashInitial.splashImgMid.setColorFilter(ContextCompat.getColor(requireContext(), R.color.icon_dark), PorterDuff.Mode.SRC_IN)

        } else {
            //Dark Mode
            mainWeb.setBackgroundColor(ContextCompat.getColor(requireContext(),R.color.darkGray))
            mainWeb.setBgColor(R.color.darkGray)

            containerBottom.cardNotesContainer.setCardBackgroundColor(ContextCompat.getColor(requireContext(),R.color.darkGray))
            containerBottom.notesCardBg.setBackgroundColor(ContextCompat.getColor(requireContext(),R.color.darkGray))
            containerBottom.notesContainer.setBackgroundColor(ContextCompat.getColor(requireContext(),R.color.darkGray))
            containerBottom.edtInput.setTextColor(ContextCompat.getColor(requireContext(),R.color.base1))
            containerBottom.txtPlaceholder.setTextColor(ContextCompat.getColor(requireContext(),R.color.darkPlaceholder))
            containerBottom.btnCloseNotes.setColorFilter(ContextCompat.getColor(requireContext(),R.color.base1))
            containerBottom.txtHeadline.setTextColor(ContextCompat.getColor(requireContext(), R.color.darkheadlineTextColor))

            gradientContainer.background = ContextCompat.getDrawable(requireContext(),R.drawable.bg_bottom_gradient_dark)
            tabbarGradientContainer.background = ContextCompat.getDrawable(requireContext(),R.drawable.bg_tabbar_shadow_dark)
            splashInitial.splashTxtMessage.setTextColor(ContextCompat.getColor(requireContext(), R.color.darkText))
            splashInitial.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.dark))
            splashInitial.splashImgMid.setColorFilter(ContextCompat.getColor(requireContext(), R.color.icon_dark), PorterDuff.Mode.SRC_IN)
        }
        updateNotesBG(false)
        tabbarView.update()

    }

    /**
     * Expanded uses the theme's solid background so the editor covers the page behind it; any
     * other call makes it transparent so the peek area blends with the page.
     */
    private fun updateNotesBG(isExpanded: Boolean) {
        if (isExpanded) {
            val theme = UserCache.appTheme
            if (theme == AppTheme.Light) {
                containerBottom.setBackgroundColor(ContextCompat.getColor(requireContext(),R.color.background))
            } else {
                containerBottom.setBackgroundColor(ContextCompat.getColor(requireContext(),R.color.dark))
            }
        } else {
            containerBottom.setBackgroundColor(ContextCompat.getColor(requireContext(),R.color.transparent))
        }
    }


    //Taking pic
    internal val PERMISSIONS_STORAGE = arrayOf(
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.CAMERA"
    )
    /**
     * Request code sent with PERMISSIONS_STORAGE when the permission dialog's Allow button is
     * pressed.
     */
    internal val REQUEST_EXTERNAL_STORAGE = 1

    /**
     * Returns true when all three permissions are granted or when there is no activity. Otherwise
     * it shows an explanation dialog and returns false at once; the system permission request only
     * starts if the user presses Allow.
     */
    private fun verifyStoragePermissions() : Boolean {
        // Check if we have read or write permission
        activity?.let {act ->
            val writePermission = ActivityCompat.checkSelfPermission(act, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            val readPermission = ActivityCompat.checkSelfPermission(act, Manifest.permission.READ_EXTERNAL_STORAGE)
            val cameraPermission = ActivityCompat.checkSelfPermission(act, Manifest.permission.CAMERA)
            Log.e("CARDS", "write permission --> $writePermission")
            if (writePermission != PackageManager.PERMISSION_GRANTED || readPermission != PackageManager.PERMISSION_GRANTED || cameraPermission != PackageManager.PERMISSION_GRANTED) {
                // We don't have permission so prompt the user
                val builder = AlertDialog.Builder(requireContext())
                builder.setTitle("ZalmeNo")
                builder.setMessage("Take photos using the app and upload them directly to zalmeno.")
                builder.setPositiveButton("Allow") { _, _ ->
                    ActivityCompat.requestPermissions(act, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE)
                }
                builder.setNegativeButton("Cancel") { dialog, _ ->
                    dialog.dismiss()
                }
                builder.show()

                return false
            } else {
                return true
            }
        }
        return true
    }

    /**
     * Registered as a property initializer because registerForActivityResult must be called before
     * the fragment reaches STARTED. A non-OK result passes null, which tells the WebView the
     * chooser was cancelled. The callback is then cleared so the next file request gets a fresh
     * one.
     */
    private val startForProfileImageResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val selectedUri = if (result.resultCode == Activity.RESULT_OK) result.data?.data else null
        //Pass the picked image, or nothing, back to the web file chooser
        mainWeb.chromeClient.openFileCallback?.onReceiveValue(selectedUri?.let { arrayOf(it) })
        mainWeb.chromeClient.openFileCallback = null
    }

    /**
     * ImagePicker builds the intent, and it is launched through the registered launcher rather
     * than startActivityForResult. The gallery is limited to PNG and JPEG types.
     */
    private fun showImageSelector() {
        ImagePicker.with(this)
                .galleryMimeTypes(  //Exclude gif images
                        mimeTypes = arrayOf(
                                "image/png",
                                "image/jpg",
                                "image/jpeg"
                        )
                )
                .createIntent { intent ->
                    startForProfileImageResult.launch(intent)
                }
    }

    /**
     * The name is "JPEG_", a yyyyMMdd_HHmmss stamp and "_", to which createTempFile adds a unique
     * suffix and ".jpg" inside the cache directory. Locale.US keeps the digits ASCII.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val imageFileName: String = "JPEG_" + timeStamp + "_"
        val storageDir = requireContext().cacheDir

        return File.createTempFile(imageFileName, ".jpg", storageDir)
    }

    /**
     * Builds a chooser that offers image content pickers, plus the camera when a camera intent
     * could be prepared.
     */
    private fun showImagePicker() {
        var intentCamera : Intent? = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            val values = ContentValues(1)
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpg")
            activity?.let { act ->
                cameraOutputFile = act.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            }
            intentCamera = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            intentCamera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, cameraOutputFile)

        } else{
            // If the temp file cannot be made, a toast is shown and the camera intent is dropped,
            // so the chooser offers only content pickers.
            try{
                val file = createImageFile()
                if(file != null){
                    cameraPhotoPath = "file:" + file.absolutePath
                    intentCamera?.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file))
                } else{
                    Log.e("CARDS", "camera intent null")
                    //Show error message
                    Toast.makeText(requireContext(), "Error camera intent null", Toast.LENGTH_LONG).show()
                    cameraPhotoPath = null
                    intentCamera = null

                }
            }catch (ke: Exception){
                //Show error when create file failed
                Toast.makeText(requireContext(), "Error create file  ${ke.localizedMessage}", Toast.LENGTH_LONG).show()
                Log.e("CARDS", "camera intent null ${Log.getStackTraceString(ke)}")
                cameraPhotoPath = null
                intentCamera = null
            }

        }

        //Get Content

        val getContentIntent = Intent(Intent.ACTION_GET_CONTENT)
        // CATEGORY_OPENABLE limits results to streams that can be opened, and EXTRA_ALLOW_MULTIPLE
        // false asks for one image.
        getContentIntent.addCategory(Intent.CATEGORY_OPENABLE)
        getContentIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)

        getContentIntent.type = "image/*"

        val intentArray : MutableList<Intent> = mutableListOf()
        intentCamera?.let { intentArray.add(it) }
        // The camera intent, if any, is added as an extra chooser entry; when it was dropped, an
        // empty array is passed.
        val chooserIntent = Intent.createChooser(getContentIntent, "Select Image")
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Select Image")
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray.toTypedArray())

        // This legacy request delivers its answer to onActivityResult, not to
        // startForProfileImageResult.
        startActivityForResult(chooserIntent, FILE_REQUEST_CODE)
    }

    /**
     * Reacts only to the view model's error states; other states match the empty else branch.
     */
    private fun setUpObservables() {
        val vModel = viewModel as CardsViewModel
        vModel.networkState.subscribe { networkState ->
            when (networkState) {
                is ApiNetworkState.Error -> {
                    //App Exception
                    val appException = networkState.exception as? AppLimitException
                    // Only an AppLimitException is acted on: its sharingLimit goes back to the
                    // view model. Other Error exceptions are ignored.
                    if (appException != null) {
                        //Check case for sharing limit
                        vModel.didReceive(appException.sharingLimit)
                    }
                }

                is ApiNetworkState.ErrorThrowable -> {
                    //Network Exception
                    val context = activity ?: return@subscribe
                    // An invalid token restarts the app at the splash screen instead of showing an
                    // error.
                    if (networkState.throwable is ErrorHandler.InvalidTokenException) {
                        context.restartAtSplash()
                    } else {

                        // An empty message is recorded in Crashlytics with the throwable's message
                        // and replaced by a generic one, so the toast always has text.
                        var errorMessage = ErrorHandler.getErrorMessage(networkState.throwable)

                        if (errorMessage.isEmpty()) {
                            FirebaseCrashlytics.getInstance().recordException(Throwable("Something went wrong. -- ${networkState.throwable.message.orEmpty()}"))
                            errorMessage = "Something went wrong."
                        }

                        //Create view
                        val inflater = context.layoutInflater
                        // toastContainer is given only for layout parameters; attachToRoot is
                        // false because the view belongs to the toast.
                        val toastLayout = inflater.inflate(R.layout.view_error_toast, toastContainer, false)
                        toastLayout.toastTxtTitle.setText("Oh no.")
                        toastLayout.toastTxtMessage.setText(errorMessage)

                        // A custom-view toast at the bottom shows the fixed "Oh no." title over
                        // the error message.
                        val toast = Toast(context).apply {
                            duration = Toast.LENGTH_LONG
                            setGravity(Gravity.BOTTOM, 0, 0)
                            this.view = toastLayout
                        }

                        toast.show()

                    }
                }
                else -> {}
            }
        }.addTo(compositeDisposable)
    }


    companion object {
        /**
         * Creates the fragment with an empty arguments bundle.
         */
        fun instance(): CardsFragment {
            val fragment = CardsFragment()
            fragment.arguments = Bundle()
            return fragment
        }

        /**
         * Request code for the chooser started in showImagePicker.
         */
        const val FILE_REQUEST_CODE = 888

        const val TAG = "CardsFragment"
    }


    /**
     * Decides which URIs answer the page's file chooser: a pre-N camera file, an N-and-above
     * MediaStore entry, or whatever the picker returned. Each answering path clears
     * openFileCallback afterwards.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.e("CARDS", "onActivityResult --> $cameraPhotoPath code --> $resultCode")

        if (resultCode == Activity.RESULT_OK) {

            // Length of the pre-N camera file, or 0 with no path or on error. File.length returns
            // 0 for a missing file, so a cancelled capture also gives 0.
            val size : Long = try {
                if (cameraPhotoPath != null) {
                    //Replace prefix
                    val path = cameraPhotoPath?.replace("file:","")
                    //Create File
                    val file = File(path)
                    file.length()
                }else{
                    0
                }
            }catch (ie: Exception) {
                0L
            }


            // N and above: the content URI is resolved to a file path. A file with bytes means the
            // camera wrote to it, so that URI is sent and the method returns. Otherwise handling
            // falls through to the returned data.
            if (cameraPhotoPath == null && cameraOutputFile != null) {
                val path = URIPathHelper().getPath(requireContext(), cameraOutputFile!!)
                if (!path.isNullOrEmpty()) {
                    //Create File
                    val file = File(path)
                    if (file.length() > 0) {
                        //Current path for image selected
                        val results = arrayListOf<Uri>()
                        results.add(cameraOutputFile!!)
                        //Set Results to chromeClient
                        mainWeb.chromeClient.openFileCallback?.onReceiveValue(results.toTypedArray())
                        mainWeb.chromeClient.openFileCallback = null
                        return
                    }
                }
                Log.e("CARDS", "file path --> $path")
            }

            Log.e("CARDS", "data ${data.toString()}")
            if (data != null) {
                val clipData = try {
                    data.clipData
                } catch (ie: Exception) {
                    null
                }
                var candidateSize = 0

                if (clipData!= null && data.dataString != null) {
                    candidateSize = data.dataString?.length ?: 0
                } else if (clipData != null) {
                    candidateSize = clipData.itemCount
                }

                val selectedImage: MutableList<Uri> = mutableListOf()


                // A non-zero size means the pre-N camera photo wins, passed as its "file:" URI.
                // Otherwise ClipData items are collected first and then data.data.
                if (size != 0L) {
                    selectedImage.add(Uri.parse(cameraPhotoPath.orEmpty()))
                } else  {
                    //Check for data
                    if (clipData != null) {
                        for (i in 0 until clipData.itemCount) {
                            val item = clipData.getItemAt(i)
                            selectedImage.add(item.uri)
                        }
                    }

                    if (data.data != null) {
                        selectedImage.add(data.data!!)
                    }
                }

                Log.e("CARDS", "image results ${selectedImage.size}")
                mainWeb.chromeClient.openFileCallback?.onReceiveValue(selectedImage.toTypedArray())
                mainWeb.chromeClient.openFileCallback = null
            }

        } else {
            // A non-OK result can still carry a pre-N camera file; a file with bytes is delivered,
            // and an empty one sends null, which the page treats as cancelled.
            if (cameraPhotoPath != null) {
                try {

                    val path = cameraPhotoPath?.replace("file:", "")

                    val file = File(path)
                    val size = file.length()

                    Log.e("CARDS", "size -> $size")

                    if (size > 0) {

                        val results = arrayListOf<Uri>()

                        val fileUri = Uri.fromFile(file)
                        results.add(fileUri)

                        mainWeb.chromeClient.openFileCallback?.onReceiveValue(results.toTypedArray())
                        mainWeb.chromeClient.openFileCallback = null

                    } else {
                        mainWeb.chromeClient.openFileCallback?.onReceiveValue(null)
                        mainWeb.chromeClient.openFileCallback = null
                    }



                } catch (ie: Exception) {
                    // Any error while reading the file shows its message and cancels the chooser
                    // with null.
                    Toast.makeText(requireContext(), "Error: ${ie.localizedMessage}", Toast.LENGTH_LONG).show()
                    mainWeb.chromeClient.openFileCallback?.onReceiveValue(null)
                    mainWeb.chromeClient.openFileCallback = null
                }

            } else {
                // For a MediaStore entry, observers are notified and the content URI is delivered
                // even though the result was not OK.
                if (cameraOutputFile != null && activity != null) {
                    Log.e("CARDS", "selected image  from provider")
                    activity?.contentResolver?.notifyChange(cameraOutputFile!!,null)
                    val results = arrayListOf<Uri>()
                    results.add(cameraOutputFile!!)
                    mainWeb.chromeClient.openFileCallback?.onReceiveValue(results.toTypedArray())
                    mainWeb.chromeClient.openFileCallback = null

                } else {

                    if (activity != null) {
                        // With neither camera target, a toast is shown and the chooser is
                        // cancelled with null; without an activity, nothing is sent.
                        Toast.makeText(activity, "No camera output file", Toast.LENGTH_LONG).show()
                        mainWeb.chromeClient.openFileCallback?.onReceiveValue(null)
                        mainWeb.chromeClient.openFileCallback = null
                    }
                }


            }
        }
    }

    /**
     * Subscriptions are disposed before the superclass teardown.
     */
    override fun onDestroy() {
        dispose()

        connectivityUtil?.stopNetworkObservable()
        super.onDestroy()
    }


    /**
     * Hides the tab bar while the keyboard is open and shows it again when it closes, whatever the
     * height or orientation. Example: expanding the notes sheet opens the keyboard, so the tab bar
     * goes away until it closes.
     */
    private fun setUpKeyboardListener() {
        activity?.let {
            KeyboardHeightProvider(requireContext(), it.windowManager, cardsRoot, object : KeyboardHeightProvider.KeyboardHeightListener {
                override fun onKeyboardHeightChanged(keyboardHeight: Int, keyboardOpen: Boolean, isLandscape: Boolean) {
                    if (keyboardOpen) {
                        tabbarView.visibility = View.GONE
                    } else {
                        tabbarView.visibility = View.VISIBLE
                    }
                }
            })
        }

    }
}
