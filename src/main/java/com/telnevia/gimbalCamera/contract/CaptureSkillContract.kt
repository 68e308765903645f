/*
 * A skill-tutorial list screen: the view shows the loaded cells or a list state, and the presenter
 * loads them and looks up one cell by position, which may be null.
 */
package com.telnevia.gimbalCamera.contract

import com.telnevia.basic.mvp.IPresenter
import com.telnevia.data.remote.entity.SkillTutorial
import com.telnevia.gimbalCamera.ui.view.BaseNetListDataMvpView

interface CaptureSkillContract {
    interface View : BaseNetListDataMvpView<List<SkillTutorial.Cell>>

    interface Presenter : IPresenter<View> {
        fun getSkills()

        fun getSkill(position: Int): SkillTutorial.Cell?
    }
}
