/*
 * Presenter for the timelapse path screen. It owns a TimelapsePhotographyModel, passes the view's
 * requests to it and sends each callback result back through the nullable view. Between onAttach
 * and onDetach it is registered both as the recorder's start/stop status listener and as a Gimbal
 * connection observer. destroy releases the recorder, so no recorder call should follow it.
 */
package com.telnevia.gimbal.presenter

import cn.wandersnail.ble.Device
import cn.wandersnail.ble.EventObserver

import com.telnevia.basic.mvp.BasePresenter
import com.telnevia.basic.mvp.IModel
import com.telnevia.gimbal.contract.TimelapsePathContact
import com.telnevia.gimbal.model.TimelapsePhotographyModel
import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.router.gimbal.ITimelapsePhotographyPathService

class TimelapsePathPresenter(view: TimelapsePathContact.View) :
    BasePresenter<TimelapsePathContact.View, IModel>(view, null),
    TimelapsePathContact.Presenter,
    ITimelapsePhotographyPathService.StatusListener, EventObserver {
    private val recorder = TimelapsePhotographyModel()

    override fun onAttach() {
        // Routes recorder onStart/onStop here; onDetach or an onStop after detach
        // clears it.
        recorder.setStatusListener(this)
        with(Gimbal.instance) {
            registerObserver(this@TimelapsePathPresenter)
        }
    }

    override fun onDetach() {
        recorder.setStatusListener(null)
        with(Gimbal.instance) {
            unregisterObserver(this@TimelapsePathPresenter)
        }
    }

    override fun clearPoints() {
        recorder.clearPoints()
    }

    override fun deletePoint(position: Int) {
        recorder.deletePoint(position)
    }


    override fun destroy() {
        recorder.release()
    }

    /**
     * Records the gimbal's current angle as a path point and passes the value from the recorder's
     * callback to the view.
     */
    override fun getCurrentAngle() {
        recorder.recordPoint {
            view?.onCurrentAngle(it)
        }
    }

    override fun isRunning(): Boolean {
        return recorder.isRunning()
    }

    override fun onConnectionStateChanged(device: Device) {
        // Only a disconnect reaches the view; every other connection state change is ignored.
        if (device.isDisconnected()) view?.onDisconnected()
    }

    override fun onStart() {
        view?.onTimelapseStart()
    }

    override fun onStop() {
        view?.onTimelapseStop()
        // Once detached, the listener is only kept until the running timelapse stops
        if (!isAttached()) {
            recorder.setStatusListener(null)
        }
    }

    override fun setDuration(duration: Int) {
        recorder.setDuration(duration) {
            view?.onDrationSetResult(it)
        }
    }

    override fun setTimelapsePathEnabled(enable: Boolean) {
        recorder.setTimelapsePhotographyEnabled(enable) {
            // Only a failed enable is reported; a failed disable produces no feedback.
            if (!it && enable) {
                view?.onTimelapsePathEnableFail()
            }
        }
    }

    override fun start() {
        // A start while a timelapse is already running is ignored, so the view gets no
        // onStartResult for it.
        if (!recorder.isRunning()) {
            recorder.start {
                view?.onStartResult(it)
            }
        }
    }
}
