package com.google.firebase.sessions;

import com.google.firebase.sessions.dagger.internal.DaggerGenerated;
import com.google.firebase.sessions.dagger.internal.QualifierMetadata;
import com.google.firebase.sessions.dagger.internal.ScopeMetadata;

/**
 * Supplies SessionCoordinator from a SessionLocalSource and a SessionEventSource. The qualifier
 * list is empty because neither argument carries one.
 */
@DaggerGenerated
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
public final class SessionCoordinatorFactory implements q6.b_2<SessionCoordinator> {
  private final o9.a_2<SessionLocalSource> localSourceProvider;

  private final o9.a_2<SessionEventSource> sessionEventProvider;

  public SessionCoordinatorFactory(o9.a_2<SessionLocalSource> localSourceProvider,
      o9.a_2<SessionEventSource> sessionEventProvider) {
    this.localSourceProvider = localSourceProvider;
    this.sessionEventProvider = sessionEventProvider;
  }

  public static SessionCoordinatorFactory create(o9.a_2<SessionLocalSource> localSourceProvider,
      o9.a_2<SessionEventSource> sessionEventProvider) {
    return new SessionCoordinatorFactory(localSourceProvider, sessionEventProvider);
  }

  public static SessionCoordinator newInstance(SessionLocalSource localSourceProvider,
      SessionEventSource sessionEventProvider) {
    return new SessionCoordinator(localSourceProvider, sessionEventProvider);
  }

  @Override
  public SessionCoordinator get() {
    // Each call resolves both sources and constructs a new SessionCoordinator. Nothing is cached
    // in this class.
    return newInstance(localSourceProvider.get(), sessionEventProvider.get());
  }
}
