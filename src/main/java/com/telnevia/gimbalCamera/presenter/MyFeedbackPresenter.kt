/*
 * Loads the logged-in user's feedback and groups each top-level entry with its replies for the
 * view. getFeedbacks needs a logged-in user (otherwise the view exits) and a network (otherwise
 * the load fails). It then queries the feedback data source by the user's uniqueId. The callback
 * builds the groups, orders them by highest fid first and passes them to showDataLoaded.
 */
package com.telnevia.gimbalCamera.presenter

import android.util.SparseArray

import cn.wandersnail.commons.util.NetworkUtils

import com.telnevia.basic.model.entity.User
import com.telnevia.basic.mvp.BasePresenter
import com.telnevia.basic.mvp.IModel
import com.telnevia.data.DataSourceFactory
import com.telnevia.data.callback.LoadCallback
import com.telnevia.data.remote.entity.Feedback
import com.telnevia.data.remote.source.FeedbackDataSource
import com.telnevia.gimbalCamera.MyApplication
import com.telnevia.gimbalCamera.contract.MyFeedbackContract

/**
 * 功能Presenter
 */
class MyFeedbackPresenter(view: MyFeedbackContract.View) : BasePresenter<MyFeedbackContract.View, IModel>(view, null), MyFeedbackContract.Presenter {
    private val feedbackdataSource = DataSourceFactory().getDataSource(FeedbackDataSource::class.java)

    override fun getFeedbacks(){
        val user = User.getLoginedInUser()
        if (user == null){
            view?.exit()
        }else{
            //加载数据
            if (NetworkUtils.isNetworkAvailable(MyApplication.instance)){
                // The loading indicator appears only after both checks pass, and the callback then
                // ends in either showDataLoaded or showNoDataAvailable.
                view?.showLoading()
                feedbackdataSource.getFeedback(user.uniqueId, object : LoadCallback<List<Feedback.Cell>>{
                    override fun onLoaded(data: List<Feedback.Cell>) {
                        val list = mutableListOf<MutableList<Feedback.Cell>>()
                        //先分组
                        val sparray = SparseArray<MutableList<Feedback.Cell>>()
                        //根据parentFid分组
                        for (cell in data) {
                            //无父级FID取值为-1
                            if (cell.parentFid == -1){
                                val list1 = mutableListOf<Feedback.Cell>()
                                list1.add(cell)
                                // A top-level cell (parentFid -1) starts its own group keyed by
                                // its fid; a later top-level cell with the same fid replaces that
                                // group.
                                sparray.put(cell.fid, list1)
                            }else{
                                //存在父级，说明是子项
                                var list1 = sparray.get(cell.parentFid)
                                // A reply joins its parent's group only if the parent appeared
                                // earlier in data; otherwise get returns null and the reply is
                                // dropped.
                                list1?.add(cell)
                            }
                        }

                        val list2 = mutableListOf<MutableList<Feedback.Cell>>()
                        // SparseArray keeps its keys sorted ascending, so the groups come out by
                        // fid ascending and reverse puts the highest fid first: fids 3, 7, 5
                        // become 7, 5, 3.
                        for (i in 0 until sparray.size()){
                            list2.add(sparray.valueAt(i))
                        }
                        list2.reverse()

                        //加入集合
                        list.clear()
                        list.addAll(list2)

                        view?.showDataLoaded(list)
                    }

                    override fun onDataNotAvailable() {
                        view?.showNoDataAvailable()
                    }
                })
            }else{
                view?.showLoadFailed()
            }
        }
    }
}
