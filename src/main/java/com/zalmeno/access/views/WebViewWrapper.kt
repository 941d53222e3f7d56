/*
 * Hosts an Android WebView and a loading cover inside one layout, and configures the WebView once
 * in the constructor. The constructor stores the cached user token as a cookie, builds a custom
 * user agent, enables JavaScript and DOM storage, and wires three helpers. WebClient decides which
 * links stay in the view and hides the cover when loading ends or fails; ChromeClient hands
 * file-chooser requests to a callback; WebInterface decodes JSON posted by page script and relays
 * it on the main thread. Callers set onOpenLink and onPostMessage, whose setters forward into
 * those helpers, and then call load, which shows the cover and requests the URL with extra
 * headers.
 */
package com.zalmeno.access.views

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.zalmeno.access.MainApplication
import com.zalmeno.access.R
import com.zalmeno.access.appmodels.AppTheme
import com.zalmeno.access.appmodels.UserCache
import com.zalmeno.access.webservice.NetworkConstants
import com.zalmeno.access.webservice.models.PostMessage

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
class WebViewWrapper : ConstraintLayout {
    private var contentURL = ""

    /**
     * Only the file chooser is overridden here; every other Chrome callback keeps
     * WebChromeClient's default behaviour.
     */
    class ChromeClient(val ctx: Context) : WebChromeClient() {
        // Open Files
        var openFileCallback: ValueCallback<Array<Uri>>? = null
        /**
         * Called with no arguments when the page asks for a file. Whoever handles it must later
         * pass the result, or null on cancel, to openFileCallback, because this class never
         * completes that callback itself.
         */
        var onFileSelect: (() -> Unit)? = null;

        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?
        ): Boolean {
            Log.e("WEB", "onShowFileChooser")
            // Kept so that the picked file, or none, is handed back to the page.
            openFileCallback = filePathCallback
            // If onFileSelect throws, the error appears as a toast instead of propagating into the
            // WebView, and openFileCallback stays set.
            try {
                onFileSelect?.invoke()
            } catch (e: Exception) {
                Toast.makeText(ctx, "Error: ${e.localizedMessage ?: ""}", Toast.LENGTH_LONG).show()
            }

            // Returning true tells the WebView that the chooser is handled by the app, so the
            // WebView waits for the stored callback.
            return true
        }
    }

    /**
     * Registered under the name appInterface, so page script calls it as
     * appInterface.postMessage(text).
     */
    class WebInterface {
        var onPost: ((PostMessage) -> Unit)? = null

        @JavascriptInterface
        fun postMessage(message: String?) {
            // Malformed JSON, or JSON that cannot fit PostMessage, is only logged, so the calling
            // script never sees an exception. A null message is ignored.
            try {
                Log.e("WEB", "post " + message)
                if (message != null) {
                    // A new Json instance is built on each call. Setting ignoreUnknownKeys lets
                    // pages send fields that PostMessage does not declare.
                    val postMessage = Json {
                        this.ignoreUnknownKeys = true
                    }.decodeFromString<PostMessage>(message)
                    // JavaScript interface calls arrive on a background thread
                    Handler(Looper.getMainLooper()).post {
                        onPost?.invoke(postMessage)
                    }
                }
            } catch (error: Exception) {
                Log.e("WEB", "ERROR: " + Log.getStackTraceString(error))
            }

        }

    }

    /**
     * Read once from UserCache during construction, and empty when no token is cached. A later
     * sign-in does not update it for an existing view.
     */
    private val token: String;
    private val webInterface: WebInterface;
    /**
     * Public, so callers can reach its callbacks and getCookieMap directly.
     */
    val webClient: WebClient;
    val chromeClient: ChromeClient;

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        token = UserCache.token?.token ?: ""
        webInterface = WebInterface()
        chromeClient = ChromeClient(context)
        webClient = WebClient()

        val inflater = LayoutInflater.from(context)
        // Inflating with attachToRoot set to true places the WebView and the cover directly under
        // this view, so the findViewById calls below can find them.
        inflater.inflate(R.layout.view_webview, this, true)

        val cookies = mutableMapOf(
            "domain" to ".webapp.example",
            "path" to "/",
            "name" to "_jwt",
            "value" to this.token,
            "secure" to true,
            "expires" to this.expDate(),
        )

        val cookieManager: CookieManager = CookieManager.getInstance()
        cookieManager.acceptCookie()
        cookieManager.setAcceptCookie(true)

        // Each pass stores the token as a _jwt cookie for the API path, so requests from this
        // WebView to that path carry it.
        for (cookie in cookies) {
            cookieManager.setCookie(NetworkConstants.apiPath + "/", "_jwt=" + this.token);
        }

        val version = Build.VERSION.RELEASE
        val webView = findViewById<android.webkit.WebView>(R.id.webView)
        val settings = webView.settings

        // For example, a default agent ending in Mobile Safari/537.36 on Android 14 becomes one
        // ending in Mobile Safari/537.36 webapp/1.0.15 Android/14. It is also saved in UserCache.
        val defaultUserAgent = settings.userAgentString + " webapp/1.0.15 Android/${version}";
        UserCache.userAgent = defaultUserAgent

        cookieManager.setAcceptThirdPartyCookies(webView, true);

        // A scale of zero leaves the initial zoom to the WebView's default.
        webView.setInitialScale(0)

        // chromium, enable hardware acceleration
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        // Pages and resources are always fetched from the network, never from the cache.
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        settings.javaScriptEnabled = true
        @Suppress("DEPRECATION")
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH)
        settings.domStorageEnabled = true
        settings.allowContentAccess = true
        // File URLs may be loaded, but scripts inside them cannot read other files or other
        // origins.
        settings.allowUniversalAccessFromFileURLs = false;
        settings.allowFileAccessFromFileURLs = false;
        settings.userAgentString = defaultUserAgent
        settings.allowFileAccess = true
        webView.isHapticFeedbackEnabled = false
        webView.webViewClient = webClient
        webView.webChromeClient = chromeClient
        // The interface is exposed to every page loaded in this view, not only the first one.
        webView.addJavascriptInterface(webInterface, "appInterface")
        // The client hides this cover once a page finishes or any request fails.
        webClient.cover = findViewById(R.id.webLoadCover)
    }

    /**
     * Forwarded to WebClient, which calls it for each navigation to a host outside the app's
     * domain.
     */
    var onOpenLink: ((Uri) -> Unit)? = null
        set(value) {
            field = value
            this.webClient.willOpenExternalLink = value
        }

    /**
     * Forwarded to WebInterface, which calls it on the main thread with each decoded message.
     */
    var onPostMessage: ((PostMessage) -> Unit)? = null
        set(value) {
            field = value
            this.webInterface.onPost = value
        }

    private var onFinishEvent: (() -> Unit)? = null
    /**
     * When false, load also hides the cover one second after it starts, without waiting for the
     * page to finish.
     */
    var hideCoverOnFinish = true
    fun setOnFinishEvent(value: (() -> Unit)?) {
        this.onFinishEvent = value
    }

    fun getOnFinishEvent(): (() -> Unit)? {
        return this.onFinishEvent
    }

    /**
     * resID is a colour resource, and it tints the loading cover.
     */
    fun setBgColor(resID: Int) {
        if (this.context != null)
            findViewById<FrameLayout>(R.id.webLoadCover).setBackgroundColor(
                ContextCompat.getColor(
                    this.context,
                    resID
                )
            );
    }

    /**
     * This is the callback that WebClient runs after loading finishes or fails. It is separate
     * from this class's own onFinishEvent.
     */
    fun setOnWebFinishEvent(ev: () -> Unit) {
        this.webClient.onFinishEvent = ev
    }

    /**
     * Returns the local time three days from now, formatted as year-month-day and 24-hour time. It
     * is used in the cookie map and in load's log line.
     */
    private fun expDate(): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        val cal = Calendar.getInstance()
        //expire date 3 days
        cal.add(Calendar.DATE, 3)
        return sdf.format(cal.time)
    }

    class WebClient : WebViewClient() {
        var onFinishEvent: (() -> Unit)? = null;
        var willOpenExternalLink: ((Uri) -> Unit)? = null;
        var cover: ViewGroup? = null;

        /**
         * A host equal to the app's domain, or ending with a dot followed by it, is compared
         * case-insensitively and loads inside the view (false). Any other host is passed to
         * willOpenExternalLink and blocked (true). A URL with no host returns true without calling
         * the callback.
         */
        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
        ): Boolean {
            Log.e("WEBVIEW", "shouldOverrideUrlLoading--- " + request?.url)
            var shouldOverride = true
            val url = request?.url
            val host = url?.host
            if (url != null && host != null) {
                val isInternal = host.equals("webapp.example", true) ||
                        host.endsWith(".webapp.example", true)
                if (!isInternal) {
                    Log.e("WEBVIEW", "open link $willOpenExternalLink")
                    willOpenExternalLink?.invoke(url)
                }
                shouldOverride = !isInternal
            }
            return shouldOverride
        }

        /**
         * This fires for failed subresources as well as pages, so the cover is hidden and
         * onFinishEvent can run several times for a single page.
         */
        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            Log.e("WEBVIEW", "ERROR:onReceivedError " + error?.description)
            super.onReceivedError(view, request, error)
            cover?.visibility = View.INVISIBLE
            onFinishEvent?.invoke()
        }

        /**
         * The same applies to HTTP error statuses: any failing resource hides the cover and fires
         * the callback.
         */
        override fun onReceivedHttpError(
            view: WebView?,
            request: WebResourceRequest?,
            errorResponse: WebResourceResponse?
        ) {
            Log.e("WEBVIEW", "ERROR: " + errorResponse?.statusCode + " -- " + request?.url?.path)
            super.onReceivedHttpError(view, request, errorResponse)
            cover?.visibility = View.INVISIBLE
            onFinishEvent?.invoke()
        }

        /**
         * Flushes cookies to storage before logging the cookie names held for the API path.
         */
        override fun onPageFinished(view: WebView?, url: String?) {
            android.webkit.CookieSyncManager.getInstance().sync();
            val cookieManager: CookieManager = CookieManager.getInstance()
            cookieManager.setAcceptThirdPartyCookies(view, true);
            cookieManager.acceptCookie();
            Log.e("WEB", "web finished -- " + url)
            Log.e("WEB", "cookie map -> " + getCookieMap(NetworkConstants.apiPath).keys)

            super.onPageFinished(view, url)
            cover?.visibility = View.INVISIBLE
            onFinishEvent?.invoke()
        }

        /**
         * Parses the cookie string the manager returns. For example, "_jwt=abc; theme=dark" gives
         * _jwt to abc and " theme" to dark, because keys after the first keep their leading space.
         * A value that contains '=' keeps only the text before its next '=', a bare name maps to
         * an empty string, and with no cookies the map is empty.
         */
        fun getCookieMap(siteName: String): Map<String, String> {
            val cookieManager: CookieManager = CookieManager.getInstance()
            val cookieMap: MutableMap<String, String> = LinkedHashMap<String, String>()
            val cookies = cookieManager.getCookie(siteName)
            cookies?.split(";")?.dropLastWhile { it.isEmpty() }?.forEach {
                val cookie = it.split("=").dropLastWhile { it.isEmpty() }
                if (cookie.size >= 2) cookieMap[cookie[0]] = cookie[1]
                else if (cookie.size == 1) cookieMap[cookie[0]] = ""
            }
            return cookieMap
        }
    }

    /**
     * Runs the script in the current page. The result arrives as a JSON string and is only logged,
     * so callers get nothing back.
     */
    fun evaluateJS(string: String) {
        val webView = findViewById<android.webkit.WebView>(R.id.webView)
        webView.evaluateJavascript(
            string,
            object : ValueCallback<String> {
                override fun onReceiveValue(s: String?) {
                    Log.e("WEB", "JS " + string)
                    Log.e("WEB", "JS RESPONSE " + s)
                }
            })
    }

    fun load(url: String) {
        // Set Visible Before Load
        findViewById<FrameLayout>(R.id.webLoadCover).visibility = View.VISIBLE
        // Content URL
        contentURL = url
        // Debug
        Log.e("WEB", "url --> " + url)
        Log.e("WEB", "onOpenLink --> " + this@WebViewWrapper.onOpenLink)

        // Any theme other than Light is sent as dark.
        val mutableMapRequest = mutableMapOf(
            "color-scheme" to if (UserCache.appTheme == AppTheme.Light) "light" else "dark",
        )
        Log.e("WEB", "token -- " + (if (token.isEmpty()) "empty" else "set") + " = " + expDate())
        mutableMapRequest["Access-Control-Allow-Origin"] = "*"
        // Sizes are in physical pixels from the activity held by MainApplication. For example,
        // 1080 by 2340 at density 2.75 gives Viewport-Width 1080, Viewport-Height 2340 and DPR
        // 2.75.
        val windowManager = MainApplication.appActivity.windowManager
        val displayMetrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val height = displayMetrics.heightPixels
        val width = displayMetrics.widthPixels

        mutableMapRequest["Viewport-Width"] = width.toString()
        mutableMapRequest["Viewport-Height"] = height.toString()
        mutableMapRequest["DPR"] = displayMetrics.density.toString()

        Log.e("WEB", "mutableMapRequest " + mutableMapRequest)
        // The token is added after the log line, so it does not appear in the log. It travels as a
        // Cookie header as well as the stored cookie.
        mutableMapRequest["Cookie"] = "_jwt=" + this.token

        // These extra headers apply only to this first request. Later navigations and subresources
        // do not carry them.
        findViewById<android.webkit.WebView>(R.id.webView).loadUrl(url, mutableMapRequest)
        Log.e("WEB", "willOpenExternalLink --> " + this.webClient.willOpenExternalLink)

        if (!hideCoverOnFinish) {
            // Runs on the calling thread's looper one second later, and hides the cover even if
            // the page is still loading.
            Handler().postDelayed({
                if (findViewById<FrameLayout>(R.id.webLoadCover) != null)
                    findViewById<FrameLayout>(R.id.webLoadCover).visibility = View.INVISIBLE
            }, 1000)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && findViewById<WebView>(R.id.webView).canGoBack()) {
            // If the hardware back key was pressed while the webView can still go back,
            // we just navigate back in its history stack.
            findViewById<WebView>(R.id.webView).goBack()

            // We return true here, because we don't want to process this event by Android
            // anymore, as we already handled it.
            return true
        }
        // When the key is not Back, or the history is empty, the event goes to ConstraintLayout's
        // default handling.
        return super.onKeyDown(keyCode, event)
    }
}
