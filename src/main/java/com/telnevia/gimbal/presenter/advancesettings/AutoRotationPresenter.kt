/*
 * Presents automatic rotation settings for a gimbal: it builds choice lists from the device's
 * rotation type, reads the current values from the model and keeps the user's picks as list
 * positions. The rotation type is read once at construction and decides both which lists are
 * filled and which fields save() sends. getParams() maps the device's stored numbers to positions
 * through findIndexOfValue, the view reads texts and checked lists from those positions, and
 * save() turns the positions back into numbers for the model. One speed list serves both the
 * course and the pitch choice, and each keeps its own position.
 */
package com.telnevia.gimbal.presenter.advancesettings

import cn.wandersnail.commons.base.entity.CheckableItem
import cn.wandersnail.commons.base.entity.CheckableParcelable
import cn.wandersnail.commons.util.Logger
import com.telnevia.basic.debug.CheckableListHelper
import com.telnevia.basic.mvp.BasePresenter
import com.telnevia.gimbal.contract.advancesettings.AutoRotationContract
import com.telnevia.gimbal.model.entity.AutoRotation
import com.telnevia.gimbal.model.entity.IntText
import com.telnevia.lib.gimbal.extensions.request.OnGetCallback
import com.telnevia.lib.gimbal.extensions.request.OnSetCallback

/**
 * 自动旋转设置
 *
 */
class AutoRotationPresenter(
    view: AutoRotationContract.View,
    model: AutoRotationContract.Model
) : BasePresenter<AutoRotationContract.View, AutoRotationContract.Model>(view, model),
    AutoRotationContract.Presenter {

    /**
     * These positions index into speedList for course and pitch and into photoIntervalList for the
     * interval; they start at 0, the first entry, until a read or a user choice changes them.
     */
    private var courseCheckedPosition = 0
    private var pitchCheckedPosition = 0
    private var photoIntervalCheckedPosition = 0
    private val speedList = arrayListOf<CheckableItem<IntText>>()
    private val photoIntervalList = arrayListOf<CheckableItem<IntText>>()
    /**
     * Holds the model's rotation type, or -1 when no device is connected during construction; it
     * is set once and later chooses the branch in save().
     */
    private var matchedRotation = -1

    init {
        Logger.d("GimbalRotation", "init")
        // matchDeviceRotation runs before populateLists because the lists depend on its result.
        matchedRotation = matchDeviceRotation()
        // populateLists only appends, so both lists are emptied first and each entry appears once.
        photoIntervalList.clear()
        speedList.clear()
        populateLists(matchedRotation)
    }

    // Falls back to the first item when no entry holds the value
    private fun findIndexOfValue(list: List<CheckableItem<IntText>>, value: Int): Int {
        // Example: in the speed list for types other than 1, a stored value of 599 gives index 2,
        // the "1 h/r" entry, while a value such as 600 is found nowhere, gives -1 and is raised to
        // 0.
        return list.indexOfFirst { it.data?.value == value }.coerceAtLeast(0)
    }

    /**
     * Type 1 fills only speedList, with values rising from 1 to 12. Every other type, including
     * -1, fills both lists: its speed values fall from 4798 to 1 as the listed period shortens,
     * and each interval value equals the shown time in seconds, so "3 m" is 180.
     */
    private fun populateLists(rotation: Int) {
        when (rotation) {
            1 -> {
                speedList.add(CheckableParcelable(IntText("8 h/r", 1)))
                speedList.add(CheckableParcelable(IntText("4 h/r", 2)))
                speedList.add(CheckableParcelable(IntText("2 h/r", 3)))
                speedList.add(CheckableParcelable(IntText("1 h/r", 4)))
                speedList.add(CheckableParcelable(IntText("30 m/r", 5)))
                speedList.add(CheckableParcelable(IntText("15 m/r", 6)))
                speedList.add(CheckableParcelable(IntText("8 m/r", 7)))
                speedList.add(CheckableParcelable(IntText("4 m/r", 8)))
                speedList.add(CheckableParcelable(IntText("2 m/r", 9)))
                speedList.add(CheckableParcelable(IntText("1 m/r", 10)))
                speedList.add(CheckableParcelable(IntText("30 s/r", 11)))
                speedList.add(CheckableParcelable(IntText("15 s/r", 12)))
            }

            else -> {
                photoIntervalList.add(CheckableParcelable(IntText("5 s", 5)))
                photoIntervalList.add(CheckableParcelable(IntText("15 s", 15)))
                photoIntervalList.add(CheckableParcelable(IntText("30 s", 30)))
                photoIntervalList.add(CheckableParcelable(IntText("60 s", 60)))
                photoIntervalList.add(CheckableParcelable(IntText("3 m", 180)))
                photoIntervalList.add(CheckableParcelable(IntText("5 m", 300)))
                photoIntervalList.add(CheckableParcelable(IntText("15 m", 900)))

                speedList.add(CheckableParcelable(IntText("8 h/r", 4798)))
                speedList.add(CheckableParcelable(IntText("4 h/r", 2399)))
                speedList.add(CheckableParcelable(IntText("1 h/r", 599)))
                speedList.add(CheckableParcelable(IntText("30 m/r", 299)))
                speedList.add(CheckableParcelable(IntText("15 m/r", 149)))
                speedList.add(CheckableParcelable(IntText("8 m/r", 79)))
                speedList.add(CheckableParcelable(IntText("4 m/r", 39)))
                speedList.add(CheckableParcelable(IntText("2 m/r", 19)))
                speedList.add(CheckableParcelable(IntText("1 m/r", 8)))
                speedList.add(CheckableParcelable(IntText("30 s/r", 4)))
                speedList.add(CheckableParcelable(IntText("24 s/r", 3)))
                speedList.add(CheckableParcelable(IntText("18 s/r", 2)))
                speedList.add(CheckableParcelable(IntText("12 s/r", 1)))
            }
        }
    }

    /**
     * Reading the parameters on attach replaces the initial zero positions with the device's
     * current values.
     */
    override fun onAttach() {
        getParams()
    }

    override fun getCourseText(): String {
        return speedList[courseCheckedPosition].data!!.rawText
    }

    override fun getParams() {
        getDevice()?.let { device ->
            view?.showLoading()
            // The boolean passed to the model is true only when the device's protocol type is 2;
            // the callback then turns the returned values into list positions.
            model!!.getParams(device, device.properties.protocolType == 2, object : OnGetCallback<AutoRotation> {
                override fun onSuccess(params: AutoRotation) {
                    // Course and pitch are both looked up in speedList, so they share one set of
                    // values; an unmatched value selects the first entry.
                    courseCheckedPosition = findIndexOfValue(speedList, params.courseAlt)
                    pitchCheckedPosition = findIndexOfValue(speedList, params.pitchAlt)
                    photoIntervalCheckedPosition = findIndexOfValue(photoIntervalList, params.photoIntervalAlt)
                    view?.hideLoading()
                    // The positions are set before onDataSetChange, so the view reads the updated
                    // texts when it redraws.
                    view?.onDataSetChange()
                }

                override fun onFail(msg: String) {
                    Logger.e("AutoRotationPresenter", msg)
                    view?.hideLoading()
                    // On failure the positions keep their earlier values.
                    view?.showGetFailedPrompt()
                }
            })
        }
    }

    override fun getPhotoInterval(): String {
        return photoIntervalList[photoIntervalCheckedPosition].data!!.rawText
    }

    override fun getPhotoIntervalList(): ArrayList<CheckableItem<IntText>> {
        // The checked mark is set at the current position each time the list is requested, and the
        // same list object held here is returned.
        CheckableListHelper.setCheckedAt(photoIntervalList, photoIntervalCheckedPosition, true)
        return photoIntervalList
    }

    override fun getPitchText(): String {
        return speedList[pitchCheckedPosition].data!!.rawText
    }

    override fun getSpeedList(course: Boolean): ArrayList<CheckableItem<IntText>> {
        // Because course and pitch share speedList, the check goes on whichever position the
        // course flag selects before the list is handed out.
        CheckableListHelper.setCheckedAt(speedList, if (course) courseCheckedPosition else pitchCheckedPosition, true)
        return speedList
    }

    override fun matchDeviceRotation(): Int {
        Logger.d("AutoRotationPresenter", "matchDeviceRotation")
        getDevice()?.let {
            return model!!.matchDeviceRotation(it)
        }
        return -1
    }

    override fun onPhotoIntervalSelected(position: Int) {
        // Only the position is stored; nothing reaches the device until save().
        photoIntervalCheckedPosition = position
        view?.onDataSetChange()
    }

    override fun onSpeedSelected(course: Boolean, position: Int) {
        if (course) {
            courseCheckedPosition = position
        } else {
            pitchCheckedPosition = position
        }
        view?.onDataSetChange()
    }

    /**
     * Reads the values at the checked positions, builds an AutoRotation and hands it to the model;
     * the loading shown here is hidden in every outcome.
     */
    override fun save() {
        view?.showLoading()
        val courseAltValue: Int
        val pitchAltValue: Int
        val photoIntervalValue: Int
        // Type 1 sends only the course value, with pitch and interval 0; type 0 sends all three;
        // any other type, including -1, sends course and pitch with interval 0. Example: type 0
        // with course at position 2, pitch at 0 and interval at 4 sends 599, 4798 and 180.
        when (matchedRotation) {
            1 -> {
                courseAltValue = speedList[courseCheckedPosition].data!!.value
                pitchAltValue = 0
                photoIntervalValue = 0
            }

            0 -> {
                courseAltValue = speedList[courseCheckedPosition].data!!.value
                pitchAltValue = speedList[pitchCheckedPosition].data!!.value
                photoIntervalValue = photoIntervalList[photoIntervalCheckedPosition].data!!.value
            }

            else -> {
                courseAltValue = speedList[courseCheckedPosition].data!!.value
                pitchAltValue = speedList[pitchCheckedPosition].data!!.value
                photoIntervalValue = 0
            }
        }
        val params = AutoRotation(courseAltValue, pitchAltValue, photoIntervalValue)
        // The loading indicator was shown above. It is hidden here when no device is connected,
        // otherwise by one of the callbacks below.
        val device = getDevice()
        if (device == null) {
            view?.hideLoading()
            view?.showSetFailedPrompt()
            return
        }
        run {
            model!!.setParams(device, params, object : OnSetCallback {
                override fun onFail(msg: String) {
                    Logger.e("AutoRotationPresenter", msg)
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
