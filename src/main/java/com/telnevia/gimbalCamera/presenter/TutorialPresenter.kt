/*
 * Loads a list of skill tutorials from a URL through CloudRequester, keeps the list in reversed
 * order and reports the loading, data, empty and failure states to the view. getTutorial then
 * serves items by index from that stored list, returning null before a successful load or when the
 * index is past the end.
 */
package com.telnevia.gimbalCamera.presenter

import cn.wandersnail.commons.util.NetworkUtils
import cn.wandersnail.http.callback.RequestCallback
import cn.wandersnail.http.converter.JsonResponseConverter

import com.telnevia.basic.mvp.BasePresenter
import com.telnevia.basic.mvp.IModel
import com.telnevia.data.remote.CloudRequester
import com.telnevia.data.remote.entity.SkillTutorial
import com.telnevia.gimbalCamera.MyApplication
import com.telnevia.gimbalCamera.contract.TutorialContract

import okhttp3.Response

class TutorialPresenter(view: TutorialContract.View) : BasePresenter<TutorialContract.View, IModel>(view, null), TutorialContract.Presenter {
    private val cloudRequester = CloudRequester()
    /**
     * Held in reversed server order; it stays null until a non-empty result arrives.
     */
    private var cells: List<SkillTutorial.Cell>? = null
    override fun getTutorial(position: Int): SkillTutorial.Cell? {
        // Indexes refer to the reversed list: for a response [a, b, c], getTutorial(0) returns c
        // and getTutorial(3) returns null.
        return if (cells != null && position < cells!!.size) {
            return cells!![position]
        } else {
            null
        }
    }

    override fun getTutorials(url: String) {
        val application = MyApplication.instance
        // Without a network no request is sent, and the view gets showLoadFailed instead of
        // showLoading.
        if (NetworkUtils.isNetworkAvailable(application)) {
            view?.showLoading()
            cloudRequester.get(url, JsonResponseConverter(
                SkillTutorial::class.java),
                object : RequestCallback<SkillTutorial> {
                    override fun onSuccess(response: Response, result: SkillTutorial?) {
                        val tutorials = result?.result
                        // A null body, a null result or an empty list counts as no data, and cells
                        // keeps its previous value.
                        if (tutorials == null || tutorials.isEmpty()) {
                            view?.showNoDataAvailable()
                        } else {
                            cells = tutorials.reversed()
                            view?.showDataLoaded(cells!!)
                        }
                    }

                    override fun onConvertError(t: Throwable) {
                        super.onConvertError(t)
                    }

                    // Request errors are shown the same way as an empty result.
                    override fun onError(t: Throwable) {
                        view?.showNoDataAvailable()
                    }

                })
        } else {
            view?.showLoadFailed()
        }
    }
}
