/*
 * Screen shown when content is shared into the app: it plays an intro video that hands off to a
 * looping one, checks the stored token against the account endpoint, and then either enables a tag
 * panel and a double-tap notes panel or turns the button into a login prompt. Each panel opens and
 * closes by animating the root between the base layout's constraints and an alternate layout's
 * constraints. The flags isShowingTags, isShowingMindNotes and isOnTransition are shared by the
 * two panel transitions, the keyboard listener and the back handler. Entered values reach the view
 * model about a second after a panel closes, and its network events finish the activity.
 */
package com.zalmeno.access.features.share

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.transition.AutoTransition
import android.transition.Transition
import android.transition.TransitionManager
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.Toast

import androidx.core.view.animation.PathInterpolatorCompat
import androidx.fragment.app.FragmentActivity
import androidx.constraintlayout.widget.ConstraintSet

import com.zalmeno.access.R
import com.zalmeno.access.appmodels.UserCache
import com.zalmeno.access.coordinators.ModellableFragment
import com.zalmeno.access.coordinators.ScreenConfig
import com.zalmeno.access.utils.AppIconUtils
import com.zalmeno.access.utils.AppObservables
import com.zalmeno.access.utils.BackPressActionable
import com.zalmeno.access.utils.KeyboardHeightProvider
import com.zalmeno.access.utils.ObjectDisposable
import com.zalmeno.access.utils.ResourceModeHelper
import com.zalmeno.access.utils.hideKeyboard
import com.zalmeno.access.utils.isNightMode
import com.zalmeno.access.utils.showKeyboard
import com.zalmeno.access.webservice.ApiNetworkState
import com.zalmeno.access.webservice.AppWebservice

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

import kotlinx.android.synthetic.main.frag_share.*

class ShareFragment : ModellableFragment<ShareViewModel>(), ObjectDisposable, BackPressActionable {

    // Holds the account check and both observable subscriptions, and is emptied by dispose() in
    // onDestroy.
    override val compositeDisposable = CompositeDisposable()
    override var layoutID = R.layout.frag_share
    override var config: ScreenConfig = ScreenConfig()

    // Set only by checkIfValidToken; while false, the button sends the user to the splash screen
    // and onBackPressed reports nothing.
    private var hasAValidToken = false

    override fun initViewModel(bundle: Bundle?) {
        viewModel = ShareViewModel(bundle)
        (viewModel as ShareViewModel).coordinateDelegate = coordinateDelegate
    }

    override fun onStart() {
        super.onStart()
        introVideoPlayer.onStart()
        loopVideoPlayer.onStart()
    }

    override fun onResume() {
        super.onResume()
        introVideoPlayer.onResume()
        loopVideoPlayer.onResume()
        introVideoPlayer.play()
    }

    // Both players write their state into the same bundle before the superclass saves it.
    override fun onSaveInstanceState(outState: Bundle) {
        introVideoPlayer.onSaveInstanceState(outState)
        loopVideoPlayer.onSaveInstanceState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onPause() {
        super.onPause()
        introVideoPlayer.onPause()
        loopVideoPlayer.onPause()
    }

    override fun onStop() {
        super.onStop()
        introVideoPlayer.onStop()
        loopVideoPlayer.onStop()
    }

    // Players are destroyed before the superclass tears down the view they live in.
    override fun onDestroyView() {
        introVideoPlayer.onDestroy()
        loopVideoPlayer.onDestroy()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUpObservables()
        btnTags.setOnClickListener {
            if (hasAValidToken) {
                (viewModel as? ShareViewModel)?.willOpenTags()
                // Shrinks the button to 0.9 and back to 1, 200 ms each; only after the second step
                // does scaleAddTag open the tag panel.
                scaleAddTag(0.9f) // animate outwards
            } else { // go back to login screen.
                // Closes this activity and starts the splash activity so the user can log in.
                currentAct?.let {
                    it.finish()
                    AppIconUtils.startActiveSplashActivity(it)
                }
            }
        }

        // Reached only while the tag panel is open, so animateShowingTags takes its closing branch
        // and saves the tags.
        shareTagInput.onTapDone = { // done tapped save result.
            animateShowingTags()
        }

        // The intro plays once (false); the loop video repeats (true) and starts only when the
        // intro ends.
        introVideoPlayer.loadVideo(ResourceModeHelper.getResource(
            ResourceModeHelper.ResourceType.ShareIntro, requireContext()), false)
        loopVideoPlayer.loadVideo(ResourceModeHelper.getResource(
            ResourceModeHelper.ResourceType.ShareIntroLoop, requireContext()), true)

        introVideoPlayer.onVideoEnd = {
            if (loopVideoPlayer != null) {loopVideoPlayer?.play()}
        }

        // Stays disabled until the token check answers, so a tap cannot act on an unknown token
        // state.
        btnTags.isEnabled = false

        // Without a stored token, no network call is made and the login prompt is shown at once.
        if (UserCache.hasToken()) {
            checkIfValidToken()
        } else {
            btnTags.isEnabled = true
            setUpNeedsLogIn()
        }
    }

    private fun setUpActive() {
        setUpZalmeNoTags()
        setUpKeyboardListener()
    }

    private fun  setUpNeedsLogIn() {
            txtDescShare.setText(R.string.could_not_save)
            // Clears the footer and relabels the button, whose click then goes to the splash
            // screen because hasAValidToken is false.
            txtFooter?.text = ""
            btnTags?.setText(R.string.login)
    }

    private fun checkIfValidToken() {

        // Success and failure both re-enable the button; only success sets up the panels and the
        // keyboard listener.
        AppWebservice.getAccount().subscribe({
            btnTags.isEnabled = true
            hasAValidToken = true
            setUpActive()
            Log.e("SHARE", "has valid token.")
        }, {
            btnTags.isEnabled = true
            hasAValidToken = false
            setUpNeedsLogIn()
            Log.e("SHARE", "invalid token. show login")
        }).addTo(compositeDisposable)
    }

    private fun checkMode() {
        val isNightMode = requireContext().isNightMode
    }

    private fun setUpKeyboardListener() {
        activity?.let {
            // Watches keyboard height on shareRoot to learn when the keyboard is dismissed from
            // outside the panels.
            val heightProvider = KeyboardHeightProvider(requireContext(), it.windowManager, shareRoot, object: KeyboardHeightProvider.KeyboardHeightListener {
                override fun onKeyboardHeightChanged(keyboardHeight: Int, keyboardOpen: Boolean, isLandscape: Boolean) {
                    // keyboard is changing.
                    Log.e("SHARE", "keyboard $keyboardOpen tags: $isShowingTags notes:$isShowingMindNotes ===> $isOnTransition")

                    // isOnTransition stays true until one second after a panel animation ends, so
                    // the keyboard closing from the panel's own closeKeyBoard does not toggle the
                    // panel a second time.
                    if (!keyboardOpen && !isOnTransition) {
                        // keyboard closed outside a transition: close the open panel.

                        if (isShowingTags) {
                            animateShowingTags()
                        }

                        if (isShowingMindNotes) {
                            presentMindNotes()
                        }
                    }
                }
            })
        }
    }

    // Recurses through end actions. For example, 0.9 ends and calls scaleAddTag(1f), which ends
    // and calls animateShowingTags. Any value of 1 or more opens or closes the panel directly.
    private fun scaleAddTag(scaleAmount: Float) {

        if (btnTags != null) {
            btnTags.animate().scaleX(scaleAmount)
                    .scaleY(scaleAmount).setDuration (200).withEndAction(Runnable {
                        if (scaleAmount < 1f) {
                            scaleAddTag(1f)
                        } else {
                            animateShowingTags()
                        }
                    })
        }
    }

    private fun setUpZalmeNoTags() {
        val gestureDetector = GestureDetector(requireContext(), object : GestureDetector.SimpleOnGestureListener() {
            // Returning true on the down event makes the touch listener claim the gesture, so
            // later events reach the detector and a double tap can be seen.
            override fun onDown(e: MotionEvent): Boolean {
                return true
            }

            override fun onDoubleTap(e: MotionEvent): Boolean {
                // A double tap is ignored while either panel is open.
                if (!isShowingMindNotes && !isShowingTags) {
                    (viewModel as? ShareViewModel)?.willOpenMindNotes()
                    showMindNotes(0.95F)
                }
                return true
            }
        })

        touchContainer.isClickable = true

        touchContainer.setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
        }

        shareMindNotes.onClose = { //close tapped save.
            presentMindNotes()
        }
    }

    // Shrinks the ID card and the video container to 0.95, then grows them back to 1 with a
    // different curve, then opens the notes panel. Only the first view's end action continues the
    // chain, so presentMindNotes runs once and not once per view.
    internal fun showMindNotes(scaleAmount: Float) {

        if (shareIdCard != null) {
            val shareItems = listOf(shareIdCard, videoContainer)

            val interpolatorTo = PathInterpolatorCompat.create(0.48f, -0.05f, 0.63f, 1.07f);
            val interpolatorFrom = PathInterpolatorCompat.create(0.85f, -0.4f, 0f, 1.01f);

            shareItems.forEachIndexed { index, view ->

                view.animate().scaleX(scaleAmount).scaleY(scaleAmount).setInterpolator(if (scaleAmount == 1f) interpolatorFrom else interpolatorTo).setDuration (300).withEndAction {

                    if (index == 0) {
                        // also animate to big
                        if (scaleAmount < 1f) {
                            showMindNotes(1F)
                        } else {
                            presentMindNotes()
                        }
                    }
                }
            }
        }
    }

    // Open or closed state of each panel; each is flipped at the end of its present method.
    internal var isShowingTags = false
    internal var isShowingMindNotes = false
    private var hasLoadedVideos = false
    // Last values saved on closing a panel, which onBackPressed sends again.
    private  var tagsToSave: List<String>? = null
    private var mindNotesToSave: String? = null
    internal var isOnTransition = false

    // Toggles the notes panel. The transition is begun before a constraint set is applied so the
    // change animates. The flag flips only after the set is applied, so when the transition ends,
    // isShowingMindNotes already holds the new state, and true means the panel just opened and
    // needs the keyboard.
    internal fun presentMindNotes() {
        isOnTransition = true
        val set = ConstraintSet()
        set.clone(requireContext(), R.layout.frag_share)

        val altSet = ConstraintSet()
        altSet.clone(requireContext(), R.layout.frag_share_alt_mind_notes)

        val transition = AutoTransition()

        transition.addListener(object: Transition.TransitionListener{
            override fun onTransitionEnd(transition: Transition?) {
                // Clears the guard one second after the animation ends, covering the keyboard
                // hiding that follows a close.
                Handler().postDelayed({
                    isOnTransition = false
                } , 1000)
                if (isShowingMindNotes) {
                    currentAct?.let {
                        it.showKeyboard()
                    }
                }
            }

            override fun onTransitionResume(transition: Transition?) {
            }

            override fun onTransitionPause(transition: Transition?) {
            }

            override fun onTransitionCancel(transition: Transition?) {
            }

            override fun onTransitionStart(transition: Transition?) {
            }
        })
        TransitionManager.beginDelayedTransition(shareRoot, transition);

        if (!isShowingMindNotes) { // present mind notes.
            altSet.applyTo(shareRoot)
            shareMindNotes.activate()
        } else {
            set.applyTo(shareRoot)
            shareMindNotes.deactivate()
           // Read before the flag flips. The same text is kept for the back handler and given to
           // the view model one second later.
           val mindNotes = shareMindNotes.mindNotes
            mindNotesToSave = mindNotes
            closeKeyBoard()
            Handler(Looper.getMainLooper()).postDelayed({
                (viewModel as? ShareViewModel)?.didSaveMindNotes(mindNotes)
            }, 1000)
        }
        isShowingMindNotes = !isShowingMindNotes
    }

    // Mirrors presentMindNotes for the tag panel, using the frag_share_alt constraints and hiding
    // the button, footer and description while tags are entered.
    private fun animateShowingTags() {
        if (btnTags == null) {return}

        context?.let {
            isOnTransition = true
            Log.e("SHARE", "show tags $isShowingTags")
            val set = ConstraintSet()
            set.clone(it, R.layout.frag_share)

            val altSet = ConstraintSet()
            altSet.clone(it, R.layout.frag_share_alt)

            val transition = AutoTransition()


            transition.addListener(object: Transition.TransitionListener{
                override fun onTransitionEnd(transition: Transition?) {
                    Handler().postDelayed({
                        isOnTransition = false
                    } , 1000)
                    if (isShowingTags) {
                       currentAct?.let {
                           it.showKeyboard()
                       }
                    }
                }

                override fun onTransitionResume(transition: Transition?) {
                }

                override fun onTransitionPause(transition: Transition?) {
                }

                override fun onTransitionCancel(transition: Transition?) {
                }

                override fun onTransitionStart(transition: Transition?) {
                }
            })
            TransitionManager.beginDelayedTransition(shareRoot, transition);

            if (!isShowingTags) { // present tags.
                altSet.applyTo(shareRoot)
                shareTagInput.activate()
                btnTags.visibility = View.INVISIBLE
                txtFooter.visibility = View.INVISIBLE
                txtDescShare.visibility = View.INVISIBLE
            } else {
                set.applyTo(shareRoot)
                btnTags.visibility = View.VISIBLE
                txtFooter.visibility = View.VISIBLE
                txtDescShare.visibility = View.VISIBLE
                shareTagInput.deactivate()

                // The tags are read after deactivate(). A non-empty list changes the description
                // to the saved message; an empty list is still sent to the view model.
                val tags = shareTagInput.getTagsToUpload()

                if (tags.isNotEmpty()) {
                    txtDescShare.setText(R.string.tagged_saved)
                }

                tagsToSave = tags
                closeKeyBoard()
                Handler(Looper.getMainLooper()).postDelayed({
                    (viewModel as? ShareViewModel)?.didSaveTags(tags)
                }, 1000)
            }
            isShowingTags = !isShowingTags
        }
    }

    internal val currentAct: FragmentActivity?
        get() = activity

    // Skipped once the view is gone, such as when a delayed close runs after teardown.
    private fun closeKeyBoard() {
        if (view != null) {
            currentAct?.let {
                it.hideKeyboard()
            }
        }
    }

    private fun setUpObservables() {
        val model: ShareViewModel = viewModel as ShareViewModel

        // Each shared-content intent event passes its extras (possibly null) to the view model.
        AppObservables.onHandleIntent.subscribe { // on share
            model.handleContent(it.extras)
        }.addTo(compositeDisposable)

        model.networkEvent.subscribe { // on network state
            when(it) {
                 is ApiNetworkState.Started -> {
                     // A started request hides btnAddTags, guarded because the view may already be
                     // gone.
                     if (btnAddTags != null) {
                         btnAddTags.visibility = View.INVISIBLE
                     }
                 }
                is ApiNetworkState.Finished -> {
                    // A finished request closes the activity. An error shows a toast and closes it
                    // 3.5 seconds later.
                    currentAct?.let {
                        it.finish()
                    }
                }
                is ApiNetworkState.Error -> {
                    Toast.makeText(requireContext(), "Something when wrong", Toast.LENGTH_LONG).show()
                    Handler().postDelayed({
                      currentAct?.let {
                          it.finish()
                      }
                    }, 3500L)
                }
                else -> {}
            }
        }.addTo(compositeDisposable)
    }

    override fun onDestroy() {
        super.onDestroy()
        dispose()
    }

    // Without a valid token it returns true and sends nothing. Otherwise it sends the last saved
    // values for whichever panel is open, falling back to an empty list or string if that panel
    // was never closed, or an empty tag list when no panel is open, and returns false.
    override fun onBackPressed(): Boolean {
        if (!hasAValidToken) {
            return true
        }
        if (isShowingTags) {
            (viewModel as? ShareViewModel)?.didSaveTags(tagsToSave ?: listOf())
        } else if (isShowingMindNotes) {
            (viewModel as? ShareViewModel)?.didSaveMindNotes(mindNotesToSave ?: "")
        } else {
            (viewModel as? ShareViewModel)?.didSaveTags(listOf())
        }
        return false
    }

    companion object {
        const val TAG = "ShareFragment"
        const val shareType = "shareType"

        /**
         * Reuses the intent's extras as arguments and adds its MIME type under shareType. If the
         * intent has no extras, the arguments are null and the type is dropped.
         */
        fun instance(intent: Intent): ShareFragment {
            val fragment = ShareFragment()
            val args = intent.extras
            val type = intent.type

            args?.let {
                it.putString(shareType, type)
            }

            fragment.arguments = args
            return fragment
        }
    }

}
