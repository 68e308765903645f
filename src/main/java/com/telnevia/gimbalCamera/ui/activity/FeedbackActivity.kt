/*
 * Keeps the picked product in a field and reads the thread ids from the intent only at submit
 * time, so a new thread sends -1 for both. Products appear in a focusable PopupWindow as wide as
 * the product field and anchored below it; a pick sets both the field and the shown text. submit
 * checks the product before the content, then hands both to the presenter. The presenter answers
 * through the loading, success, failure and not-logged-in callbacks.
 */
package com.telnevia.gimbalCamera.ui.activity

import android.graphics.Color
import android.os.Bundle
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.TextView
import cn.wandersnail.commons.util.ToastUtils
import cn.wandersnail.commons.util.UiUtils
import com.telnevia.basic.mvp.BaseMvpActivity
import com.telnevia.basic.ui.activity.BaseActivity
import com.telnevia.basic.ui.dialog.LoadDialog
import com.telnevia.gimbalCamera.contract.FeedbackContract
import com.telnevia.gimbalCamera.presenter.FeedbackPresenter
import com.telnevia.gimbalCamera.ui.adapter.SimplePopupListAdapter
import com.telnevia.gimbalCamera.R

/**
 * Writes a feedback for a product picked from the presenter's list. Started with the extras "fid"
 * and "tid" it continues that thread; without them it starts a new one. A submit that succeeds
 * ends the screen with RESULT_OK.
 */
class FeedbackActivity : BaseMvpActivity<FeedbackContract.View, FeedbackContract.Presenter>(),
    FeedbackContract.View {
    private lateinit var loadDialog: LoadDialog
    private lateinit var tvProduct: TextView
    private lateinit var etContent: EditText
    /**
     * Null until a product is picked from the popup; submit refuses to send without one.
     */
    private var product: String? = null

    override fun configureStatusBar(parameter: BaseActivity.ImmersiveConfig) {
    }

    override fun createPresenter(): FeedbackContract.Presenter = FeedbackPresenter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        loadDialog = LoadDialog(this)
        tvProduct = findViewById(R.id.tvProduct)
        etContent = findViewById(R.id.etContent)
        tvProduct.setOnClickListener { showProducts() }
        findViewById<TextView>(R.id.btnSubmit).setOnClickListener { submit() }
    }

    private fun showProducts() {
        val products = presenter.getAllProducts()
        val listView = ListView(this)
        listView.setBackgroundColor(Color.WHITE)
        listView.adapter = SimplePopupListAdapter(this, true, UiUtils.dp2px(40f), products)
        // Passing true makes the popup focusable, so it takes key events such as back.
        val popup = PopupWindow(listView, tvProduct.width, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        listView.setOnItemClickListener { _, _, position, _ ->
            product = products[position].value
            tvProduct.text = product
            popup.dismiss()
        }
        popup.showAsDropDown(tvProduct)
    }

    private fun submit() {
        // Trimmed, so whitespace alone counts as empty.
        val content = etContent.text.toString().trim()
        val product = product
        // Missing extras read as -1. Once both checks pass, the request starts with whatever the
        // intent holds.
        when {
            product == null -> ToastUtils.showShort(R.string.app_select_product)
            content.isEmpty() -> ToastUtils.showShort(R.string.app_feedback_empty)
            else -> presenter.submit(content, product, intent.getIntExtra("fid", -1), intent.getIntExtra("tid", -1))
        }
    }

    override fun showLoading() {
        loadDialog.show()
    }

    override fun hideLoading() {
        loadDialog.dismiss()
    }

    override fun onSubmitSuccess() {
        ToastUtils.showShort(R.string.app_submit_success)
        // The caller gets RESULT_OK; MyFeedbackActivity reloads its list on it.
        setResult(RESULT_OK)
        finish()
    }

    override fun onSubmitFail() {
        ToastUtils.showShort(R.string.app_submit_failed)
    }

    override fun showNotLoggedInPrompt() {
        ToastUtils.showShort(R.string.app_not_logged_in)
    }
}
