/*
 * Backs the "mine" screen: loadData posts a request for the newest activity item and loads the
 * saved avatar into the view. Changing the avatar takes three calls in order: one of the two
 * intent builders, then handleImageSelectResult when the picker returns, then handleCropResult
 * after cropping. tempImageFile and cropImageFile carry file paths between those steps.
 * sendCameraInfoEmail collects build fields and camera config values into a cache text file and
 * mails it, then records success in MMKV so later calls report success without sending again.
 * Results reach the view through nullable view calls, so they are dropped when no view is
 * attached.
 */
package com.telnevia.gimbalCamera.presenter

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.provider.MediaStore
import android.text.TextUtils
import cn.wandersnail.commons.base.interfaces.Callback
import cn.wandersnail.commons.util.FileUtils
import cn.wandersnail.commons.util.ImageUtils
import cn.wandersnail.commons.util.SystemUtils
import cn.wandersnail.http.callback.RequestCallback
import cn.wandersnail.http.converter.JsonResponseConverter
import com.telnevia.basic.BaseApplication
import com.telnevia.basic.debug.AppUtils
import com.telnevia.basic.model.MailSender
import com.telnevia.basic.model.entity.MailConfig
import com.telnevia.basic.model.entity.User
import com.telnevia.basic.mvp.BasePresenter
import com.telnevia.basic.mvp.IModel
import com.telnevia.data.DataSourceFactory
import com.telnevia.data.callback.LoadCallback
import com.telnevia.data.callback.OperateCallback
import com.telnevia.data.remote.CloudRequester
import com.telnevia.data.remote.entity.ActivityItem
import com.telnevia.data.remote.source.UserDataSource
import com.telnevia.gimbalCamera.MyApplication
import com.telnevia.gimbalCamera.contract.MineContract
import com.telnevia.gimbalCamera.model.cameraconfigs.CameraConfigController
import com.tencent.mmkv.MMKV
import okhttp3.Response
import java.io.File
import java.io.FileOutputStream
import java.io.PrintWriter
import java.io.StringWriter
import java.lang.reflect.Field
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID

class MinePresenter(view: MineContract.View) :
    BasePresenter<MineContract.View, IModel>(view, null), MineContract.Presenter {
    private val userDataSource = DataSourceFactory().getDataSource(UserDataSource::class.java)
    private val cloudRequester = CloudRequester()
    /**
     * Set by getImageByTaskPhotoIntent and read with !! in handleImageSelectResult when
     * byTaskPhoto is true, so the camera intent must be built first on the same presenter
     * instance.
     */
    private var tempImageFile: File? = null
    /**
     * Crop target in the temp folder, named after the source file; for a camera photo the source
     * is already in that folder, so the target is the same path as the source.
     */
    private var cropImageFile: File? = null
    /**
     * Set only by getActivities when the response list is non-empty; getNewestActivity throws on
     * !! until then.
     */
    private var newestActivity: ActivityItem.Cell? = null
    private val application = MyApplication.instance

    override fun checkNewVersion(context: Context) {

    }

    override fun hasNewVersion(): Boolean {
        return false
    }

    override fun getVersionName(): String {
        // Debug builds get a build suffix added to the version label; release builds get an empty
        // string.
        return "V 1.1.0" + if (SystemUtils.isRunInDebug(application)) {
            " build 20200630"
        } else {
            ""
        }
    }

    override fun loadData() {
        // Both calls are asynchronous; their results reach the view later through
        // showNewestActivity and setAvatar.
        getActivities()
        // Passing false lets fetchFigureFile serve a cached file for the first display.
        refreshAvatar(false)
    }

    override fun getAccount(): String {
        // Falls back to a fixed address when nobody is logged in.
        return User.loginedInUser?.uniqueId ?: "default@vendor.example"
    }


    override fun getImageByTaskPhotoIntent(): Intent {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // A random UUID name gives every capture a fresh file; the path is kept for
        // handleImageSelectResult.
        tempImageFile = File(
            MyApplication.instance.directoryManager.getTempImageFolder(),
            "${UUID.randomUUID()}.png"
        )
        // With EXTRA_OUTPUT the camera app writes the full image to this URI instead of returning
        // it in the result intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtils.toUri(tempImageFile!!, MyApplication.instance))
        return intent
    }

    override fun getSelectImageFromAlbumIntent(): Intent {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        return intent
    }

    override fun handleImageSelectResult(byTaskPhoto: Boolean, data: Intent?) {
        // Camera results are read from the stored temp file. Album picks turn the returned content
        // URI into a file path, and a missing intent or URI gives null, so nothing happens.
        val path = if (byTaskPhoto) {
            tempImageFile!!.absolutePath
        } else {
            if (data != null && data.data != null) {
                FileUtils.getFileRealPath(application, data.data!!)
            } else {
                null
            }
        }
        if (path != null) {
            val file = File(path)
            cropImageFile = File(MyApplication.instance.directoryManager.getTempImageFolder(), file.name)
            // Requests a 1:1 crop scaled to 512x512 and written as PNG into cropImageFile.
            val cropIntent = ImageUtils.getCropImageIntent(
                application,
                file,
                1, 1, 512, 512, cropImageFile!!, Bitmap.CompressFormat.PNG
            )
            view?.navigateToCrop(cropIntent)
        }
    }

    override fun handleCropResult() {
        val user = User.loginedInUser
        if (user != null) {
            // A cancelled crop leaves no file behind, so nothing is uploaded and the view gets no
            // callback.
            if (cropImageFile != null && cropImageFile!!.exists()) {
                view?.showLoading()
                userDataSource.uploadUserFigure(user.uniqueId, cropImageFile!!, object : OperateCallback {
                    override fun onError(t: Throwable?) {
                        // The crop file is deleted after the upload on both the error and success
                        // paths.
                        cropImageFile!!.delete()
                        view?.hideLoading()
                        view?.showAvatarUpdateFail()
                    }

                    override fun onSuccess() {
                        cropImageFile!!.delete()
                        // After the upload, the new figure URL is fetched and saved on the user.
                        // The avatar is then refreshed with the cache ignored, so the new image
                        // replaces the old cached one.
                        userDataSource.getUserFigure(user.uniqueId, object : LoadCallback<String> {
                            override fun onLoaded(data: String) {
                                user.figureUrl = data
                                user.saveLoginUser()
                                refreshAvatar(true)
                                view?.hideLoading()
                            }

                            override fun onDataNotAvailable() {
                                view?.hideLoading()
                                view?.showAvatarUpdateFail()
                            }
                        })
                    }
                })
            }
        } else {
            view?.showNotLoggedInPrompt()
        }
    }

    override fun sendCameraInfoEmail() {
        // The configuration is only uploaded once per installation
        if (MMKV.defaultMMKV().decodeBool("app_upload_camera_config_info")) {
            view?.onCameraInfoSendResult(true)
            return
        }
        try {
            val context = BaseApplication.instance
            // The file is named after the device model, and any copy from an earlier attempt is
            // removed first.
            val file = File(context.cacheDir, "${Build.MODEL}_camera_configs.txt")
            if (file.exists()) {
                file.delete()
            }
            val stringWriter = StringWriter()
            val writer = PrintWriter(stringWriter)
            writer.println("用户=${getAccount()}")
            writer.println(
                "收集时间=${SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss",
                    Locale.ENGLISH
                ).format(System.currentTimeMillis())}"
            )
            // Build fields are matched by name through reflection; a name that does not exist on
            // the running API level is simply not written.
            var fieldNames = listOf("DEVICE", "MODEL", "SUPPORTED_ABIS", "REGION", "SOFT_VERSION", "BRAND")
            var declaredFields = Build::class.java.declaredFields
            writeFieldValues(writer, fieldNames, declaredFields)

            fieldNames = listOf("RELEASE", "SECURITY_PATCH", "CODENAME")
            declaredFields = Build.VERSION::class.java.declaredFields
            writeFieldValues(writer, fieldNames, declaredFields)
            // The subject is taken here, before the config dump is added, so it holds only the
            // user, time and build lines, with newlines turned into HTML breaks.
            val subject = stringWriter.toString().replace("\n", "<br>")
            writer.println("\n\n")
            val configController = CameraConfigController(context)
            configController.load(0)
            // Each available key is written with its index from 0, its name and its value,
            // followed by a blank line.
            for (i in 0 until configController.availableKeys.size) {
                writer.println("序号：$i")
                writer.println("${configController.availableKeys[i].name}:")
                writer.println(configController.getValue(configController.availableKeys[i]))
                writer.println()
            }
            // The whole buffer, header included, is written as bytes, and the stream is closed in
            // finally.
            var outputStream = FileOutputStream(file)
            try {
                outputStream.write(stringWriter.toString().toByteArray())
            } finally {
                outputStream.close()
            }

            // Mail is sent only when the file has content and a develop email is configured; every
            // other branch reports false.
            if (file.exists() && file.length() > 0) {
                val mailSender = MailSender()
                val mailConfig = MailConfig()
                val account = MyApplication.instance.getDevelopEmail()
                if (!TextUtils.isEmpty(account)) {
                    mailConfig.sender = account!!
                    mailConfig.recipient = MyApplication.instance.getDevelopPassword()!!
                    mailConfig.username = account
                    mailConfig.password = account
                    mailConfig.host = "smtp.exmail.qq.com"
                    mailConfig.content = "GimbalApp：${Build.MODEL}的相机配置"
                    mailConfig.subject = subject
                    // The result goes to the view, and only a true result sets the
                    // once-per-install flag.
                    mailSender.sendMail(mailConfig, listOf(file)) { result ->
                        view?.onCameraInfoSendResult(result)
                        if (result) {
                            MMKV.defaultMMKV().encode("app_upload_camera_config_info", true)
                        }
                    }
                } else {
                    view?.onCameraInfoSendResult(false)
                }
            } else {
                view?.onCameraInfoSendResult(false)
            }
        } catch (e: Exception) {
            view?.onCameraInfoSendResult(false)
        }
    }

    // Writes "NAME=value" for each listed static field; arrays are written as [a,b,c]
    private fun writeFieldValues(writer: PrintWriter, fieldNames: List<String>, fields: Array<Field>) {
        // setAccessible comes before get, and get(null) reads each matched field as a static
        // value.
        for (field in fields) {
            field.isAccessible = true
            // Upper-casing with Locale.ENGLISH keeps the match the same whatever the default
            // locale is.
            if (fieldNames.contains(field.name.toUpperCase(Locale.ENGLISH))) {
                val value = field.get(null)
                val content = if (value != null) {
                    if (value.javaClass.isArray) {
                        val sb = StringBuilder()
                        // Example: SUPPORTED_ABIS ["arm64-v8a","armeabi-v7a"] gives "[" then
                        // "arm64-v8a," then "armeabi-v7a]", so the result is
                        // "[arm64-v8a,armeabi-v7a]". One element gives "[a]", and an empty array
                        // gives "".
                        for ((index, any) in (value as Array<out Any>).withIndex()) {
                            if (index == 0) {
                                sb.append("[")
                            }
                            if (index == value.size - 1) {
                                sb.append(any)
                                sb.append("]")
                            }
                            if (index != value.size - 1) {
                                sb.append(any).append(",")
                            }
                        }
                        sb.toString()
                    } else {
                        value.toString()
                    }
                } else {
                    ""
                }
                writer.println("${field.name}=$content")
            }
        }
    }

    /**
     * Callers may only use this after showNewestActivity has been sent, or the !! throws.
     */
    override fun getNewestActivity(): ActivityItem.Cell {
        return newestActivity!!
    }

    private fun refreshAvatar(ignoreCache: Boolean) {
        // Does nothing when no user is logged in.
        User.loginedInUser?.fetchFigureFile(ignoreCache, object : Callback<File?> {
            override fun onCallback(value: File?) {
                if (value != null && value.exists()) {
                    view?.let {
                        // The file is decoded at the width and height the view reports, as wh[0]
                        // and wh[1].
                        val wh = it.getAvatarViewSize()
                        val bitmap = ImageUtils.getBitmap(value.absolutePath, wh[0], wh[1])
                        bitmap?.let { _ ->
                            it.setAvatar(bitmap)
                        }
                    }
                }
            }
        })
    }

    private fun getActivities() {
        val params = hashMapOf<String, Any>(
            "action" to 6001,
            "l" to if (AppUtils.isSimplifiedChineseLocale) 0 else 1
        )
        cloudRequester.post(params, JsonResponseConverter(ActivityItem::class.java), object : RequestCallback<ActivityItem?> {
            override fun onSuccess(response: Response, value: ActivityItem?) {
                value?.result?.let {
                    if (it.isNotEmpty()) {
                        // reversed()[0] picks the last element of the returned list.
                        newestActivity = it.reversed()[0]
                        view?.showNewestActivity(newestActivity!!)
                    }
                }
            }

            override fun onConvertError(e: Throwable?) {
                super.onConvertError(e)
            }

            // Errors are ignored, so newestActivity keeps its earlier value.
            override fun onError(t: Throwable) {}
        })
    }
}
