/*
 * Sends the trimmed address from etEmail to RegisterPresenter, which calls back into the prompts,
 * the loading dialog and navigation. navigation starts HomeActivity, then asks AppHolder to finish
 * every activity except HomeActivity. Registration and earlier screens therefore leave the back
 * stack.
 */
package com.telnevia.gimbalCamera.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import cn.wandersnail.commons.base.AppHolder
import cn.wandersnail.commons.util.ToastUtils
import com.telnevia.basic.mvp.BaseMvpActivity
import com.telnevia.basic.ui.activity.BaseActivity
import com.telnevia.basic.ui.dialog.LoadDialog
import com.telnevia.gimbalCamera.R
import com.telnevia.gimbalCamera.contract.RegisterContract
import com.telnevia.gimbalCamera.model.RegisterModelImpl
import com.telnevia.gimbalCamera.presenter.RegisterPresenter

/**
 * Register an account under an e-mail address; it is logged in and home is shown.
 */
class RegisterActivity : BaseMvpActivity<RegisterContract.View, RegisterContract.Presenter>(), RegisterContract.View {
    /**
     * Null until the first showLoading, so a hideLoading before it does nothing.
     */
    private var loadDialog: LoadDialog? = null

    override fun createPresenter(): RegisterContract.Presenter = RegisterPresenter(this, RegisterModelImpl())

    override fun configureStatusBar(config: BaseActivity.ImmersiveConfig) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        findViewById<View>(R.id.btnRegister).setOnClickListener {
            // Read at click time and trimmed, so spaces around the address do not fail the check.
            presenter.register(findViewById<EditText>(R.id.etEmail).text.toString().trim())
        }
    }

    override fun showInvalidEmailPrompt() = ToastUtils.showShort(R.string.app_invalid_email)

    override fun showAccountExistsPrompt() = ToastUtils.showShort(R.string.app_account_exists)

    override fun onRegisterFailed() = ToastUtils.showShort(R.string.app_register_failed)

    override fun navigation() {
        startActivity(Intent(this, HomeActivity::class.java))
        AppHolder.getInstance().finishAllWithout(HomeActivity::class.java.name)
    }

    override fun showLoading() {
        loadDialog = LoadDialog(this).also { it.show() }
    }

    override fun hideLoading() {
        loadDialog?.dismiss()
    }
}
