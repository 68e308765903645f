/*
 * Models an app account and stores it as JSON in the key-value store returned by
 * DeviceUtils.getMmkv(). An account string is a unique id plus a type suffix such as "&qq", which
 * the companion functions build, detect and strip. saveLoginUser writes the user under
 * "app_login_user" and its unique id per account type under "last_login_records"; getLoginedInUser
 * and getLoginRecord read these back. fetchFigureFile caches the avatar in the app image
 * directory, downloading it when missing and reporting the file or null through a callback.
 */
package com.telnevia.basic.model.entity

import android.text.TextUtils
import cn.wandersnail.commons.base.interfaces.Callback
import cn.wandersnail.commons.util.FileUtils
import cn.wandersnail.http.EasyHttp
import cn.wandersnail.http.TaskInfo
import cn.wandersnail.http.download.DownloadInfo
import cn.wandersnail.http.download.DownloadListener
import com.telnevia.basic.BaseApplication
import com.telnevia.basic.debug.DeviceUtils
import org.json.JSONObject
import java.io.File

class User {
    companion object {
        const val ACCOUNT_TYPE_QQ = 1
        const val ACCOUNT_TYPE_WX = 2
        const val ACCOUNT_TYPE_EMAIL = 3
        const val ACCOUNT_TYPE_PHONE = 4

        /**
         * Unknown types map to an empty suffix, so generateAccount then returns the unique id
         * unchanged.
         */
        private fun getAccountSuffix(accountType: Int): String {
            return when(accountType) {
                ACCOUNT_TYPE_QQ -> "&qq"
                ACCOUNT_TYPE_WX -> "&wx"
                ACCOUNT_TYPE_EMAIL -> "&email"
                ACCOUNT_TYPE_PHONE -> "&phone"
                else -> ""
            }
        }

        /**
         * For example, uniqueId "123" with ACCOUNT_TYPE_WX gives "123&wx".
         */
        fun generateAccount(uniqueId: String, accountType: Int): String {
            return uniqueId + getAccountSuffix(accountType)
        }

        /**
         * Suffixes are tested in this order and 0 means none matched; the type is read from the
         * string alone, not from stored data.
         */
        fun getAccoutType(account: String): Int {
            if (account.endsWith("&qq")) {
                return ACCOUNT_TYPE_QQ
            } else if (account.endsWith("&wx")) {
                return ACCOUNT_TYPE_WX
            } else if (account.endsWith("&email")) {
                return ACCOUNT_TYPE_EMAIL
            } else if (account.endsWith("&phone")) {
                return ACCOUNT_TYPE_PHONE
            } else {
                return 0
            }
        }

        /**
         * Type 0 yields an empty suffix and leaves the account as is; otherwise every occurrence
         * of the suffix is removed, so "123&wx" becomes "123".
         */
        fun getUniqueId(account: String): String {
            return account.replace(getAccountSuffix(getAccoutType(account)), "")
        }

        /**
         * Returns the unique id last saved for this type by saveLoginRecord, or "" when nothing is
         * stored, since parsing an empty string throws and is caught.
         */
        fun getLoginRecord(accountType: Int): String {
            val json = DeviceUtils.getMmkv().decodeString("last_login_records", "")
            try {
                val obj = JSONObject(json)
                return obj.optString(accountType.toString(), "")
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return ""
        }

        /**
         * [getLoginedInUser] for callers that read it as a property.
         */
        val loginedInUser: User?
            @JvmName("loginedInUser") get() = getLoginedInUser()

        /**
         * Every key is read with getString or getLong, so a missing key throws and the method
         * returns null. accountType is recomputed from the account suffix because it is not saved.
         */
        fun getLoginedInUser(): User? {
            try {
                val json = DeviceUtils.getMmkv().decodeString("app_login_user", "")
                if (json.isNotEmpty()) {
                    val user = User()
                    val obj = JSONObject(json)
                    user.uniqueId = obj.getString("uniqueId")
                    user.account = obj.getString("account")
                    user.nickname = obj.getString("nickname")
                    user.birthday = obj.getLong("birthday")
                    user.gender = obj.getString("gender")
                    user.location = obj.getString("location")
                    user.figureUrl = obj.getString("figureUrl")
                    user.accountType = getAccoutType(user.account)
                    return user
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }
    }

    /**
     * Set only by getLoginedInUser, so it stays 0 on users built any other way.
     */
    var accountType = 0
        private set

    var uniqueId: String = ""

    var account = ""
    var nickname = ""
    var gender = ""
    var birthday = 0L
    var location = ""
    var figureUrl = ""

    /**
     * Merges into the existing map, keyed by the type number as a string, so records of other
     * types survive. A parse failure propagates to saveLoginUser's catch after the user itself is
     * already stored.
     */
    private fun saveLoginRecord(account: String) {
        val lastRecords = DeviceUtils.getMmkv().decodeString("last_login_records", "")
        val obj = if (lastRecords.isEmpty()) {
            JSONObject()
        } else {
            JSONObject(lastRecords)
        }
        obj.put(getAccoutType(account).toString(), getUniqueId(account))
        DeviceUtils.getMmkv().encode("last_login_records", obj.toString())
    }

    /**
     * Calls back with null for an empty URL or an unusable file name; an existing file is reused
     * unless overwrite deletes it first.
     */
    fun fetchFigureFile(overwrite: Boolean, callback: Callback<File?>?) {
        if (figureUrl.isEmpty()) {
            callback?.onCallback(null)
            return
        }
        val name = FileUtils.getFileName(figureUrl)
        if (TextUtils.isEmpty(name)) {
            callback?.onCallback(null)
            return
        }
        val file = File(BaseApplication.getInstance().directoryManager.getImageDir(), name)
        if (overwrite && file.exists()) {
            file.delete()
        }
        if (!file.exists()) {
            // only remote addresses are downloaded; otherwise the callback is not invoked
            if (figureUrl.indexOf("://") > 0) {
                // Backslashes are stripped from the URL, and the listener reports the target file
                // when the download ends.
                EasyHttp.download(DownloadInfo(figureUrl.replace("\\", ""), file.absolutePath), DownloadCallbackListener(callback, file))
            }
        } else {
            callback?.onCallback(file)
        }
    }

    /**
     * The per-type records are kept, so getLoginRecord still returns the last ids after logout.
     */
    fun clearLoginUser() {
        DeviceUtils.getMmkv().remove("app_login_user")
    }

    fun saveLoginUser() {
        try {
            val obj = JSONObject()
            obj.put("uniqueId", uniqueId)
            obj.put("account", account)
            obj.put("nickname", nickname)
            obj.put("gender", gender)
            obj.put("birthday", birthday)
            obj.put("location", location)
            obj.put("figureUrl", figureUrl)
            DeviceUtils.getMmkv().encode("app_login_user", obj.toString())
            // Runs after the user is written, so the per-type record follows the account just
            // saved.
            saveLoginRecord(account)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Maps download states to the callback: COMPLETED passes the file, ERROR or CANCEL pass null,
     * and other states are ignored.
     */
    class DownloadCallbackListener(
        private val callback: Callback<File?>?,
        private val file: File
    ) : DownloadListener<DownloadInfo> {
        override fun onStateChange(info: DownloadInfo, e: Throwable?) {
            when (info.state) {
                TaskInfo.State.COMPLETED -> callback?.onCallback(file)
                TaskInfo.State.ERROR,
                TaskInfo.State.CANCEL -> callback?.onCallback(null)
                else -> {
                }
            }
        }

        /**
         * Progress is not reported to the callback.
         */
        override fun onProgress(info: DownloadInfo) {
        }
    }
}
