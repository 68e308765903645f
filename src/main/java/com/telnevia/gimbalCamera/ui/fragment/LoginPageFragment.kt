package com.telnevia.gimbalCamera.ui.fragment

import android.content.Intent
import com.telnevia.basic.mvp.BaseMvpFragment
import com.telnevia.basic.mvp.IPresenter
import com.telnevia.basic.mvp.IView
import com.telnevia.basic.ui.dialog.LoadDialog
import com.telnevia.gimbalCamera.ui.activity.HomeActivity

/**
 * A page of the login screen: a loading dialog while the cloud answers, and home once logged in.
 */
abstract class LoginPageFragment<V : IView, P : IPresenter<V>> : BaseMvpFragment<V, P>(), IView {
    private var loadDialog: LoadDialog? = null

    fun navigation() {
        startActivity(Intent(requireContext(), HomeActivity::class.java))
        requireActivity().finish()
    }

    override fun showLoading() {
        loadDialog = LoadDialog(requireActivity()).also { it.show() }
    }

    override fun hideLoading() {
        loadDialog?.dismiss()
    }
}
