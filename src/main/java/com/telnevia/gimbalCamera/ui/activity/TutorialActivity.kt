/*
 * Routed screen for the "/app/activity/tutorial" path that shows a TutorialFragment for one model.
 * The "model" string extra is required. It is copied into the fragment's arguments before the
 * fragment is committed into the title-bar container layout.
 */
package com.telnevia.gimbalCamera.ui.activity

import android.os.Bundle
import com.alibaba.android.arouter.facade.annotation.Route
import com.telnevia.basic.ui.activity.BaseActivity
import com.telnevia.basic.widget.SimpleTitleBar
import com.telnevia.gimbalCamera.ViewIds
import com.telnevia.gimbalCamera.ui.fragment.TutorialFragment
import com.manfrotto.gimbal.R

@Route(path = "/app/activity/tutorial")
class TutorialActivity : BaseActivity() {
    override fun configureStatusBar(parameter: BaseActivity.ImmersiveConfig) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_container_with_simple_titlebar)
        val modelStr = intent.getStringExtra("model")
        // Without the extra the screen closes at once and no fragment is created.
        if (modelStr == null) {
            finish()
        } else {
            findViewById<SimpleTitleBar>(ViewIds.id.titleBar).setTitle(R.string.tutorial)
            val bundle = Bundle()
            bundle.putString("model", modelStr)
            val fragmentManager = supportFragmentManager
            // Created through the manager's fragmentFactory, so any custom factory set on this
            // manager is used. The arguments are attached before the commit so the fragment can
            // read "model".
            val fragment = fragmentManager.fragmentFactory.instantiate(TutorialFragment::class.java.classLoader!!, TutorialFragment::class.java.name)
            fragment.arguments = bundle
            // The container id comes from com.telnevia.data.R. A view with that id must exist in
            // layout_container_with_simple_titlebar, or the replace fails when it runs.
            fragmentManager.beginTransaction().replace(com.telnevia.data.R.id.container, fragment).commit()
        }
    }
}
