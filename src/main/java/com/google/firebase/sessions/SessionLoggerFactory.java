/*
 * Supplies a SessionLogger for a given FirebaseApp by delegating to the shared
 * SessionsModuleInstances object. Only the app provider is stored, and it is read each time get()
 * runs.
 */
package com.google.firebase.sessions;

import com.google.firebase.FirebaseApp;
import com.google.firebase.sessions.dagger.internal.DaggerGenerated;
import com.google.firebase.sessions.dagger.internal.QualifierMetadata;
import com.google.firebase.sessions.dagger.internal.ScopeMetadata;

@DaggerGenerated
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
public final class SessionLoggerFactory implements dagger.internal.Factory<SessionLogger> {
  private final javax.inject.Provider<FirebaseApp> firebaseApp;

  public SessionLoggerFactory(javax.inject.Provider<FirebaseApp> firebaseApp) {
    this.firebaseApp = firebaseApp;
  }

  /**
   * The logger comes from the shared SessionsModuleInstances object rather than a constructor. Its
   * result passes through checkNotNullFromProvides before it is returned.
   */
  public static SessionLogger provideSessionLogger(FirebaseApp firebaseApp) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(SessionsModule.SessionsModuleInstances.INSTANCE.provideSessionLogger(firebaseApp));
  }

  /**
   * Only wraps the provider; the FirebaseApp is not fetched until get() is called.
   */
  public static SessionLoggerFactory create(javax.inject.Provider<FirebaseApp> firebaseApp) {
    return new SessionLoggerFactory(firebaseApp);
  }

  @Override
  public SessionLogger get() {
    // The app is resolved on each call before the module builds the logger. A null logger from the
    // module ends in a NullPointerException instead of a returned value.
    return provideSessionLogger(firebaseApp.get());
  }
}
