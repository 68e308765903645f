/*
 * MVP contract for a list of activity cells. getActivities fetches the cells for the view, and
 * getActivity returns one cell by position as a nullable value.
 */
package com.telnevia.gimbalCamera.contract

import com.telnevia.basic.mvp.IPresenter
import com.telnevia.data.remote.entity.ActivityItem
import com.telnevia.gimbalCamera.ui.view.BaseNetListDataMvpView

interface ActivityCenterContract {
    interface View : BaseNetListDataMvpView<List<ActivityItem.Cell>>

    interface Presenter : IPresenter<View> {
        fun getActivities()
        fun getActivity(position: Int): ActivityItem.Cell?
    }
}
