package com.google.firebase.sessions;

import com.google.firebase.FirebaseApp;
import com.google.firebase.sessions.dagger.internal.DaggerGenerated;
import com.google.firebase.sessions.dagger.internal.QualifierMetadata;
import com.google.firebase.sessions.dagger.internal.ScopeMetadata;

@DaggerGenerated
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
public final class SessionLoggerFactory implements q6.b_2<SessionLogger> {
  private final o9.a_2<FirebaseApp> firebaseApp;

  public SessionLoggerFactory(o9.a_2<FirebaseApp> firebaseApp) {
    this.firebaseApp = firebaseApp;
  }

  /**
   * The logger comes from the shared SessionsModuleInstances object rather than a constructor. Its
   * result passes through q6.d.d before it is returned.
   */
  public static SessionLogger provideSessionLogger(FirebaseApp firebaseApp) {
    return q6.d.d(SessionsModule.SessionsModuleInstances.INSTANCE.provideSessionLogger(firebaseApp));
  }

  public static SessionLoggerFactory create(o9.a_2<FirebaseApp> firebaseApp) {
    return new SessionLoggerFactory(firebaseApp);
  }

  @Override
  public SessionLogger get() {
    // The app is resolved again on every call.
    return provideSessionLogger(firebaseApp.get());
  }
}
