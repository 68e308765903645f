/*
 * Login page for an e-mail address. The field starts with the presenter's saved record, and the
 * button passes the trimmed text to the presenter; an address it rejects leads to
 * showInvalidEmailPrompt. The phone link swaps in PhoneLoginFragment.
 */
package com.telnevia.gimbalCamera.ui.fragment

import android.os.Bundle
import android.view.View
import android.widget.EditText
import cn.wandersnail.commons.util.ToastUtils
import com.telnevia.gimbalCamera.contract.EmailLoginContract
import com.telnevia.gimbalCamera.model.EmailLoginModel
import com.telnevia.gimbalCamera.presenter.EmailLoginPresenter
import com.manfrotto.gimbal.R

/**
 * Log in with an e-mail address; the last one used is filled in.
 */
class EmailLoginFragment : LoginPageFragment<EmailLoginContract.View, EmailLoginContract.Presenter>(), EmailLoginContract.View {
    override fun createPresenter(): EmailLoginContract.Presenter = EmailLoginPresenter(this, EmailLoginModel())

    override fun getLayoutId(): Int = R.layout.fragment_email_login

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val etEmail = view.findViewById<EditText>(R.id.etEmail)
        // Fills in the address the presenter returns as the last one used.
        etEmail.setText(presenter.getLoginRecord())
        view.findViewById<View>(R.id.btnLogin).setOnClickListener {
            // Trimming drops spaces around the address before the presenter checks it.
            presenter.login(etEmail.text.toString().trim())
        }
        view.findViewById<View>(R.id.tvPhoneLogin).setOnClickListener {
            // The replace goes on the back stack, so Back returns to the e-mail page.
            requireFragmentManager().beginTransaction().replace(com.telnevia.data.R.id.container, PhoneLoginFragment())
                .addToBackStack(null).commit()
        }
    }

    override fun showInvalidEmailPrompt() {
        ToastUtils.showShort(R.string.app_invalid_email)
    }
}
