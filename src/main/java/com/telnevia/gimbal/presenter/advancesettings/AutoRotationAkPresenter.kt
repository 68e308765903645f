/*
 * Presenter for the auto-rotation settings screen. It loads the parameters through the model when
 * attached, then validates and saves edited ones. It also follows gimbal responses to show or hide
 * the timelapse progress views. The inner observer is registered with Gimbal only between onAttach
 * and onDetach and runs on the main thread. That observer is the only writer of running and
 * lastPhotoCount, which keep the views from being toggled again on every response.
 */
package com.telnevia.gimbal.presenter.advancesettings

import cn.wandersnail.commons.observer.Observe
import cn.wandersnail.commons.poster.RunOn
import cn.wandersnail.commons.poster.ThreadMode
import cn.wandersnail.commons.util.Logger

import com.telnevia.basic.debug.AppUtils
import com.telnevia.basic.mvp.BasePresenter
import com.telnevia.gimbal.contract.advancesettings.AutoRotationAkContract
import com.telnevia.gimbal.model.entity.AutoRotation
import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.data.GimbalState
import com.telnevia.lib.gimbal.data.TimelapsePhotographyVariable
import com.telnevia.lib.gimbal.event.GimbalEventObserver
import com.telnevia.lib.gimbal.event.ResponseEvent
import com.telnevia.lib.gimbal.extensions.request.OnGetCallback
import com.telnevia.lib.gimbal.extensions.request.OnSetCallback

class AutoRotationAkPresenter(
    view: AutoRotationAkContract.View,
    model: AutoRotationAkContract.Model
) : BasePresenter<AutoRotationAkContract.View, AutoRotationAkContract.Model>(view, model),
    AutoRotationAkContract.Presenter {
    /**
     * Set by the first progress response and cleared when a state response reports
     * timelapsePhotographyState 0, so the state layout is shown and hidden once per run.
     */
    private var running = false
    /**
     * -1 means no photo count has been seen in this run; it is reset to -1 when a run ends, so the
     * next run's first count always counts as a change.
     */
    private var lastPhotoCount = -1

    private inner class StateObserver : GimbalEventObserver {
        @Observe
        @RunOn(ThreadMode.MAIN)
        override fun onResponse(event: ResponseEvent) {
            // 46 carries the timelapse progress, 48 the gimbal state
            when (event.requestId) {
                46 -> {
                    if (!running) {
                        running = true
                        view?.setStateLayoutVisibility(true)
                    }
                    val variable = event.data as TimelapsePhotographyVariable
                    // The photo count views are shown only when a total is set and the taken count
                    // has changed. For example, total 20 and taken 0 while the last count is -1
                    // shows them and stores 0, while updateState still runs on every response.
                    if (variable.photosTotal > 0 && variable.photosTaken != lastPhotoCount) {
                        lastPhotoCount = variable.photosTaken
                        view?.setPhotoNumViewsVisibility(true)
                    }
                    view?.updateState(variable)
                }
                48 -> {
                    // Ending a run needs both state 0 and an active run, so repeated idle state
                    // responses do nothing.
                    if ((event.data as GimbalState).timelapsePhotographyState == 0 && running) {
                        running = false
                        lastPhotoCount = -1
                        view?.setStateLayoutVisibility(false)
                        view?.setPhotoNumViewsVisibility(false)
                    }
                }
                45 -> {
                    view?.showInvalidSettingPrompt()
                }
            }
        }
    }

    private val stateObserver = StateObserver()

    override fun onAttach() {
        getParams()
        Gimbal.instance.registerObserver(stateObserver)
    }

    override fun onDetach() {
        Gimbal.instance.unregisterObserver(stateObserver)
    }

    override fun getParams() {
        view?.showLoading()
        // Both outcomes hide the loading indicator shown above before updating the view.
        model!!.getParams(true, object : OnGetCallback<AutoRotation> {
            override fun onFail(msg: String) {
                Logger.d("AutoRotationAkPresenter", "onFail: $msg")
                view?.hideLoading()
                view?.showGetFailedPrompt()
            }

            override fun onSuccess(params: AutoRotation) {
                view?.hideLoading()
                view?.udpateParams(params)
            }
        })
    }

    override fun save(course: String, pitch: String, photoInterval: String, photoExp: String) {
        // Only the first failing check prompts. For example, interval 5 with exposure 6 stops here
        // before any duration is parsed.
        if (photoExp.toInt() > photoInterval.toInt()) {
            view?.showPhotoStopTimeCannotGtPhotoIntervalPrompt()
        } else if (photoInterval.toInt() > AppUtils.instance.parseDuration(course)
            || photoInterval.toInt() > AppUtils.instance.parseDuration(pitch)
        ) {
            // Reached when the interval is larger than either parsed rotation duration, for
            // example an interval of 10 against a course duration of 8.
            view?.showMaximumRotationTimeCannotLtPhotoIntervalPrompt()
        } else {
            view?.showLoading()
            // Course and pitch go through parseDuration, while interval and exposure are plain
            // integers; the order is course, pitch, interval, exposure.
            val params = AutoRotation(
                AppUtils.instance.parseDuration(course),
                AppUtils.instance.parseDuration(pitch),
                photoInterval.toInt(),
                photoExp.toInt()
            )
            model!!.setParams(params, object : OnSetCallback {
                override fun onFail(msg: String) {
                    Logger.d("AutoRotationAkPresenter", "onFail: $msg")
                    view?.hideLoading()
                    view?.showSetFailedPrompt()
                }

                override fun onSuccess() {
                    view?.hideLoading()
                    view?.showSaveSuccessPrompt()
                }
            })
        }
    }
}
