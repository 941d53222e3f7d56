/*
 * Runs a sign-in or sign-up screen that gets a Google ID token and passes it to LoginViewModel. It
 * shows the view model's networkState as loader, error text or form visibility. A tap on
 * containerGoogle emits Started and launches the Google sign-in intent. onActivityResult then
 * either calls didLoginWithToken with the current willRegister mode or pushes an Error state.
 * btnAction flips willRegister, which swaps the screen texts between sign-in and sign-up wording.
 * The networkState subscription is made in onViewCreated and cleared in onDestroyView, so it lives
 * exactly as long as one view.
 */
package com.zalmeno.access.features.initial

import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import com.bumptech.glide.Glide
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.zalmeno.access.R
import com.zalmeno.access.coordinators.ModellableFragment
import com.zalmeno.access.coordinators.ScreenConfig
import com.zalmeno.access.utils.ConnectivityUtil
import com.zalmeno.access.utils.ObjectDisposable
import com.zalmeno.access.webservice.ApiNetworkState
import com.zalmeno.access.webservice.ErrorHandler
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import kotlinx.android.synthetic.main.frag_login.*
import java.io.Serializable

class LoginFragment : ModellableFragment<LoginViewModel>(), ObjectDisposable {

    override var config: ScreenConfig = ScreenConfig()

    override var layoutID: Int = R.layout.frag_login

    override val compositeDisposable = CompositeDisposable()

    /**
     * Request code for the sign-in intent; onActivityResult handles only results carrying this
     * code and treats any other code as Finished.
     */
    private val GOOGLE_SIGN_IN_CODE = 888

    private var mGoogleSignInClient: GoogleSignInClient? = null

    /**
     * Holds the chosen mode: false means sign in and true means register, and the value is sent to
     * the backend with the token. The setter writes to three views, so it must only be set after
     * the view exists.
     */
    private var willRegister: Boolean = false
        set(value) {
            field = value
            if (!field) {
                btnAction.setText(R.string.register_one_here)
                txtHeadline.setText(R.string.your_new_mind)
                txtGoogle.setText(R.string.sign_in_with_google)
            } else {
                btnAction.setText(R.string.sign_in_here)
                txtHeadline.setText(R.string.create_a_new_mind)
                txtGoogle.setText(R.string.sign_up_with_google)
            }
        }

    override fun initViewModel(bundle: Bundle?) {
        viewModel = LoginViewModel()
        (viewModel as LoginViewModel).coordinateDelegate = coordinateDelegate
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUpObservables()

        // The same client id string is used to request both a server auth code and an ID token;
        // only the ID token is read later.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestServerAuthCode(getString(R.string.google_client_id))
            .requestIdToken(getString(R.string.google_client_id))
            .requestEmail()
            .build()

        activity?.run {
            mGoogleSignInClient = GoogleSignIn.getClient(this, gso)
        }

        containerGoogle.setOnClickListener {
            (viewModel as LoginViewModel).networkState.onNext(ApiNetworkState.Started)
            // Clears any cached Google account before building the sign-in intent, so each tap
            // starts a fresh sign-in.
            mGoogleSignInClient?.signOut()
            mGoogleSignInClient?.run {
                this.signInIntent?.let { intent ->
                    startActivityForResult(intent, GOOGLE_SIGN_IN_CODE)
                }
            }
        }

        // OR-ing the flag adds an underline without dropping the button's existing paint flags.
        btnAction.paintFlags = btnAction.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        btnAction.setOnClickListener {
            willRegister = !willRegister
        }

        Glide.with(requireContext())
            .load(R.raw.loading)
            .into(imgLoader)
    }

    private fun setUpObservables() {
        (viewModel as LoginViewModel).networkState.subscribe {
            when (it) {
                is ApiNetworkState.Started -> {
                    imgLoader.visibility = View.VISIBLE
                    txtError.visibility = View.INVISIBLE
                    scrollContainer.visibility = View.INVISIBLE
                }
                is ApiNetworkState.Error -> {
                    imgLoader.visibility = View.INVISIBLE
                    txtError.visibility = View.VISIBLE
                    scrollContainer.visibility = View.VISIBLE

                    // A null or empty exception message both fall back to the generic text, so the
                    // error label is never blank.
                    var message = it.exception.message ?: ""
                    if (message.isEmpty()) {
                        message = getString(R.string.something_went_wrong)
                    }

                    txtError.text = message
                }
                else -> {
                    imgLoader.visibility = View.INVISIBLE
                    txtError.visibility = View.INVISIBLE
                    scrollContainer.visibility = View.VISIBLE
                }
            }
        }.addTo(compositeDisposable)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == GOOGLE_SIGN_IN_CODE) {
            // The task is read from the returned intent even when data is null; the null case
            // shows up through isSuccessful.
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            Log.e("LOGIN", "result = $data")
            data?.extras?.run {
                keySet().forEach { key ->
                    Log.e("LOGIN", "$key : ${if (get(key) != null) get(key) else "NULL"}")
                }
            }
            if (task.isSuccessful) {
                try {
                    // getResult can throw ApiException, which is caught below and turned into an
                    // Error state plus a toast.
                    val account = task.getResult(ApiException::class.java)
                    Log.e("LOGIN", "email --> ${account?.email}")
                    Log.e("LOGIN", "auth --> ${if (account?.idToken != null) "<hidden>" else null}")
                    (viewModel as LoginViewModel).didLoginWithToken(account?.idToken ?: "", willRegister)
                } catch (e: Exception) {
                    (viewModel as LoginViewModel).networkState.onNext(ApiNetworkState.Error(e))
                    Log.e("LOGIN", "ERROR --> ${Log.getStackTraceString(e)}")
                    Toast.makeText(requireContext(), "Error logging in..", Toast.LENGTH_SHORT).show()
                }
            } else {
                Log.e("LOGIN", "ERROR --> not successful")
                var error = Exception("Google Error")
                // This is true only when a context exists and reports no connection; with a null
                // context the generic Google error is kept.
                if (context?.let { !ConnectivityUtil.isConnected(it) } == true)
                    error = Exception(ErrorHandler.getErrorMessage(ErrorHandler.NoConnection("")))

                (viewModel as LoginViewModel).networkState.onNext(ApiNetworkState.Error(error))
                Toast.makeText(requireContext(), "Error logging in..", Toast.LENGTH_SHORT).show()
            }
        } else {
            (viewModel as LoginViewModel).networkState.onNext(ApiNetworkState.Finished)
        }
    }

    /**
     * Drops the networkState subscription of this view; setUpObservables makes it again for a new
     * one.
     */
    override fun onDestroyView() {
        // clear, unlike dispose, leaves the same CompositeDisposable able to take the next view's
        // subscription; dispose() runs only when the fragment itself is destroyed.
        compositeDisposable.clear()
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        dispose()
    }

    companion object {
        const val TAG = "LoginFragment"

        /**
         * Creates the fragment with an empty arguments bundle.
         */
        fun instance(): LoginFragment = LoginFragment().apply {
            arguments = Bundle()
        }

    }

    data class TestObj(
        val name: String,
        val id: String
    ): Serializable

}
