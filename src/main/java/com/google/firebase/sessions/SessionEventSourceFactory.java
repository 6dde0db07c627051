/*
 * Hands out the SessionEventSource through one shared, stateless factory. Both the factory and its
 * get() need no inputs, and every call delegates to SessionsModuleInstances.
 */
package com.google.firebase.sessions;

import com.google.firebase.sessions.dagger.internal.DaggerGenerated;
import com.google.firebase.sessions.dagger.internal.QualifierMetadata;
import com.google.firebase.sessions.dagger.internal.ScopeMetadata;

@DaggerGenerated
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
public final class SessionEventSourceFactory implements dagger.internal.Factory<SessionEventSource> {
  /**
   * The returned factory is the single object held in InstanceHolder, created when that holder
   * class is first initialized.
   */
  public static SessionEventSourceFactory getInstance() {
    return InstanceHolder.INSTANCE;
  }

  public static SessionEventSource provideEventSource() {
    // Takes no inputs and obtains the event source from SessionsModuleInstances through checkNotNullFromProvides.
    return dagger.internal.Preconditions.checkNotNullFromProvides(SessionsModule.SessionsModuleInstances.INSTANCE.provideEventSource());
  }

  @Override
  public SessionEventSource get() {
    return provideEventSource();
  }

  /**
   * Loading this nested class lazily defers creating the factory until getInstance first needs it.
   */
  private static final class InstanceHolder {
    private static final SessionEventSourceFactory INSTANCE = new SessionEventSourceFactory();
  }
}
