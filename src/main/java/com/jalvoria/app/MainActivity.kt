package com.jalvoria.app

import android.content.Intent
import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    // Registered before super.onCreate so the splash screen is in place before React content is
    // created.
    SplashScreenManager.registerOnActivity(this)
    // Başka uygulamadan gelen içeriği deep linke çevir.
    rewriteIncomingIntent(intent)
    // Kaydedilmiş durum bilerek geri yüklenmiyor.
    super.onCreate(null)
  }

  override fun onNewIntent(intent: Intent) {
    rewriteIncomingIntent(intent)
    super.onNewIntent(intent)
  }

  /**
   * Başka uygulamalardan gelen metin paylaşımını (ACTION_SEND, text/...) ve Android Auto
   * NAVIGATE intent'ini JS tarafının açabileceği `jalvoria://` deep linklerine çevirir.
   */
  private fun rewriteIncomingIntent(intent: Intent?) {
    if (intent == null) return
    if (intent.action == Intent.ACTION_SEND) {
      val type = intent.type
      // A null or non-text type leaves the intent unchanged.
      val isText = type?.startsWith("text/") == true
      if (!isText) return
      // Capped at 4,000 characters before percent-encoding to keep the link bounded. A share with
      // no EXTRA_TEXT is left unchanged.
      val text = intent.getStringExtra(Intent.EXTRA_TEXT)?.take(4_000) ?: return
      val subject = intent.getStringExtra(Intent.EXTRA_SUBJECT)
      val deepLink =
        StringBuilder("jalvoria://konum-paylas?shared_text=").apply {
          append(android.net.Uri.encode(text))
          // A null, empty or blank subject adds no parameter.
          if (!subject.isNullOrBlank()) {
            append("&shared_subject=")
            append(android.net.Uri.encode(subject))
          }
        }
      // The intent is changed in place, so later getIntent() calls see the VIEW action and the
      // deep link.
      intent.action = Intent.ACTION_VIEW
      intent.data = android.net.Uri.parse(deepLink.toString())
      return
    }
    if (intent.action == "androidx.car.app.action.NAVIGATE") {
      // A NAVIGATE intent without data is left as is. Otherwise the whole original URI is encoded
      // into the single `u` parameter.
      val data = intent.dataString ?: return
      intent.action = Intent.ACTION_VIEW
      intent.data = android.net.Uri.parse("jalvoria://arac-navigasyon?u=${android.net.Uri.encode(data)}")
    }
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              DefaultNewArchitectureEntryPoint.fabricEnabled
          ){})

  /**
    * Align the back button behavior with Android S
    * where moving root activities to background instead of finishing activities.
    * @see <a href="https://developer.android.com/reference/android/app/Activity#onBackPressed()">onBackPressed</a>
    */
  override fun invokeDefaultOnBackPressed() {
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
          if (!moveTaskToBack(false)) {
              // For non-root activities, use the default implementation to finish them.
              super.invokeDefaultOnBackPressed()
          }
          return
      }

      // Use the default back button implementation on Android S
      // because it's doing more than [Activity.moveTaskToBack] in fact.
      super.invokeDefaultOnBackPressed()
  }
}
