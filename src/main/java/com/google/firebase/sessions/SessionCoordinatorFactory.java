/*
 * Builds SessionCoordinator objects from two held providers, a SessionLocalSource and a
 * SessionEventSource. Both are resolved only when get() is called, and a fresh coordinator is
 * built on each call.
 */
package com.google.firebase.sessions;

import com.google.firebase.sessions.dagger.internal.DaggerGenerated;
import com.google.firebase.sessions.dagger.internal.QualifierMetadata;
import com.google.firebase.sessions.dagger.internal.ScopeMetadata;

/**
 * No qualifiers are recorded, so both dependencies are matched by type alone.
 */
@DaggerGenerated
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
public final class SessionCoordinatorFactory implements dagger.internal.Factory<SessionCoordinator> {
  private final javax.inject.Provider<SessionLocalSource> localSourceProvider;

  private final javax.inject.Provider<SessionEventSource> sessionEventProvider;

  public SessionCoordinatorFactory(javax.inject.Provider<SessionLocalSource> localSourceProvider,
      javax.inject.Provider<SessionEventSource> sessionEventProvider) {
    this.localSourceProvider = localSourceProvider;
    this.sessionEventProvider = sessionEventProvider;
  }

  public static SessionCoordinatorFactory create(javax.inject.Provider<SessionLocalSource> localSourceProvider,
      javax.inject.Provider<SessionEventSource> sessionEventProvider) {
    return new SessionCoordinatorFactory(localSourceProvider, sessionEventProvider);
  }

  /**
   * Parameter names end in Provider, but these are resolved instances passed straight to the
   * constructor.
   */
  public static SessionCoordinator newInstance(SessionLocalSource localSourceProvider,
      SessionEventSource sessionEventProvider) {
    return new SessionCoordinator(localSourceProvider, sessionEventProvider);
  }

  @Override
  public SessionCoordinator get() {
    // The local source is fetched before the event source, following Java's left-to-right argument
    // evaluation.
    return newInstance(localSourceProvider.get(), sessionEventProvider.get());
  }
}
