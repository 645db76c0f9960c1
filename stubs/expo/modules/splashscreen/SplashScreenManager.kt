// Stand-in for expo-splash-screen's SplashScreenManager: keeps the splash screen of the activity it was
// registered on until JavaScript hides it; a JVM has no screen to draw it on.
package expo.modules.splashscreen

import android.app.Activity
import java.lang.ref.WeakReference

object SplashScreenManager {
  private var activity = WeakReference<Activity>(null)

  /** The activity whose splash screen is showing, or null. */
  val registeredActivity: Activity? get() = activity.get()

  fun registerOnActivity(activity: Activity) {
    this.activity = WeakReference(activity)
  }
}
