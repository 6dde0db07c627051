/*
 * Builds SessionFirelogPublisherImpl objects from five dependencies: the Firebase app, the
 * installations API, session settings, session details and a background coroutine context. The
 * constructor and create store only providers. get() resolves all five and passes them, in a fixed
 * order, to newInstance, which calls the implementation constructor. Callers holding ready values
 * can call newInstance directly and skip the providers.
 */
package com.google.firebase.sessions;

import com.google.firebase.FirebaseApp;
import com.google.firebase.installations.FirebaseInstallationsApi;
import com.google.firebase.sessions.dagger.internal.DaggerGenerated;
import com.google.firebase.sessions.dagger.internal.QualifierMetadata;
import com.google.firebase.sessions.dagger.internal.ScopeMetadata;
import com.google.firebase.sessions.settings.SessionsSettings;
import kotlin.coroutines.CoroutineContext;

/**
 * The factory type is the concrete SessionFirelogPublisherImpl rather than an interface, so
 * consumers receive the implementation class.
 */
@DaggerGenerated
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("com.google.firebase.annotations.concurrent.Background")
public final class SessionFirelogPublisherFactory implements dagger.internal.Factory<SessionFirelogPublisherImpl> {
  private final javax.inject.Provider<FirebaseApp> firebaseApp;

  private final javax.inject.Provider<FirebaseInstallationsApi> firebaseInstallationsApi;

  private final javax.inject.Provider<SessionsSettings> sessionsSettings;

  private final javax.inject.Provider<SessionDetailsProvider> sessionDetailsProvider;

  /**
   * This CoroutineContext is the only dependency whose type could match several bindings, and
   * Background is the sole qualifier recorded for this factory.
   */
  private final javax.inject.Provider<CoroutineContext> backgroundDispatcher;

  public SessionFirelogPublisherFactory(javax.inject.Provider<FirebaseApp> firebaseApp,
      javax.inject.Provider<FirebaseInstallationsApi> firebaseInstallationsApi,
      javax.inject.Provider<SessionsSettings> sessionsSettings,
      javax.inject.Provider<SessionDetailsProvider> sessionDetailsProvider,
      javax.inject.Provider<CoroutineContext> backgroundDispatcher) {
    this.firebaseApp = firebaseApp;
    this.firebaseInstallationsApi = firebaseInstallationsApi;
    this.sessionsSettings = sessionsSettings;
    this.sessionDetailsProvider = sessionDetailsProvider;
    this.backgroundDispatcher = backgroundDispatcher;
  }

  /**
   * Equivalent to the constructor; the providers are stored, not called, so a failing provider
   * surfaces only later, in get().
   */
  public static SessionFirelogPublisherFactory create(javax.inject.Provider<FirebaseApp> firebaseApp,
      javax.inject.Provider<FirebaseInstallationsApi> firebaseInstallationsApi,
      javax.inject.Provider<SessionsSettings> sessionsSettings,
      javax.inject.Provider<SessionDetailsProvider> sessionDetailsProvider,
      javax.inject.Provider<CoroutineContext> backgroundDispatcher) {
    return new SessionFirelogPublisherFactory(firebaseApp, firebaseInstallationsApi, sessionsSettings, sessionDetailsProvider, backgroundDispatcher);
  }

  /**
   * The parameter order here must match the SessionFirelogPublisherImpl constructor exactly,
   * because values are forwarded positionally.
   */
  public static SessionFirelogPublisherImpl newInstance(FirebaseApp firebaseApp,
      FirebaseInstallationsApi firebaseInstallationsApi, SessionsSettings sessionsSettings,
      SessionDetailsProvider sessionDetailsProvider, CoroutineContext backgroundDispatcher) {
    return new SessionFirelogPublisherImpl(firebaseApp, firebaseInstallationsApi, sessionsSettings, sessionDetailsProvider, backgroundDispatcher);
  }

  @Override
  public SessionFirelogPublisherImpl get() {
    // Providers are invoked left to right. A new publisher is built on each call, because nothing
    // is stored between calls.
    return newInstance(firebaseApp.get(), firebaseInstallationsApi.get(), sessionsSettings.get(), sessionDetailsProvider.get(), backgroundDispatcher.get());
  }
}
