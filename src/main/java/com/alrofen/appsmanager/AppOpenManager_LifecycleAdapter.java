/*
 * Dispatches process lifecycle events to the wrapped AppOpenManager. Calls flagged onAny return at
 * once, and ON_START invokes owner.onStart() when no MethodCallsLogger is given or the logger
 * approves it; every other event is ignored.
 */
package com.alrofen.appsmanager;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

/**
 * Generated adapter for {@link AppOpenManager}.
 */
public class AppOpenManager_LifecycleAdapter implements GeneratedAdapter {
  final AppOpenManager owner;

  AppOpenManager_LifecycleAdapter(AppOpenManager owner) {
    this.owner = owner;
  }

  @Override
  public void callMethods(LifecycleOwner source, Lifecycle.Event event, boolean onAny,
      MethodCallsLogger logger) {
    boolean hasLogger = logger != null;
    if (onAny) {
      return;
    }
    if (event == Lifecycle.Event.ON_START) {
      if (!hasLogger || logger.approveCall("onStart", 1)) {
        owner.onStart();
      }
      return;
    }
  }
}
