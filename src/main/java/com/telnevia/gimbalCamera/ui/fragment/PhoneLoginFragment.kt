/*
 * Login page for a phone number and a code. Get code passes the trimmed number to presenter.login,
 * and the login button submits the trimmed code. The presenter reports back through the toast
 * callbacks and the countdown pair. The countdown pair disables the code button with a seconds
 * label on each tick and enables it again when a new request is allowed.
 */
package com.telnevia.gimbalCamera.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import cn.wandersnail.commons.util.ToastUtils
import com.telnevia.gimbalCamera.R
import com.telnevia.gimbalCamera.contract.PhoneLoginContract
import com.telnevia.gimbalCamera.model.PhoneLoginModel
import com.telnevia.gimbalCamera.presenter.PhoneLoginPresenter
import com.telnevia.gimbalCamera.ui.activity.RegisterActivity

/**
 * Log in with a phone number and the code sent to it; the last number used is filled in.
 */
class PhoneLoginFragment : LoginPageFragment<PhoneLoginContract.View, PhoneLoginContract.Presenter>(), PhoneLoginContract.View {
    override fun createPresenter(): PhoneLoginContract.Presenter = PhoneLoginPresenter(this, PhoneLoginModel())

    override fun getLayoutId(): Int = R.layout.fragment_phone_login

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val etPhone = view.findViewById<EditText>(R.id.etPhone)
        // Fills in the number the presenter returns as the last one used.
        etPhone.setText(presenter.getLoginRecord())
        view.findViewById<View>(R.id.btnGetCode).setOnClickListener {
            // The Get code button passes the trimmed number to presenter.login.
            presenter.login(etPhone.text.toString().trim())
        }
        view.findViewById<View>(R.id.btnLogin).setOnClickListener {
            // The code field is read when the button is clicked, not when the view is created.
            presenter.submitVerificationCode(view.findViewById<EditText>(R.id.etCode).text.toString().trim())
        }
        view.findViewById<View>(R.id.tvRegister).setOnClickListener { showRegisterPage() }
    }

    override fun onVerificationCodeRequestLimitTick(secondsUntilFinished: Int) {
        // Returns when the view is gone. The nullable cast lets a missing button reach the elvis
        // return without a cast exception.
        val button = findCachedView(R.id.btnGetCode) as TextView? ?: return
        button.isEnabled = false
        // The remaining seconds fill the pattern; for example, 30 gives the string with 30 in it.
        button.text = getString(R.string.app_code_again_in_pattern, secondsUntilFinished)
    }

    override fun onVerificationCodeRequestAvailable() {
        val button = findCachedView(R.id.btnGetCode) as TextView? ?: return
        button.isEnabled = true
        // Restores the normal label once requests are allowed again.
        button.setText(R.string.app_get_code)
    }

    /**
     * Each failure below shows only a short toast and does not change the fields.
     */
    override fun onLoginFailed() = ToastUtils.showShort(R.string.app_login_failed)

    override fun onVerificationCodeError() = ToastUtils.showShort(R.string.app_code_wrong)

    override fun onServerAccessFailed() = ToastUtils.showShort(R.string.app_server_unreachable)

    override fun onVerificationCodeInvalid() = ToastUtils.showShort(R.string.app_code_missing)

    override fun onVerificationCodeRequestFailed() = ToastUtils.showShort(R.string.app_code_not_sent)

    override fun onRegisterFailed() = ToastUtils.showShort(R.string.app_register_failed)

    override fun showInvalidPhoneNumPrompt() = ToastUtils.showShort(R.string.app_invalid_phone)

    /**
     * The register page opens on top of this page, which stays underneath.
     */
    override fun showRegisterPage() {
        startActivity(Intent(requireContext(), RegisterActivity::class.java))
    }
}
