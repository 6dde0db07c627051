/*
 * Declares the data store calls. Each answers through a non-null listener rather than a return
 * value, and a single key or value may be null.
 */
package com.galvivo.module.interfaces

import com.galvivo.DataStore
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

/**
 * The data store module behind [DataStore]
 */
interface HiveDataStore : HiveModule {

    fun get(key: String?, listener: DataStore.DataStoreGetListener)

    fun getMyData(listener: DataStore.DataStoreMyDataListener)

    fun getUsersData(key: String?, listener: DataStore.DataStoreUsersDataListener)

    fun set(key: String?, value: String?, listener: DataStore.DataStoreSetListener)

    /**
     * Map keys cannot be null here, though the single-key calls accept a null key.
     */
    fun set(data: Map<String, String?>, listener: DataStore.DataStoreSetListener)

    override fun getHiveModuleName(): String = HiveModuleName.DataStore
}
