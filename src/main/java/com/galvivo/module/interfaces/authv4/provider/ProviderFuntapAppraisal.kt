package com.galvivo.module.interfaces.authv4.provider

import android.app.Activity
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

interface ProviderFuntapAppraisal : HiveModule {
    override fun getHiveModuleName(): String
        = HiveModuleName.AuthV4_Provider_Funtap_Appraisal

    // Funtap Appraisal 로그인
    fun login(activity: Activity, callback: (LoginResult, appraisalIdA: String, appraisalIdB: String) -> Unit)
    // Funtap Appraisal 로그인 상태
    val isLogin: Boolean
    // Funtap Appraisal 로그아웃

    fun logout()
    // Funtap Appraisal 캐릭터 정보 저장
    fun saveCharacter(activity: Activity, roleId: String, areaId: String)
    // Funtap Appraisal 자동 캐릭터 정보 저장
    fun saveCharacterIfAutoSaveEnabled(activity: Activity, roleId: String, areaId: String)

    /**
     * Read-only here, so implementations alone decide whether saveCharacterIfAutoSaveEnabled
     * stores anything.
     */
    val autoSaveCharacter : Boolean
    val appKey: String

    /**
     * Only two outcomes exist, so a failed login has no value of its own and must be reported as
     * one of these.
     */
    enum class LoginResult {
        Success, Cancel
    }
}
