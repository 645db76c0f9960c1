// Stand-in for React Native's ReactActivityDelegate: loads the app's root component into the activity and
// hands the activity's lifecycle to the React instance.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

public class ReactActivityDelegate {
  private final Activity mActivity;
  private final String mMainComponentName;
  private ReactRootView mReactRootView;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mMainComponentName;
  }

  public ReactRootView getReactRootView() {
    return mReactRootView;
  }

  public ReactInstanceManager getReactInstanceManager() {
    return ((ReactApplication) mActivity.getApplication()).getReactNativeHost().getReactInstanceManager();
  }

  public void onCreate(Bundle savedInstanceState) {
    String mainComponentName = getMainComponentName();
    if (mainComponentName != null) {
      mReactRootView = new ReactRootView(mActivity);
      mReactRootView.startReactApplication(getReactInstanceManager(), mainComponentName);
      mActivity.setContentView(mReactRootView);
    }
  }

  public void onResume() {
    // React Native first checks that the host has an instance. This stub instead creates the
    // instance manager on resume, pause and destroy even when none exists yet.
    getReactInstanceManager().onHostResume(mActivity, (DefaultHardwareBackBtnHandler) mActivity);
  }

  public void onPause() {
    getReactInstanceManager().onHostPause(mActivity);
  }

  public void onDestroy() {
    getReactInstanceManager().onHostDestroy(mActivity);
  }

  public boolean onNewIntent(Intent intent) {
    getReactInstanceManager().onNewIntent(intent);
    return true;
  }

  public boolean onBackPressed() {
    getReactInstanceManager().onBackPressed();
    return true;
  }
}
