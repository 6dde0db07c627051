/*
 * Supplies the SessionLocalSource through a single stateless factory. Neither the factory nor its
 * get() needs any dependency, and every call delegates to SessionsModuleInstances.
 */
package com.google.firebase.sessions;

import com.google.firebase.sessions.dagger.internal.DaggerGenerated;
import com.google.firebase.sessions.dagger.internal.QualifierMetadata;
import com.google.firebase.sessions.dagger.internal.ScopeMetadata;

@DaggerGenerated
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
public final class SessionRepositoryFactory implements dagger.internal.Factory<SessionLocalSource> {
  /**
   * Every call returns the same factory, created once when InstanceHolder is first initialized.
   */
  public static SessionRepositoryFactory getInstance() {
    return InstanceHolder.INSTANCE;
  }

  public static SessionLocalSource provideSessionRepository() {
    // Takes no inputs and obtains the SessionLocalSource from SessionsModuleInstances through
    // checkNotNullFromProvides.
    return dagger.internal.Preconditions.checkNotNullFromProvides(SessionsModule.SessionsModuleInstances.INSTANCE.provideSessionRepository());
  }

  @Override
  public SessionLocalSource get() {
    // Each call asks the module again; any reuse of the returned source depends on the module, not
    // on this class.
    return provideSessionRepository();
  }

  private static final class InstanceHolder {
    private static final SessionRepositoryFactory INSTANCE = new SessionRepositoryFactory();
  }
}
