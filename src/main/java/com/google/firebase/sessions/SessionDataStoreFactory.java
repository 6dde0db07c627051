package com.google.firebase.sessions;

import android.content.Context;

import androidx.datastore.core.DataStore;

import com.google.firebase.sessions.dagger.internal.DaggerGenerated;
import com.google.firebase.sessions.dagger.internal.QualifierMetadata;
import com.google.firebase.sessions.dagger.internal.ScopeMetadata;
import kotlin.coroutines.CoroutineContext;

/**
 * Supplies the DataStore of SessionData. Like the settings store it takes the Blocking dispatcher,
 * and it also takes a SessionDataSerializer.
 */
@DaggerGenerated
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("com.google.firebase.annotations.concurrent.Blocking")
public final class SessionDataStoreFactory implements q6.b_2<DataStore<SessionData>> {
  private final o9.a_2<Context> contextProvider;

  private final o9.a_2<CoroutineContext> blockingDispatcher;

  private final o9.a_2<SessionDataSerializer> serializerProvider;

  public SessionDataStoreFactory(o9.a_2<Context> contextProvider,
      o9.a_2<CoroutineContext> blockingDispatcher,
      o9.a_2<SessionDataSerializer> serializerProvider) {
    this.contextProvider = contextProvider;
    this.blockingDispatcher = blockingDispatcher;
    this.serializerProvider = serializerProvider;
  }

  public static SessionDataStoreFactory create(o9.a_2<Context> contextProvider,
      o9.a_2<CoroutineContext> blockingDispatcher,
      o9.a_2<SessionDataSerializer> serializerProvider) {
    return new SessionDataStoreFactory(contextProvider, blockingDispatcher, serializerProvider);
  }

  public static DataStore<SessionData> provideSessionDataStore(Context contextProvider,
      CoroutineContext blockingDispatcher, SessionDataSerializer serializerProvider) {
    // Construction is done in SessionsModuleInstances, and the value passes through q6.d.d before
    // it is returned.
    return q6.d.d(SessionsModule.SessionsModuleInstances.INSTANCE.provideSessionDataStore(contextProvider, blockingDispatcher, serializerProvider));
  }

  @Override
  public DataStore<SessionData> get() {
    // All three sources are resolved on every call, in the order the module method takes them.
    return provideSessionDataStore(contextProvider.get(), blockingDispatcher.get(), serializerProvider.get());
  }
}
