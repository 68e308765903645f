/*
 * MVP contract for a tutorial list. getTutorials loads cells from the given URL into the view, and
 * getTutorial returns the cell at a position as a nullable value.
 */
package com.telnevia.gimbalCamera.contract

import com.telnevia.basic.mvp.IPresenter
import com.telnevia.data.remote.entity.SkillTutorial
import com.telnevia.gimbalCamera.ui.view.BaseNetListDataMvpView

interface TutorialContract {
    interface View : BaseNetListDataMvpView<List<SkillTutorial.Cell>>

    interface Presenter : IPresenter<View> {
        fun getTutorials(url: String)

        fun getTutorial(position: Int): SkillTutorial.Cell?
    }
}
