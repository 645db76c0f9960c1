package com.jalvoria.app

import android.content.Intent
import android.net.Uri
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: Android (Robolectric) creates MainApplication from the manifest and launches MainActivity
 * with the intent given as -Dintent.action, .type, .text, .subject and .data; a second intent given as
 * -Dnext.* goes to the running activity through onNewIntent.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
  private fun intent(prefix: String): Intent? {
    val action = System.getProperty("$prefix.action") ?: return null
    val data = System.getProperty("$prefix.data")?.let(Uri::parse)
    return Intent(action).setDataAndType(data, System.getProperty("$prefix.type"))
      .putExtra(Intent.EXTRA_TEXT, System.getProperty("$prefix.text"))
      .putExtra(Intent.EXTRA_SUBJECT, System.getProperty("$prefix.subject"))
  }

  @Test fun start() {
    val controller = JsSide.start(intent("intent"))
    val activity = controller.get()
    println("started ${activity.javaClass.simpleName} in ${activity.application.javaClass.simpleName}, component \"${activity.reactActivityDelegate.mainComponentName}\"")
    println("intent: action=${activity.intent.action} data=${activity.intent.data}")
    intent("next")?.let { next ->
      controller.newIntent(next)
      println("onNewIntent: action=${next.action} data=${next.data}")
    }
  }
}
