/*
 * Builds SharedSessionRepositoryImpl objects from seven dependencies: settings, a coordinator, an
 * events provider, a local source, the SessionData store, a details repository and a background
 * coroutine context. The factory stores the seven providers and resolves all of them only in
 * get(), which forwards the values positionally through newInstance to the implementation
 * constructor. Callers with ready values can call newInstance directly.
 */
package com.google.firebase.sessions;

import androidx.datastore.core.DataStore;

import com.google.firebase.sessions.dagger.internal.DaggerGenerated;
import com.google.firebase.sessions.dagger.internal.QualifierMetadata;
import com.google.firebase.sessions.dagger.internal.ScopeMetadata;
import com.google.firebase.sessions.settings.SessionsSettings;
import kotlin.coroutines.CoroutineContext;

@DaggerGenerated
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("com.google.firebase.annotations.concurrent.Background")
public final class SharedSessionRepositoryFactory implements dagger.internal.Factory<SharedSessionRepositoryImpl> {
  private final javax.inject.Provider<SessionsSettings> sessionsSettings;

  /**
   * Despite its name, this provider yields a SessionCoordinator, which is passed as the second
   * constructor argument.
   */
  private final javax.inject.Provider<SessionCoordinator> sessionDetailsProvider;

  private final javax.inject.Provider<SessionEventsProvider> eventsProvider;

  private final javax.inject.Provider<SessionLocalSource> localSource;

  /**
   * Holds a provider of the SessionData DataStore, of the same type that SessionDataStoreFactory
   * produces.
   */
  private final javax.inject.Provider<DataStore<SessionData>> dataStore;

  private final javax.inject.Provider<SessionDetailsRepository> sessionDetailsRepository;

  private final javax.inject.Provider<CoroutineContext> backgroundDispatcher;

  public SharedSessionRepositoryFactory(javax.inject.Provider<SessionsSettings> sessionsSettings,
      javax.inject.Provider<SessionCoordinator> sessionDetailsProvider,
      javax.inject.Provider<SessionEventsProvider> eventsProvider, javax.inject.Provider<SessionLocalSource> localSource,
      javax.inject.Provider<DataStore<SessionData>> dataStore,
      javax.inject.Provider<SessionDetailsRepository> sessionDetailsRepository,
      javax.inject.Provider<CoroutineContext> backgroundDispatcher) {
    this.sessionsSettings = sessionsSettings;
    this.sessionDetailsProvider = sessionDetailsProvider;
    this.eventsProvider = eventsProvider;
    this.localSource = localSource;
    this.dataStore = dataStore;
    this.sessionDetailsRepository = sessionDetailsRepository;
    this.backgroundDispatcher = backgroundDispatcher;
  }

  /**
   * The argument order must match the constructor. Two adjacent parameters share no type, so
   * swapping them fails to compile, but the order still has to line up with newInstance.
   */
  public static SharedSessionRepositoryFactory create(
      javax.inject.Provider<SessionsSettings> sessionsSettings,
      javax.inject.Provider<SessionCoordinator> sessionDetailsProvider,
      javax.inject.Provider<SessionEventsProvider> eventsProvider, javax.inject.Provider<SessionLocalSource> localSource,
      javax.inject.Provider<DataStore<SessionData>> dataStore,
      javax.inject.Provider<SessionDetailsRepository> sessionDetailsRepository,
      javax.inject.Provider<CoroutineContext> backgroundDispatcher) {
    return new SharedSessionRepositoryFactory(sessionsSettings, sessionDetailsProvider, eventsProvider, localSource, dataStore, sessionDetailsRepository, backgroundDispatcher);
  }

  /**
   * The values are forwarded to the SharedSessionRepositoryImpl constructor in exactly this order,
   * so reordering parameters here changes which value each constructor slot receives.
   */
  public static SharedSessionRepositoryImpl newInstance(SessionsSettings sessionsSettings,
      SessionCoordinator sessionDetailsProvider, SessionEventsProvider eventsProvider,
      SessionLocalSource localSource, DataStore<SessionData> dataStore,
      SessionDetailsRepository sessionDetailsRepository, CoroutineContext backgroundDispatcher) {
    return new SharedSessionRepositoryImpl(sessionsSettings, sessionDetailsProvider, eventsProvider, localSource, dataStore, sessionDetailsRepository, backgroundDispatcher);
  }

  @Override
  public SharedSessionRepositoryImpl get() {
    // All seven providers are queried left to right on each call, from settings through to the
    // dispatcher. An exception from any of them leaves no repository built, and each successful
    // call returns a new instance.
    return newInstance(sessionsSettings.get(), sessionDetailsProvider.get(), eventsProvider.get(), localSource.get(), dataStore.get(), sessionDetailsRepository.get(), backgroundDispatcher.get());
  }
}
