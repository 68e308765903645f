/*
 * MVP contract for the account page. The presenter loads account, version and activity data and
 * handles avatar changes: it builds album or camera intents, processes the picked image and
 * handles the crop result. The view shows the avatar, the version state, the newest activity and
 * whether sending camera info by email succeeded.
 */
package com.telnevia.gimbalCamera.contract

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import com.telnevia.basic.mvp.IPresenter
import com.telnevia.basic.mvp.IView
import com.telnevia.data.remote.entity.ActivityItem

interface MineContract {
    interface View : IView {
        fun setAvatar(bitmap: Bitmap)
        fun showNotLoggedInPrompt()
        fun showAvatarUpdateFail()
        fun showNewVersionInfoPrompt()
        fun navigateToCrop(intent: Intent)
        fun getAvatarViewSize(): IntArray
        fun onCameraInfoSendResult(success: Boolean)
        fun showNewestActivity(cell: ActivityItem.Cell)
        fun versionNewest()
    }

    interface Presenter : IPresenter<View> {
        fun getAccount(): String
        fun getVersionName(): String

        /**
         * 加载数据
         */
        fun loadData()

        /**
         * 处理头像修改的图片选择，相册和拍照
         */
        fun handleImageSelectResult(byTaskPhoto: Boolean, data: Intent?)
        fun handleCropResult()
        fun getSelectImageFromAlbumIntent(): Intent
        fun getImageByTaskPhotoIntent(): Intent
        fun hasNewVersion(): Boolean
        fun checkNewVersion(context: Context)
        fun sendCameraInfoEmail()

        /**
         * 获取最新活动
         */
        fun getNewestActivity(): ActivityItem.Cell
    }
}
