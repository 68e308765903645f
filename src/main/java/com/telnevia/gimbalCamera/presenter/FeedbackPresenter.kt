/*
 * Supplies a fixed list of product choices for the feedback form and submits feedback for the
 * logged-in user through a FeedbackDataSource obtained from DataSourceFactory. submit puts a
 * bracketed summary of the OS release, phone model, selected product and app name in front of the
 * user's text. It then passes that text, the product, fid and tid to the data source, and the view
 * receives loading, success or failure calls. With no logged-in user, nothing is sent and the view
 * shows a not-logged-in prompt.
 */
package com.telnevia.gimbalCamera.presenter

import android.os.Build
import com.telnevia.basic.model.entity.TextValue
import com.telnevia.basic.mvp.BasePresenter
import com.telnevia.basic.mvp.IModel
import com.telnevia.data.DataSourceFactory
import com.telnevia.data.callback.OperateCallback
import com.telnevia.data.remote.source.FeedbackDataSource
import com.telnevia.basic.model.entity.User
import com.telnevia.gimbalCamera.MyApplication
import com.telnevia.gimbalCamera.contract.FeedbackContract
import com.telnevia.gimbalCamera.R

class FeedbackPresenter(view: FeedbackContract.View):BasePresenter<FeedbackContract.View, IModel>(view, null),
    FeedbackContract.Presenter {
    private val feedbackDataSource:FeedbackDataSource = DataSourceFactory().getDataSource(FeedbackDataSource::class.java)
    /**
     * Filled once in init; getAllProducts returns this same list instance in insertion order.
     */
    private val productList = ArrayList<TextValue>()
    init {
        productList.add(TextValue("VLOGpocket"))
        productList.add(TextValue("AK4500"))
        productList.add(TextValue("AK4000"))
        productList.add(TextValue("AK2000"))
        productList.add(TextValue("REMOTE"))
        productList.add(TextValue("SPG2"))
        productList.add(TextValue("WG2X"))
        productList.add(TextValue("G6 Plus"))
        productList.add(TextValue("G6"))
        productList.add(TextValue("Vimble2"))
        productList.add(TextValue("ELLA"))
        productList.add(TextValue("a2000"))
        productList.add(TextValue("a1000"))
        productList.add(TextValue("G5GS"))
        productList.add(TextValue("SPG C"))
        productList.add(TextValue("G360"))
        productList.add(TextValue("G5"))
        productList.add(TextValue("MG Lite"))
        productList.add(TextValue("MG V2"))
        productList.add(TextValue("Vimble C"))
        productList.add(TextValue("SPG Plus"))
        productList.add(TextValue("SPG Live"))
        productList.add(TextValue("SPG"))
        productList.add(TextValue("WG2"))
    }

    override fun getAllProducts(): List<TextValue> {
        return productList
    }

    override fun submit(content: String, product: String, fid: Int, tid: Int) {
        //device info
        val device = "[OS: Android${Build.VERSION.RELEASE}, Phone: ${Build.MODEL}, Gimbal: $product, " +
                "App: ${MyApplication.instance.getString(R.string.app_name)} V1.1.0] " + content
        // The text sent is the device summary in brackets, then a space, then the user's content,
        // so a user who types "drifts" submits "[OS: ..., Gimbal: <product>, App: ...] drifts".
        // The logged-in user's uniqueId identifies the sender.
        User.loginedInUser?.let {
            view?.showLoading()
            feedbackDataSource.submitFeedback(it.uniqueId, device, product, fid, tid, object :OperateCallback{
                // Loading is hidden before the result is reported on both paths, so the indicator
                // is gone before the view reacts.
                override fun onError(e: Throwable?) {
                    view?.hideLoading()
                    view?.onSubmitFail()
                }
                override fun onSuccess() {
                    view?.hideLoading()
                    view?.onSubmitSuccess()
                }
            })
        }?: run {
            // Runs only when no user is logged in; loading was never shown on this path.
            view?.showNotLoggedInPrompt()
        }

    }
}
