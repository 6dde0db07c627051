package com.galvivo

import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.iapv4.IapV4Impl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.HiveModuleName
import com.galvivo.promotion.PromotionImpl
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith

/** The app starts, the initializers register the modules, the host forwards its lifecycle. */
@RunWith(StartupRobolectricTestRunner::class)
class StartTest {

    @Test
    fun initializersRegisterTheModulesAndTheHostForwardsItsLifecycle() {
        assertSame(AuthV4Impl, HiveModuleManager.getHiveModule(HiveModuleName.AuthV4))
        assertSame(IapV4Impl, HiveModuleManager.getHiveModule(HiveModuleName.IapV4))
        assertSame(PromotionImpl, HiveModuleManager.getHiveModule(HiveModuleName.Promotion))
        assertSame(AnalyticsImpl, HiveModuleManager.getHiveModule(HiveModuleName.Analytics))

        val host = TestHost.launchHost()
        assertSame(host, HiveActivity.recentActivity)
    }
}
