package com.galvivo.module.interfaces

import android.content.Context
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

interface GoogleBase: HiveModule {
    fun installProvider(context: Context)

    /**
     * 광고 ID 인증을 호출하는 부분입니다. 결과는 callback으로 넘어옵니다.
     */
    fun getAdvertisingClientInfo(context: Context, callback: (String?, Boolean) -> Unit)

    /**
     * PlayService 사용을 위해 체크, `show`를 true로 할경우 에러 발생하면 에러창 표시
     */
    fun isGooglePlayServicesAvailable(context: Context, show: Boolean = false, minApkVersion: Int = 0 ) : Boolean

    /**
     * The module name is fixed here, so every implementation registers under service_Google_Base
     * unless it overrides this.
     */
    override fun getHiveModuleName(): String
        = HiveModuleName.Service_Google_Base
}
