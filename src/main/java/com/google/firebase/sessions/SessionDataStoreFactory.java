/*
 * Supplies the DataStore of SessionData by resolving a context, a blocking coroutine context and a
 * serializer, then delegating construction to the shared SessionsModuleInstances object. The three
 * providers are stored at construction and read only inside get(). The static
 * provideSessionDataStore method can be used without a factory instance when the three values are
 * already at hand.
 */
package com.google.firebase.sessions;

import android.content.Context;

import androidx.datastore.core.DataStore;

import com.google.firebase.sessions.dagger.internal.DaggerGenerated;
import com.google.firebase.sessions.dagger.internal.QualifierMetadata;
import com.google.firebase.sessions.dagger.internal.ScopeMetadata;
import kotlin.coroutines.CoroutineContext;

/**
 * Blocking is the only qualifier recorded, unlike the Background qualifier on the other factories
 * that take a CoroutineContext.
 */
@DaggerGenerated
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("com.google.firebase.annotations.concurrent.Blocking")
public final class SessionDataStoreFactory implements dagger.internal.Factory<DataStore<SessionData>> {
  private final javax.inject.Provider<Context> contextProvider;

  private final javax.inject.Provider<CoroutineContext> blockingDispatcher;

  private final javax.inject.Provider<SessionDataSerializer> serializerProvider;

  public SessionDataStoreFactory(javax.inject.Provider<Context> contextProvider,
      javax.inject.Provider<CoroutineContext> blockingDispatcher,
      javax.inject.Provider<SessionDataSerializer> serializerProvider) {
    this.contextProvider = contextProvider;
    this.blockingDispatcher = blockingDispatcher;
    this.serializerProvider = serializerProvider;
  }

  public static SessionDataStoreFactory create(javax.inject.Provider<Context> contextProvider,
      javax.inject.Provider<CoroutineContext> blockingDispatcher,
      javax.inject.Provider<SessionDataSerializer> serializerProvider) {
    return new SessionDataStoreFactory(contextProvider, blockingDispatcher, serializerProvider);
  }

  /**
   * If the module method returns null, checkNotNullFromProvides throws a NullPointerException
   * instead of passing the null on.
   */
  public static DataStore<SessionData> provideSessionDataStore(Context contextProvider,
      CoroutineContext blockingDispatcher, SessionDataSerializer serializerProvider) {
    // Construction is done in SessionsModuleInstances, and the value passes through checkNotNullFromProvides before
    // it is returned.
    return dagger.internal.Preconditions.checkNotNullFromProvides(SessionsModule.SessionsModuleInstances.INSTANCE.provideSessionDataStore(contextProvider, blockingDispatcher, serializerProvider));
  }

  @Override
  public DataStore<SessionData> get() {
    // All three providers are read on each call, in argument order: context, dispatcher,
    // serializer. No DataStore is cached here.
    return provideSessionDataStore(contextProvider.get(), blockingDispatcher.get(), serializerProvider.get());
  }
}
