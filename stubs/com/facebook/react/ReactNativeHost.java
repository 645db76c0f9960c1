// Stand-in for React Native's ReactNativeHost: creates the app's one React instance from its packages.
package com.facebook.react;

import android.app.Application;
import java.util.List;

public abstract class ReactNativeHost {
  private final Application mApplication;
  private ReactInstanceManager mReactInstanceManager;

  protected ReactNativeHost(Application application) {
    mApplication = application;
  }

  public Application getApplication() {
    return mApplication;
  }

  public synchronized ReactInstanceManager getReactInstanceManager() {
    if (mReactInstanceManager == null) {
      mReactInstanceManager = new ReactInstanceManager(mApplication, getPackages());
    }
    return mReactInstanceManager;
  }

  /** Destroys the React instance; a later getReactInstanceManager() makes a new one. */
  public synchronized void clear() {
    if (mReactInstanceManager != null) mReactInstanceManager.destroy();
    mReactInstanceManager = null;
  }

  protected abstract List<ReactPackage> getPackages();
}
