/*
 * Supplies the DataStore of SessionsSettingsData from a context and a blocking coroutine context,
 * delegating construction to SessionsModuleInstances. Both providers are kept from construction
 * and are read only when get() runs. The static provideSettingsDataStore method accepts ready
 * values directly.
 */
package com.google.firebase.sessions;

import android.content.Context;

import androidx.datastore.core.DataStore;

import com.google.firebase.sessions.dagger.internal.DaggerGenerated;
import com.google.firebase.sessions.dagger.internal.QualifierMetadata;
import com.google.firebase.sessions.dagger.internal.ScopeMetadata;
import com.google.firebase.sessions.settings.SessionsSettingsData;
import kotlin.coroutines.CoroutineContext;

/**
 * Only the Blocking qualifier is recorded, matching the dispatcher passed to the settings store.
 */
@DaggerGenerated
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("com.google.firebase.annotations.concurrent.Blocking")
public final class SettingsDataStoreFactory implements dagger.internal.Factory<DataStore<SessionsSettingsData>> {
  private final javax.inject.Provider<Context> contextProvider;

  private final javax.inject.Provider<CoroutineContext> blockingDispatcher;

  public SettingsDataStoreFactory(javax.inject.Provider<Context> contextProvider,
      javax.inject.Provider<CoroutineContext> blockingDispatcher) {
    this.contextProvider = contextProvider;
    this.blockingDispatcher = blockingDispatcher;
  }

  /**
   * Only stores the two providers; neither is called here.
   */
  public static SettingsDataStoreFactory create(javax.inject.Provider<Context> contextProvider,
      javax.inject.Provider<CoroutineContext> blockingDispatcher) {
    return new SettingsDataStoreFactory(contextProvider, blockingDispatcher);
  }

  public static DataStore<SessionsSettingsData> provideSettingsDataStore(Context contextProvider,
      CoroutineContext blockingDispatcher) {
    // Construction is done in SessionsModuleInstances, and the value passes through checkNotNullFromProvides before
    // it is returned.
    return dagger.internal.Preconditions.checkNotNullFromProvides(SessionsModule.SessionsModuleInstances.INSTANCE.provideSettingsDataStore(contextProvider, blockingDispatcher));
  }

  @Override
  public DataStore<SessionsSettingsData> get() {
    // The context is resolved before the dispatcher. A null store from the module surfaces as a
    // NullPointerException from checkNotNullFromProvides.
    return provideSettingsDataStore(contextProvider.get(), blockingDispatcher.get());
  }
}
