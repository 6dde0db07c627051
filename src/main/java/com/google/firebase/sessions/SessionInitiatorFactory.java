/*
 * Despite its name, this factory yields FirebaseSessionsCore objects, each built from a single
 * SessionSourceData. The provider is stored at construction and resolved afresh on every get()
 * call.
 */
package com.google.firebase.sessions;

import com.google.firebase.sessions.dagger.internal.DaggerGenerated;
import com.google.firebase.sessions.dagger.internal.QualifierMetadata;
import com.google.firebase.sessions.dagger.internal.ScopeMetadata;

@DaggerGenerated
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
public final class SessionInitiatorFactory implements dagger.internal.Factory<FirebaseSessionsCore> {
  private final javax.inject.Provider<SessionSourceData> sessionSourceProvider;

  public SessionInitiatorFactory(javax.inject.Provider<SessionSourceData> sessionSourceProvider) {
    this.sessionSourceProvider = sessionSourceProvider;
  }

  public static SessionInitiatorFactory create(javax.inject.Provider<SessionSourceData> sessionSourceProvider) {
    return new SessionInitiatorFactory(sessionSourceProvider);
  }

  /**
   * The parameter is named as a provider but is the already-resolved SessionSourceData.
   */
  public static FirebaseSessionsCore newInstance(SessionSourceData sessionSourceProvider) {
    return new FirebaseSessionsCore(sessionSourceProvider);
  }

  @Override
  public FirebaseSessionsCore get() {
    // A new FirebaseSessionsCore is constructed on every call, with no caching in this class.
    return newInstance(sessionSourceProvider.get());
  }
}
