/*
 * Declares a timelapse path screen where the presenter starts runs, edits and deletes points, sets
 * a duration and reads the current angle, and the view receives each result.
 */
package com.telnevia.gimbal.contract

import com.telnevia.basic.mvp.IPresenter
import com.telnevia.basic.mvp.IView

interface TimelapsePathContact {

    interface Presenter : IPresenter<View>{

        fun start()

        fun clearPoints()

        fun deletePoint(position :Int)

        fun isRunning():Boolean

        fun setDuration(duration :Int)

        /**
         * Returns nothing, so the angle can only reach the view through onCurrentAngle.
         */
        fun getCurrentAngle()

        fun setTimelapsePathEnabled(enable :Boolean)

        fun destroy()

    }

    interface View : IView{

        fun onDrationSetResult(success :Boolean)

        /**
         * The array is nullable, so a view must handle a call that carries no angle.
         */
        fun onCurrentAngle(angle : IntArray?)

        fun onStartResult(success :Boolean)

        fun onTimelapseStart()

        fun onTimelapseStop()

        fun onDisconnected()

        fun onTimelapsePathEnableFail()


    }

}
