package com.galvivo

import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HiveDataStore

object DataStore {
    fun interface DataStoreGetListener {
        /**
         * dataGet 결과를 리턴
         *
         * @param result dataGet 결과에 대한 코드
         * @param data 저장된 값
         */
        fun onDataStoreGet(result: ResultAPI, data: String?)
    }

    fun interface DataStoreMyDataListener {
        /**
         * dataMyGet 결과를 리턴
         * @param result 결과에 대한 코드
         * @param myData 나의 모든 저장데이터
         */
        fun onDataStoreMyData(result: ResultAPI, myData: Map<String, String>)
    }

    fun interface DataStoreUsersDataListener {
        /**
         * dataGetUsersData 결과를 리턴
         * @param result 결과에 대한 코드
         * @param key userData의 키
         * @param usersData 해당 키에 대한 userData 목록
         */
        fun onDataStoreUsersData(result: ResultAPI, key: String?, usersData: Map<Long, String>)
    }

    fun interface DataStoreSetListener {
        /**
         * 저장 결과를 리턴
         *
         * @param result 저장 결과의 성공 Or 실패 여부
         */
        fun onDataStoreSet(result: ResultAPI)
    }

    /**
     * Resolved once, on first use. If no module is a HiveDataStore this stays null for the
     * object's lifetime, since lazy caches null too.
     */
    private val dataStore by lazy {
        HiveModuleManager.getHiveModule(HiveDataStore::class.java.name) as? HiveDataStore
    }

    /**
     * This is a getter, so every failure path gets a new ResultAPI instead of sharing one.
     */
    private val getLibraryMissingError: ResultAPI
        get() = ResultAPI(
            -13,
            ResultAPI.Code.CommonLibraryMissing,
            "DataStore library missing."
        )

    @JvmStatic
    fun get(key: String?, listener: DataStoreGetListener) {
        // When the module is absent, the listener is still called at once, on the caller's thread,
        // with the missing-library error and a null data value.
        if (dataStore != null) {
            dataStore?.get(key, listener)
        } else {
            listener.onDataStoreGet(getLibraryMissingError, null)
        }
    }

    @JvmStatic
    fun getMyData(listener: DataStoreMyDataListener) {
        if (dataStore != null) {
            dataStore?.getMyData(listener)
        } else {
            // Failure hands back an empty map, never null, so callers can iterate it without a
            // check.
            listener.onDataStoreMyData(getLibraryMissingError, mapOf())
        }
    }

    @JvmStatic
    fun getUsersData(key: String?, listener: DataStoreUsersDataListener) {
        if (dataStore != null) {
            dataStore?.getUsersData(key, listener)
        } else {
            // The requested key is passed back even on failure.
            listener.onDataStoreUsersData(getLibraryMissingError, key, mapOf())
        }
    }

    @JvmStatic
    fun set(key: String?, value: String?, listener: DataStoreSetListener) {
        if (dataStore != null) {
            dataStore?.set(key, value, listener)
        } else {
            listener.onDataStoreSet(getLibraryMissingError)
        }
    }

    /**
     * Batch form with the same missing-library fallback as the single-key set.
     */
    @JvmStatic
    fun set(data: Map<String, String?>, listener: DataStoreSetListener) {
        if (dataStore != null) {
            dataStore?.set(data, listener)
        } else {
            listener.onDataStoreSet(getLibraryMissingError)
        }
    }
}
