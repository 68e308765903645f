/*
 * Connects the motor strength screen to the connected gimbal. On attach it reads the current
 * strength and hands it to the view, and it writes per-axis or indexed custom strengths back to
 * the device. Each request first shows loading on the view. A requester built by the library
 * factory then runs asynchronously, and its callback hides loading and shows either the data or a
 * success or failure prompt. The choice between the custom, plain and auto-adaptive paths comes
 * from the device's properties, which are read only while it is connected.
 */
package com.telnevia.gimbal.presenter.advancesettings

import android.util.SparseArray

import cn.wandersnail.commons.util.Logger

import com.telnevia.basic.interfaces.TagProvider
import com.telnevia.basic.mvp.BasePresenter
import com.telnevia.basic.mvp.IModel
import com.telnevia.gimbal.contract.advancesettings.MotorStrengthContract
import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.ble.BleProperties
import com.telnevia.lib.gimbal.data.CustomMotorStrength
import com.telnevia.lib.gimbal.data.MotorStrength
import com.telnevia.lib.gimbal.extensions.request.ExtensionRequester
import com.telnevia.lib.gimbal.extensions.request.OnGetCallback
import com.telnevia.lib.gimbal.extensions.request.OnSetCallback
import com.telnevia.lib.gimbal.property.Property

/**
 * 把控制电机强度的指令封装起来的类。
 */
class MotorStrengthPresenter(view: MotorStrengthContract.View) :
    BasePresenter<MotorStrengthContract.View, IModel>(view, null),
    MotorStrengthContract.Presenter, TagProvider {
    /**
     * Holds a plain course/pitch/roll requester; createMotorStrengthRequester builds a new one
     * only while this field is null.
     */
    private var motorStrengthRequester: ExtensionRequester<MotorStrength, MotorStrength>? = null

    /**
     * Requester for indexed custom strengths, whose reads deliver a SparseArray of
     * CustomMotorStrength entries.
     */
    private var customMotorStrengthRequester: ExtensionRequester<SparseArray<CustomMotorStrength>, CustomMotorStrength>? =
        null

    /**
     * Device properties, or null when there is no device or it is disconnected, so callers treat a
     * disconnected gimbal the same as a missing one.
     */
    private val connectedProperties: BleProperties?
        get() {
            if (device != null && device!!.isConnected()) {
                return device!!.properties
            }
            return null
        }

    /**
     * Returns a requester from the library factory only when a device is attached and the field is
     * still null, otherwise null; get and set use the result as their go/no-go check.
     */
    private fun createMotorStrengthRequester(): ExtensionRequester<MotorStrength, MotorStrength>? {
        if (device != null && motorStrengthRequester == null) {
            return Gimbal.instance.extensionRequesterFactory
                .getMotorStrengthRequester(
                    device!!
                )
        }
        return null
    }

    private fun createCustomMotorStrengthRequester(): ExtensionRequester<SparseArray<CustomMotorStrength>, CustomMotorStrength>? {
        if (device != null && customMotorStrengthRequester == null) {
            return Gimbal.instance.extensionRequesterFactory.getCustomMotorStrengthRequester(
                device!!
            )
        }
        return null
    }

    /**
     * Reading starts as soon as the view is attached, so the screen opens with the device's
     * current values.
     */
    override fun onAttach() {
        get()
    }

    /**
     * Strength limits reported by the connected device. With no connection, no motor strength
     * property or a null range, the six-value default of -100 and 100 alternating is returned, so
     * callers never receive null.
     */
    override val range: IntArray
        get() {
            val properties: BleProperties? = this.connectedProperties
            return (if (properties != null && properties.motorStrengthProperty != null)
                properties.motorStrengthProperty!!.strengthRange
            else
                null)
                ?: intArrayOf(-100, 100, -100, 100, -100, 100)
        }

    override fun isCustomSupported(): Boolean {
        return device != null && device!!.isPropertySupported(this.connectedProperties?.customMotorStrengthProperty)
    }

    /**
     * True when the auto property is supported or, failing that, when custom strength is
     * supported; a device with only custom support therefore still reports true.
     */
    override fun isAutoAdaptionSupported(): Boolean =
        (device != null && device!!.isPropertySupported(this.connectedProperties?.autoMotorStrengthProperty)) || isCustomSupported()

    /**
     * When no requester can be built or there is no device, nothing happens, not even the loading
     * dialog.
     */
    override fun get() {
        if (createMotorStrengthRequester() != null && device != null) {
            // 显示加载对话框
            getView()?.showLoading()
            // 获取电机强度
            if (isCustomSupported()) {
                // When the custom property is supported, indexed values take precedence and the
                // plain requester is not used for reading.
                val requester = createCustomMotorStrengthRequester() ?: return
                requester.get(true,
                    object : OnGetCallback<SparseArray<CustomMotorStrength>> {
                        override fun onSuccess(params: SparseArray<CustomMotorStrength>) {
                            // The entry under key -1 is read only for this log line; the view
                            // receives the whole array.
                            val motorStrength = params.get(-1)
                            Logger.d(logTag(), "view: " + getView() + ", index:" + motorStrength!!.index + ")")
                            getView()?.hideLoading()
                            getView()?.updateParams(params)
                        }

                        override fun onFail(msg: String) {
                            Logger.d(logTag(), "onFail: $msg")
                            getView()?.hideLoading()
                            getView()?.showGetFailedPrompt()
                        }
                    })
            } else {
                val requester = createMotorStrengthRequester() ?: return
                // Plain devices are read with the flag false, whereas the custom path passes true.
                requester.get(false, object : OnGetCallback<MotorStrength> {
                    override fun onSuccess(params: MotorStrength) {
                        Logger.d(logTag(), "view: " + getView() + ", course:" + params.course)
                        getView()?.hideLoading()
                        getView()?.updateParams(params)
                    }

                    override fun onFail(msg: String) {
                        Logger.d(logTag(), "onFail: " + msg)
                        getView()?.hideLoading()
                        getView()?.showGetFailedPrompt()
                    }
                })
            }
        }
    }

    /**
     * Sends the three axis values as one MotorStrength; a failure reply is not always reported to
     * the view as a failure.
     */
    override fun set(course: Int, pitch: Int, roll: Int) {
        if (createMotorStrengthRequester() != null && device != null) {
            // 显示加载对话框
            getView()?.showLoading()

            createMotorStrengthRequester()?.set(MotorStrength(course, pitch, roll),
                object : OnSetCallback {
                    override fun onSuccess() {
                        getView()?.hideLoading()
                        getView()?.showSetSuccessPrompt()
                    }

                    override fun onFail(msg: String) {
                        Logger.d(logTag(), "onFail: $msg")
                        getView()?.hideLoading()
                        // A device that disconnected before the failure arrived has no auto value,
                        // so the plain failure prompt is shown.
                        val autoMotorValue =
                            connectedProperties?.autoMotorStrengthProperty?.autoMotorValue
                        // If all three sent values equal the device's auto value, the failure
                        // counts as a successful switch to adaptive strength. For example, with an
                        // auto value of 0 and course, pitch and roll all 0, the adaptive prompt is
                        // shown.
                        if (autoMotorValue == course && autoMotorValue == pitch && autoMotorValue == roll) {
                            getView()?.showSetAdaptiveSuccessPrompt()
                        } else {
                            getView()?.showSetFailedPrompt()
                        }
                    }
                })
        }
    }

    /**
     * Writes one custom strength under the given index through the custom requester; any failure
     * shows the plain failure prompt.
     */
    override fun set(index: Int, course: Int, pitch: Int, roll: Int) {
        if (createMotorStrengthRequester() != null && device != null) {
            // 显示加载对话框
            getView()?.showLoading()

            createCustomMotorStrengthRequester()?.set(
                CustomMotorStrength(index, course, pitch, roll),
                object : OnSetCallback {
                    override fun onSuccess() {
                        getView()?.hideLoading()
                        getView()?.showSetSuccessPrompt()
                    }

                    override fun onFail(msg: String) {
                        Logger.d(logTag(), "onFail: $msg")
                        getView()?.hideLoading()
                        getView()?.showSetFailedPrompt()
                    }
                })
        }
    }

    /**
     * Does nothing unless the device is connected and its auto property reports support. Devices
     * flagged useCmd3E switch by a custom write of index 0 with every axis at 0. Other devices get
     * every axis set to autoMotorValue, so a value of 50 becomes set(50, 50, 50), which lets that
     * set's onFail recognise the adaptive case.
     */
    override fun setToAutoAdaption() {
        val properties: BleProperties? = this.connectedProperties
        if (properties != null) {
            val autoMotorStrengthProperty: Property? = properties.autoMotorStrengthProperty
            if (autoMotorStrengthProperty != null && autoMotorStrengthProperty.isSupported()) {
                if (this.connectedProperties!!.autoMotorStrengthProperty
                        .useCmd3E
                ) {
                    set(0, 0, 0, 0)
                } else {
                    val autoMotorValue =
                        this.connectedProperties!!.autoMotorStrengthProperty.autoMotorValue
                    set(autoMotorValue, autoMotorValue, autoMotorValue)
                }
            }
        }
    }
}
