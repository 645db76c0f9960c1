// Stand-in for React Native's NativeAnimatedModule: runs native-driven animation frames while the host is
// resumed and stops them when it pauses or is destroyed.
package com.facebook.react.animated;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class NativeAnimatedModule extends ReactContextBaseJavaModule implements LifecycleEventListener {
  private boolean mFramesRunning;

  public NativeAnimatedModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "NativeAnimatedModule";
  }

  @Override
  public void initialize() {
    getReactApplicationContext().addLifecycleEventListener(this);
  }

  /** Whether animation frames are being scheduled. */
  public boolean isFramesRunning() {
    return mFramesRunning;
  }

  @Override
  public void onHostResume() {
    mFramesRunning = true;
  }

  @Override
  public void onHostPause() {
    mFramesRunning = false;
  }

  @Override
  public void onHostDestroy() {
    mFramesRunning = false;
  }
}
