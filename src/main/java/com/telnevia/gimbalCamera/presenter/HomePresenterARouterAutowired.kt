/*
 * Carries out the field injection for HomePresenter: ARouter's inject(this) finds this ISyringe by
 * its name and calls inject. inject casts the target to HomePresenter and fills gimbleModule with
 * the IGimbalModule service that ARouter navigation returns, so any other target type fails the
 * cast.
 */
package com.telnevia.gimbalCamera.presenter

import com.alibaba.android.arouter.facade.service.SerializationService
import com.alibaba.android.arouter.facade.template.ISyringe
import com.alibaba.android.arouter.launcher.ARouter
import com.telnevia.router.gimbal.IGimbalModule

class `HomePresenter$$ARouter$$Autowired` : ISyringe {
    private var serializationService: SerializationService? = null

    override fun inject(target: Any?) {
        serializationService = ARouter.getInstance().navigation(SerializationService::class.java)
        (target as HomePresenter).gimbleModule = ARouter.getInstance().navigation(IGimbalModule::class.java)
    }
}
