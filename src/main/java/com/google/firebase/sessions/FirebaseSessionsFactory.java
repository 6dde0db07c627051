/*
 * Supplies FirebaseSessions objects to a Dagger graph. The constructor and create only store four
 * providers, so nothing is resolved until get() runs. Each get() call then pulls one value from
 * every provider and passes them to the FirebaseSessions constructor through newInstance.
 * newInstance can also be called directly with values that are already built, bypassing the
 * providers.
 */
package com.google.firebase.sessions;

import com.google.firebase.FirebaseApp;
import com.google.firebase.sessions.dagger.internal.DaggerGenerated;
import com.google.firebase.sessions.dagger.internal.QualifierMetadata;
import com.google.firebase.sessions.dagger.internal.ScopeMetadata;
import com.google.firebase.sessions.settings.SessionsSettings;
import kotlin.coroutines.CoroutineContext;

/**
 * Scope metadata records Singleton, but get() keeps no cached object and builds a new
 * FirebaseSessions on every call. Background is the only qualifier recorded.
 */
@DaggerGenerated
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("com.google.firebase.annotations.concurrent.Background")
public final class FirebaseSessionsFactory implements dagger.internal.Factory<FirebaseSessions> {
  private final javax.inject.Provider<FirebaseApp> firebaseApp;

  private final javax.inject.Provider<SessionsSettings> sessionsSettings;

  private final javax.inject.Provider<CoroutineContext> backgroundDispatcher;

  /**
   * Despite its name, this provider yields the FirebaseSessionsCore that becomes the fourth
   * constructor argument.
   */
  private final javax.inject.Provider<FirebaseSessionsCore> sessionCoreProvider;

  public FirebaseSessionsFactory(javax.inject.Provider<FirebaseApp> firebaseApp,
      javax.inject.Provider<SessionsSettings> sessionsSettings,
      javax.inject.Provider<CoroutineContext> backgroundDispatcher,
      javax.inject.Provider<FirebaseSessionsCore> sessionCoreProvider) {
    this.firebaseApp = firebaseApp;
    this.sessionsSettings = sessionsSettings;
    this.backgroundDispatcher = backgroundDispatcher;
    this.sessionCoreProvider = sessionCoreProvider;
  }

  public static FirebaseSessionsFactory create(javax.inject.Provider<FirebaseApp> firebaseApp,
      javax.inject.Provider<SessionsSettings> sessionsSettings,
      javax.inject.Provider<CoroutineContext> backgroundDispatcher,
      javax.inject.Provider<FirebaseSessionsCore> sessionCoreProvider) {
    return new FirebaseSessionsFactory(firebaseApp, sessionsSettings, backgroundDispatcher, sessionCoreProvider);
  }

  /**
   * Arguments go to the FirebaseSessions constructor in the same order they arrive here.
   */
  public static FirebaseSessions newInstance(FirebaseApp firebaseApp,
      SessionsSettings sessionsSettings, CoroutineContext backgroundDispatcher,
      FirebaseSessionsCore sessionCoreProvider) {
    return new FirebaseSessions(firebaseApp, sessionsSettings, backgroundDispatcher, sessionCoreProvider);
  }

  @Override
  public FirebaseSessions get() {
    // Java evaluates arguments left to right, so the providers are queried in the order app,
    // settings, dispatcher, core. An exception from any one of them stops construction before
    // FirebaseSessions is created.
    return newInstance(firebaseApp.get(), sessionsSettings.get(), backgroundDispatcher.get(), sessionCoreProvider.get());
  }
}
