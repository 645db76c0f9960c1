// Stand-in for React Native's ReactContext: holds the native modules and tells lifecycle listeners about
// the host activity.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import com.facebook.react.common.LifecycleState;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public class ReactContext extends ContextWrapper {
  private final CopyOnWriteArraySet<LifecycleEventListener> mLifecycleEventListeners = new CopyOnWriteArraySet<>();
  private final Map<String, NativeModule> mNativeModules = new LinkedHashMap<>();
  private LifecycleState mLifecycleState = LifecycleState.BEFORE_CREATE;
  private WeakReference<Activity> mCurrentActivity = new WeakReference<>(null);

  public ReactContext(Context base) {
    super(base);
  }

  public void registerNativeModule(NativeModule module) {
    mNativeModules.put(module.getName(), module);
  }

  public Collection<NativeModule> getNativeModules() {
    return mNativeModules.values();
  }

  public NativeModule getNativeModule(String moduleName) {
    return mNativeModules.get(moduleName);
  }

  public <T extends NativeModule> T getNativeModule(Class<T> moduleInterface) {
    for (NativeModule module : mNativeModules.values()) {
      if (moduleInterface.isInstance(module)) return moduleInterface.cast(module);
    }
    return null;
  }

  public LifecycleState getLifecycleState() {
    return mLifecycleState;
  }

  public Activity getCurrentActivity() {
    return mCurrentActivity.get();
  }

  public void addLifecycleEventListener(LifecycleEventListener listener) {
    // A listener added while the context is already resumed gets no onHostResume call here,
    // whereas React Native's ReactContext calls it at once in that state.
    mLifecycleEventListeners.add(listener);
  }

  public void removeLifecycleEventListener(LifecycleEventListener listener) {
    mLifecycleEventListeners.remove(listener);
  }

  public void onHostResume(Activity activity) {
    mLifecycleState = LifecycleState.RESUMED;
    mCurrentActivity = new WeakReference<>(activity);
    for (LifecycleEventListener listener : mLifecycleEventListeners) listener.onHostResume();
  }

  public void onHostPause() {
    mLifecycleState = LifecycleState.BEFORE_RESUME;
    for (LifecycleEventListener listener : mLifecycleEventListeners) listener.onHostPause();
  }

  public void onHostDestroy() {
    mLifecycleState = LifecycleState.BEFORE_CREATE;
    for (LifecycleEventListener listener : mLifecycleEventListeners) listener.onHostDestroy();
    mCurrentActivity.clear();
  }
}
