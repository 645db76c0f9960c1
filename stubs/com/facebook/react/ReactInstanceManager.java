// Stand-in for React Native's ReactInstanceManager: creates the React context with the packages' native
// modules and passes the host activity's lifecycle on to it. No JavaScript runs.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import java.util.List;

public class ReactInstanceManager {
  private final Application mApplication;
  private final List<ReactPackage> mPackages;
  private ReactApplicationContext mCurrentReactContext;
  private DefaultHardwareBackBtnHandler mBackBtnHandler;

  ReactInstanceManager(Application application, List<ReactPackage> packages) {
    mApplication = application;
    mPackages = packages;
  }

  /** Creates the context right away: with no JavaScript bundle to load, there is nothing to wait for. */
  public void createReactContextInBackground() {
    if (mCurrentReactContext != null) return;
    ReactApplicationContext context = new ReactApplicationContext(mApplication);
    for (ReactPackage reactPackage : mPackages) {
      for (NativeModule module : reactPackage.createNativeModules(context)) context.registerNativeModule(module);
    }
    mCurrentReactContext = context;
    for (NativeModule module : context.getNativeModules()) module.initialize();
  }

  public ReactContext getCurrentReactContext() {
    return mCurrentReactContext;
  }

  public void onHostResume(Activity activity, DefaultHardwareBackBtnHandler backBtnHandler) {
    mBackBtnHandler = backBtnHandler;
    if (mCurrentReactContext != null) mCurrentReactContext.onHostResume(activity);
  }

  public void onHostPause(Activity activity) {
    if (mCurrentReactContext != null) mCurrentReactContext.onHostPause();
  }

  public void onHostDestroy(Activity activity) {
    mBackBtnHandler = null;
    if (mCurrentReactContext != null) mCurrentReactContext.onHostDestroy();
  }

  public void onNewIntent(Intent intent) {}

  /** With no JavaScript to handle the back press, it goes straight to the default handler. */
  public void onBackPressed() {
    if (mBackBtnHandler != null) mBackBtnHandler.invokeDefaultOnBackPressed();
  }

  public void destroy() {
    if (mCurrentReactContext == null) return;
    for (NativeModule module : mCurrentReactContext.getNativeModules()) module.invalidate();
    mCurrentReactContext = null;
  }
}
