/*
 * Gathers extension functions that activities and contexts call for routine chores: permission
 * checks, soft-keyboard control, night-mode detection, clipboard copy, opening links, status-bar
 * styling and checking whether a service is running. None of them holds state. Each fetches the
 * system service it needs on every call. The only shared values are read through UserCache (login
 * and theme) and MainApplication.appContext. The Activity keyboard calls route through the Context
 * overloads that take a view, and restartAtSplash hands off to AppIconUtils so the relaunch goes
 * through whichever splash component is currently active.
 */
package com.zalmeno.access.utils

import android.app.Activity
import android.app.ActivityManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.webkit.URLUtil
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.zalmeno.access.MainApplication
import com.zalmeno.access.R
import com.zalmeno.access.appmodels.AppTheme
import com.zalmeno.access.appmodels.UserCache
import com.zalmeno.access.services.ShareService

class ActivityUtils {
}

/**
 * Compares the runtime grant state with PERMISSION_GRANTED, so a denied permission and a
 * never-requested one both yield false.
 */
fun FragmentActivity.hasPermission(permission: String) =
  ContextCompat.checkSelfPermission(
    this, permission
  ) == PackageManager.PERMISSION_GRANTED

fun FragmentActivity.hasCameraPermission() = hasPermission(android.Manifest.permission.CAMERA)

fun Activity.hideKeyboard() {
  // When nothing has focus, a new View built on this activity is used so the Context overload
  // still gets a view to pass.
  val view = currentFocus ?: View(this)
  hideKeyboard(view)
}

fun Activity.showKeyboard() {
  val view = currentFocus ?: View(this)
  showKeyboard(view)
}

fun Activity.isShowingKeyboard() = isKeyboardShowing()

fun Context.hideKeyboard(view: View) {
  val imm = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
  imm.hideSoftInputFromWindow(view.windowToken, 0)
}

fun Context.showKeyboard(view: View) {
  val imm = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
  imm.showSoftInput(view, 0)
}

/**
 * Returns the input method's isAcceptingText, which reflects whether a text field is connected to
 * the input method rather than measuring the keyboard on screen.
 */
fun Context.isKeyboardShowing(): Boolean {
  val imm = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
  return imm.isAcceptingText
}

// Check if in night mode
val Context.isNightMode: Boolean
  get() = when (resources.configuration.uiMode and
      Configuration.UI_MODE_NIGHT_MASK) {
    // Masking uiMode keeps only the night bits, so other uiMode bits cannot affect the match;
    // undefined and any unexpected value both count as not night.
    Configuration.UI_MODE_NIGHT_YES -> true
    Configuration.UI_MODE_NIGHT_NO -> false
    Configuration.UI_MODE_NIGHT_UNDEFINED -> false
    else -> false
  }

fun Context.copyToClipboard(text: CharSequence) {
  val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
  // The "zalmeno" label only describes the clip; the text is the copied content.
  val clip = ClipData.newPlainText("zalmeno", text)
  clipboard.setPrimaryClip(clip)
}

fun Activity.openURL(url: String) {
  try {
    // guessUrl adds a scheme when the text lacks one, so a bare host name still becomes a viewable
    // URI.
    val uri = Uri.parse(URLUtil.guessUrl(url))
    val intent = Intent(Intent.ACTION_VIEW)
    intent.data = uri
    startActivity(intent)
  } catch (e: Exception) {
    Log.e("ACTIVITY", "ERROR: " + Log.getStackTraceString(e))
  }
}

fun Activity.restartAtSplash() {
  // The cached login is cleared first; then the splash component recorded by AppIconUtils is
  // started as a fresh task.
  UserCache.logOut()
  AppIconUtils.startActiveSplashActivity(baseContext)
}

fun Activity.updateStatusBar() {
  window.apply {
    clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
  }

  // The light theme sets the light-status-bar flag so status icons draw dark on the light
  // background, replacing the whole visibility value.
  if (UserCache.appTheme == AppTheme.Light) {
    window.decorView.systemUiVisibility =
      View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    window.statusBarColor = ContextCompat.getColor(this, R.color.lightStatusBG)
  } else {
    // The and-inv clears only the light-status-bar bit and keeps every other visibility flag
    // already set.
    window.decorView.systemUiVisibility =
      window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
    window.statusBarColor = ContextCompat.getColor(this, R.color.dark)
  }
}

// Starts the ShareService when it is listed as running, otherwise restarts a fresh instance
fun Context.startShareService() {
  val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
  var serviceRunning = false
  // Integer.MAX_VALUE is the maximum count requested, so the list is not cut short before the
  // match is found.
  for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
    if (ShareService::class.java.name == service.service.className) {
      serviceRunning = true
      break
    }
  }

  if (serviceRunning) {
    MainApplication.appContext.startService(Intent(MainApplication.appContext, ShareService::class.java))
  } else {
    ShareService().ShareServiceBinder().service.restart()
  }
}

/**
 * Same mask test as isNightMode in one expression: true only when the night bits equal
 * UI_MODE_NIGHT_YES.
 */
val Context.isDarkMode: Boolean
  get() = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

fun Context.getShareService(): ShareService? {
  val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
  var serviceRunning = false
  for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
    if (ShareService::class.java.name == service.service.className) {
      serviceRunning = true
      break
    }
  }

  if (serviceRunning) {
    return ShareService().ShareServiceBinder().service
  }

  return null
}

/**
 * Reified T lets the class name be read at runtime; a service matches when its fully qualified
 * class name equals T's.
 */
inline fun <reified T> Context.isServiceRunning(): Boolean {
  var serviceRunning = false
  val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
  for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
    if (T::class.java.name == service.service.className) {
      serviceRunning = true
      break
    }
  }

  return serviceRunning
}
