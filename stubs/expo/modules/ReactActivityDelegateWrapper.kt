// Stand-in for Expo's ReactActivityDelegateWrapper: hands every activity event on to the wrapped delegate.
package expo.modules

import android.content.Intent
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

/**
 * Unlike Expo's wrapper, this stub calls no Expo lifecycle listeners; events only reach the
 * delegate.
 */
class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  @Suppress("UNUSED_PARAMETER") isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, null) {
  override fun getMainComponentName(): String? = delegate.mainComponentName

  override fun getReactRootView() = delegate.reactRootView

  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)

  override fun onResume() = delegate.onResume()

  override fun onPause() = delegate.onPause()

  override fun onDestroy() = delegate.onDestroy()

  override fun onNewIntent(intent: Intent?) = delegate.onNewIntent(intent)

  override fun onBackPressed() = delegate.onBackPressed()
}
