/*
 * Loads the activity list from the cloud endpoint and hands it to the view, keeping a reversed
 * copy so that getActivity(position) can map a tapped row back to its item. getActivities checks
 * connectivity first. It then posts a form with the action code and a language flag through
 * CloudRequester, converts the JSON reply into ActivityItem, and picks between the loaded, empty
 * and failed view states. The stored list is replaced only on a non-empty reply, so after an empty
 * reply or an error getActivity keeps returning items from the last good load.
 */
package com.telnevia.gimbalCamera.presenter

import cn.wandersnail.commons.util.NetworkUtils
import cn.wandersnail.http.callback.RequestCallback
import cn.wandersnail.http.converter.JsonResponseConverter
import com.telnevia.basic.debug.AppUtils
import com.telnevia.basic.mvp.BasePresenter
import com.telnevia.basic.mvp.IModel
import com.telnevia.data.remote.CloudRequester
import com.telnevia.data.remote.entity.ActivityItem
import com.telnevia.gimbalCamera.MyApplication
import com.telnevia.gimbalCamera.contract.ActivityCenterContract
import okhttp3.Response

class ActivityCenterPresenter(view:ActivityCenterContract.View):BasePresenter<ActivityCenterContract.View, IModel>(view, null),
    ActivityCenterContract.Presenter {
    //activity list, in reverse order of the server's result
    private var activities:List<ActivityItem.Cell>?=null
    private val cloudRequester = CloudRequester()
    private fun requestActivities(callback:RequestCallback<ActivityItem>){
        val formData = HashMap<String,Int>()
        formData["action"] = 6001
        //if the system language is not equal to Chinese, will set "l" as 1, otherwise 0.
        formData["l"] = if (AppUtils.instance.isSimplifiedChineseLocale()) 0 else 1
        cloudRequester.post(formData,
            JsonResponseConverter(ActivityItem::class.java),
            callback
        )
    }
    override fun getActivities(){
        if (NetworkUtils.isNetworkAvailable(MyApplication.instance)){
            view?.showLoading()
            requestActivities(object :RequestCallback<ActivityItem>{
                override fun onSuccess(response: Response, data: ActivityItem?) {
                    val result = data?.result
                    // A null body and an empty result both count as no data: a reply whose result
                    // is [] goes to showNoDataAvailable and leaves activities untouched.
                    if (result != null && result.isNotEmpty()){
                        //reverse the list
                        activities = result.reversed()
                        // Because of the reversal, index 0 in the view is the server's last item:
                        // a server list [a, b, c] reaches the view as [c, b, a], and
                        // getActivity(0) returns c.
                        view?.showDataLoaded(activities!!)
                    }else{
                        view?.showNoDataAvailable()
                    }
                }

                override fun onError(t: Throwable) {
                    // A failed request shows the same empty state as an empty reply, not the
                    // offline state used below.
                    view?.showNoDataAvailable()
                }
            })
        }else{
            // With no network, no request is sent and no loading indicator is shown.
            view?.showLoadFailed()
        }
    }

    override fun getActivity(position: Int): ActivityItem.Cell? {
        val items = activities
        // Returns null while nothing has loaded yet or when position is at or past the end, for
        // example position 3 of a 3-item list.
        return if (items != null && position < items.size){
            items[position]
        }else null
    }
}
