/*
 * Starts MainActivity through JsSide with various intents and checks how it rewrites them.
 * Plain-text shares and car navigation intents become ACTION_VIEW deep links, both at launch and
 * through onNewIntent. Shares that are not text, shares with no text and navigation intents with
 * no data keep their action. The back test overwrites Build.VERSION.SDK_INT, so the field is read
 * before each test and restored after it.
 */
package com.jalvoria.app

import android.content.Intent
import android.net.Uri
import android.os.Build
import expo.modules.splashscreen.SplashScreenManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  private val sdk = Build.VERSION.SDK_INT

  /**
   * Restores SDK_INT so the back test's values do not leak into later tests.
   */
  @After fun restoreSdk() = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)

  private fun share(text: String?, subject: String? = null, type: String = "text/plain") =
    Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_TEXT, text).putExtra(Intent.EXTRA_SUBJECT, subject)

  @Test fun startsWithSplashAndMainComponent() {
    val activity = JsSide.start().get()
    assertTrue(activity.application is MainApplication)
    assertSame(activity, SplashScreenManager.registeredActivity)
    assertEquals("main", activity.reactActivityDelegate.reactRootView.jsModuleName)
  }

  @Test fun sharedTextBecomesDeepLinkAtLaunchAndWhileRunning() {
    val controller = JsSide.start(share("Şarj 41,0 & 29,0", "Kadıköy"))
    assertEquals(Intent.ACTION_VIEW, controller.get().intent.action)
    // Text and subject are URI-encoded query values, so the & inside the text cannot split the
    // query.
    assertEquals("jalvoria://konum-paylas?shared_text=${Uri.encode("Şarj 41,0 & 29,0")}&shared_subject=${Uri.encode("Kadıköy")}", controller.get().intent.dataString)
    val next = share("x".repeat(5_000), " ")
    controller.newIntent(next)
    // The 5,000-character text is cut to 4,000, and the blank subject adds no shared_subject
    // parameter.
    assertEquals("jalvoria://konum-paylas?shared_text=${"x".repeat(4_000)}", next.dataString)
  }

  /**
   * An image type and a null text both leave the action as ACTION_SEND and the data unset.
   */
  @Test fun shareThatIsNotTextIsLeftAlone() {
    val image = share("a", type = "image/png")
    val empty = share(null)
    val controller = JsSide.start(image)
    controller.newIntent(empty)
    assertEquals(Intent.ACTION_SEND, image.action)
    assertEquals(Intent.ACTION_SEND, empty.action)
    assertNull(empty.data)
  }

  @Test fun androidAutoNavigationBecomesDeepLink() {
    val navigate = Intent("androidx.car.app.action.NAVIGATE", Uri.parse("geo:0,0?q=Kadıköy"))
    val controller = JsSide.start(navigate)
    assertEquals(Intent.ACTION_VIEW, navigate.action)
    // The navigation URI is encoded whole into the u parameter.
    assertEquals("jalvoria://arac-navigasyon?u=${Uri.encode("geo:0,0?q=Kadıköy")}", navigate.dataString)
    val bare = Intent("androidx.car.app.action.NAVIGATE")
    controller.newIntent(bare)
    // A navigation intent without data keeps its action.
    assertEquals("androidx.car.app.action.NAVIGATE", bare.action)
  }

  /**
   * On SDK 30 a back press leaves the activity running; on SDK 31 it finishes.
   */
  @Test fun backMovesRootToBackOnApi30AndFinishesOnApi31() {
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
    val old = JsSide.start().get()
    old.onBackPressed()
    assertFalse(old.isFinishing)
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 31)
    val current = JsSide.start().get()
    current.onBackPressed()
    assertTrue(current.isFinishing)
  }
}
