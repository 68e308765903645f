/*
 * Fetches the capture skill tutorial list from the cloud endpoint, shows it in reverse server
 * order, and keeps that reversed list so that getSkill(position) returns the item behind a view
 * row. getSkills checks connectivity first. It then posts the action, a fixed "t" value and the
 * language flag through CloudRequester and converts the JSON reply into SkillTutorial. The
 * callback chooses the loaded, empty or failed view state, and the stored list changes only when
 * the reply has at least one item.
 */
package com.telnevia.gimbalCamera.presenter

import cn.wandersnail.commons.util.NetworkUtils
import cn.wandersnail.http.callback.RequestCallback
import cn.wandersnail.http.converter.JsonResponseConverter
import com.telnevia.basic.debug.AppUtils
import com.telnevia.basic.mvp.BasePresenter
import com.telnevia.basic.mvp.IModel
import com.telnevia.data.remote.CloudRequester
import com.telnevia.data.remote.entity.SkillTutorial
import com.telnevia.gimbalCamera.MyApplication
import com.telnevia.gimbalCamera.contract.CaptureSkillContract
import okhttp3.Response

class CaptureSkillPresenter(view:CaptureSkillContract.View):BasePresenter<CaptureSkillContract.View, IModel>(view, null),
    CaptureSkillContract.Presenter {
    //skill list, in reverse order of the server's result
    private var skills:List<SkillTutorial.Cell>?=null
    private val cloudRequester = CloudRequester()
    private fun requestSkills(callback: RequestCallback<SkillTutorial>){
        val formData = HashMap<String,Int>()
        formData["action"] = 7001
        formData["t"] = 4
        //if the system language is not equal to Chinese, will set "l" as 1, otherwise 0.
        formData["l"] = if (AppUtils.instance.isSimplifiedChineseLocale()) 0 else 1
        cloudRequester.post(formData, JsonResponseConverter(SkillTutorial::class.java), callback)
    }
    override fun getSkill(position: Int): SkillTutorial.Cell? {
        val items = skills
        // Null means the list is not loaded yet or the position is past the end; a 2-item list
        // answers positions 0 and 1 and returns null for 2.
        return if (items != null && position < items.size){
            items[position]
        }else null
    }

    override fun getSkills() {
        if (NetworkUtils.isNetworkAvailable(MyApplication.instance)){
            view?.showLoading()
            requestSkills(object :RequestCallback<SkillTutorial>{
                override fun onSuccess(response: Response, data: SkillTutorial?) {
                    val result = data?.result
                    // A null reply and an empty result both lead to the no-data view, and skills
                    // keeps its previous value.
                    if (result != null && result.isNotEmpty()){
                        //reverse the list
                        skills = result.reversed()
                        // Reversed order: server items [x, y] are shown as [y, x], so getSkill(0)
                        // returns y.
                        view?.showDataLoaded(skills!!)
                    }else{
                        view?.showNoDataAvailable()
                    }
                }

                override fun onError(t: Throwable) {
                    // Request errors are shown as "no data", the same as an empty reply.
                    view?.showNoDataAvailable()
                }
            })
        }else{
            // Offline: nothing is requested and loading is never shown.
            view?.showLoadFailed()
        }
    }
}
