/*
 * Fills AddWorkMarkActivity's gimbalModule by looking up an IGimbalModule service through ARouter
 * when the activity calls inject on itself.
 */
package com.telnevia.gimbalCamera.ui.internalfunc

import com.alibaba.android.arouter.facade.service.SerializationService
import com.alibaba.android.arouter.facade.template.ISyringe
import com.alibaba.android.arouter.launcher.ARouter
import com.telnevia.router.gimbal.IGimbalModule

class `AddWorkMarkActivity$$ARouter$$Autowired` : ISyringe {
    private var serializationService: SerializationService? = null

    override fun inject(target: Any?) {
        serializationService = ARouter.getInstance().navigation(SerializationService::class.java)
        // The cast throws if inject is given any other object.
        val substitute = target as AddWorkMarkActivity

        substitute.gimbalModule = ARouter.getInstance().navigation(IGimbalModule::class.java)

    }
}
