/*
 * Runs a manual check of a set of cloud endpoints and shows a pass, error or loading state for
 * each one in a list. The start button cancels any pending work, marks every row as loading (state
 * 3) and then starts up to ten requests at once. Each request callback sets its own row to 1 on
 * success or 2 on failure through updateItemState, and the adapter redraws the row's text, color
 * and spinner from that code. Every request handle goes into one CompositeDisposable, so a restart
 * or onDestroy cancels them all together.
 */
package com.telnevia.gimbalCamera.ui.internalfunc

import android.content.Context
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.ListView
import android.widget.TextView

import androidx.core.content.ContextCompat

import cn.wandersnail.commons.util.FileUtils
import cn.wandersnail.http.EasyHttp
import cn.wandersnail.http.TaskInfo
import cn.wandersnail.http.callback.RequestCallback
import cn.wandersnail.http.converter.JsonResponseConverter
import cn.wandersnail.http.upload.UploadInfo
import cn.wandersnail.http.upload.UploadListener
import cn.wandersnail.widget.listview.BaseListAdapter
import cn.wandersnail.widget.listview.BaseViewHolder
import cn.wandersnail.widget.listview.InflatedViewHolder
import cn.wandersnail.widget.textview.RoundButton

import com.telnevia.basic.debug.AppUtils
import com.telnevia.basic.model.entity.User
import com.telnevia.basic.ui.activity.BaseActivity
import com.telnevia.data.remote.CloudRequester
import com.telnevia.data.remote.entity.ActivityItem
import com.telnevia.data.remote.entity.BaseResponse
import com.telnevia.data.remote.entity.Feedback
import com.telnevia.data.remote.entity.FileVerInfo
import com.telnevia.data.remote.entity.SkillTutorial
import com.telnevia.gimbalCamera.ViewIds
import com.manfrotto.gimbal.R

import com.wang.avi.AVLoadingIndicatorView

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import java.io.File

import okhttp3.Response

class ServerInterfaceTestActivity : BaseActivity() {
    /**
     * Created in onCreate and used for redraws after each state change; the safe-call uses in
     * updateItemState skip the redraw while it is still null.
     */
    private var adapter: ServerInterAdapter? = null
    /**
     * Row order is fixed by onCreate and matches the indexes used in startTest, so adding or
     * reordering rows means changing both places.
     */
    private val items = arrayListOf<TestItem>()
    /**
     * Read once when the activity is built: it uses the logged-in user's uniqueId, or the fixed
     * test address when nobody is logged in. Every request in this screen sends this value.
     */
    private val userEmail = User.loginedInUser?.uniqueId ?: "tester@mail.example"
    private val cloudRequester = CloudRequester()
    /**
     * Holds every pending request and upload so cancel() can stop them in one call.
     */
    private val disposables = CompositeDisposable()

    /**
     * Left empty, so this screen makes no changes to the passed config.
     */
    override fun configureStatusBar(config: ImmersiveConfig) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_server_interface_test)
        // The adapter is built before the rows are added below, so the list fills in when it is
        // first laid out.
        adapter = ServerInterAdapter(this, items)
        findViewById<ListView>(ViewIds.Id.lv).adapter = adapter
        findViewById<RoundButton>(ViewIds.Id.btnStart).setOnClickListener {
            startTest()
        }
        items.add(TestItem("注册/登录"))
        items.add(TestItem("上传用户头像"))
        items.add(TestItem("获取用户头像"))
        items.add(TestItem("查询文件信息"))
        items.add(TestItem("提交意见反馈"))
        items.add(TestItem("查询意见反馈"))
        items.add(TestItem("查询技巧"))
        items.add(TestItem("查询教程"))
        items.add(TestItem("查询活动"))
        items.add(TestItem("获取启动页图片地址"))
    }

    override fun onDestroy() {
        // Pending callbacks are cancelled before the base teardown, so they do not update rows of
        // an activity that is going away.
        cancel()
        super.onDestroy()
    }

    private fun startTest() {
        // Clears requests left from an earlier run, so an old callback cannot overwrite a row
        // after it has been reset to loading.
        cancel()
        // State 3 makes every row show its spinner until its request reports back.
        items.forEach { it.state = 3 }
        adapter?.notifyDataSetChanged()
        requestLogin(items[0])
        uploadUserAvatar(items[1])
        requestAccountInfo(items[2])
        requestFileVersion(items[3])
        requestSubmitFeedback(items[4])
        requestFeedbackQuery(items[5])
        requestSkillList(items[6])
        requestTutorialList(items[7])
        requestActivityList(items[8])
        requestLaunchImage(items[9])
    }

    /**
     * 注册/登录
     */
    private fun requestLogin(item: TestItem) {
        val params = HashMap<String, Any>()
        // Only this request gets the shared app info fields; the other requests build their params
        // without them.
        cloudRequester.fillAppInfoParams(params)
        params["action"] = 1001
        params["mail"] = userEmail
        // The language is fixed at 1 here, while the other requests choose it from the locale.
        params["lang"] = 1
        addDisposable(cloudRequester.post(params, JsonResponseConverter(BaseResponse::class.java), object : RequestCallback<BaseResponse?> {
            override fun onSuccess(response: Response, result: BaseResponse?) {
                updateItemState(item, 1)
            }

            override fun onError(e: Throwable) {
                updateItemState(item, 2)
            }
        }))
    }

    /**
     * 上传用户头像
     */
    private fun uploadUserAvatar(item: TestItem) {
        val projection = arrayOf(
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.DATE_ADDED,
            MediaStore.Images.ImageColumns.DATE_MODIFIED,
            MediaStore.Images.ImageColumns.SIZE,
            MediaStore.Images.ImageColumns.MIME_TYPE,
            MediaStore.Images.ImageColumns.ORIENTATION
        )
        val sort = "${MediaStore.Images.ImageColumns.DATE_MODIFIED} desc"
        // Images are sorted by last-modified time, newest first, so the loop picks the newest
        // image that qualifies. A null cursor leaves last as null.
        val cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, sort)
        var last: File? = null
        if (cursor != null) {
            while (cursor.moveToNext()) {
                val dataIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
                // The SIZE constant comes from the Video table but is used as a column name on the
                // image cursor.
                val sizeIndex = cursor.getColumnIndex(MediaStore.Video.Media.SIZE)
                val size = cursor.getLong(sizeIndex)
                //上传文件大小不能超过200K(204800字节)
                if (size < 200 * 1024) {
                    var data = cursor.getString(dataIndex)
                    if (data.startsWith("content://") || data.startsWith("file://")) {
                        // A path that cannot be resolved becomes an empty string, which fails the
                        // exists check below, so the loop moves on to the next image.
                        data = FileUtils.getFileRealPath(this, data) ?: ""
                    }
                    val f = File(data)
                    if (f.exists()) {
                        last = f
                        // Stops at the first usable file; the cursor is still closed after the
                        // loop.
                        break
                    }
                }
            }
            cursor.close()
        }
        // If no image passes the checks, nothing is uploaded and this row stays in state 3
        // (loading).
        if (last != null) {
            // For the upload, the action code goes in the query string instead of the form params.
            val url = "${CloudRequester.baseUrl}?action=1007"
            // Sent as multipart: the image goes in the "file" part and the address goes in a
            // separate text part.
            val info = UploadInfo<BaseResponse>(url, mapOf("file" to last))
            info.paramParts = mapOf("mailaddress" to userEmail)
            info.converter = JsonResponseConverter(BaseResponse::class.java)
            val worker = EasyHttp.enqueueUpload(info, object : UploadListener<BaseResponse> {
                override fun onStateChange(state: TaskInfo.State, e: Throwable?) {
                    // Switches on the task info's own state: ERROR and CANCEL count as failure,
                    // COMPLETED as a pass, and any other state leaves the row unchanged.
                    when (info.state) {
                        TaskInfo.State.ERROR, TaskInfo.State.CANCEL -> {
                            updateItemState(item, 2)
                        }
                        TaskInfo.State.COMPLETED -> {
                            updateItemState(item, 1)
                        }
                        else -> {
                        }
                    }
                }

                override fun onProgress(taskId: String, length: Long, total: Long) {}
                override fun onResponseBodyParse(response: Response, result: BaseResponse?) {}
            })
            // The upload handle is added to the same set as the other requests, so cancel() stops
            // it as well.
            addDisposable(worker)
        }
    }

    /**
     * 获取用户头像
     */
    private fun requestAccountInfo(item: TestItem) {
        // An immutable map holding only the address and action code.
        val params = mapOf("mail" to userEmail, "action" to 1008)
        addDisposable(cloudRequester.post(params, JsonResponseConverter(BaseResponse::class.java), object : RequestCallback<BaseResponse?> {
            override fun onSuccess(response: Response, result: BaseResponse?) {
                updateItemState(item, 1)
            }

            override fun onError(e: Throwable) {
                updateItemState(item, 2)
            }
        }))
    }

    /**
     * 查询文件信息
     */
    private fun requestFileVersion(item: TestItem) {
        val productId = "AK2000"
        val type = "GIMBAL"
        val fid = -1
        // The fixed product code, type and an fid of -1 are passed straight to the requester's own
        // file info call.
        addDisposable(cloudRequester.getFileVerInfo(productId, type, fid, true, object : RequestCallback<FileVerInfo?> {
            override fun onSuccess(response: Response, result: FileVerInfo?) {
                updateItemState(item, 1)
            }

            override fun onError(e: Throwable) {
                updateItemState(item, 2)
            }
        }))
    }

    /**
     * 提交意见反馈
     */
    private fun requestSubmitFeedback(item: TestItem) {
        val params = HashMap<String, Any>()
        params["action"] = 4001
        params["mail"] = userEmail
        params["content"] = "接口测试接口测试接口测试"
        params["type"] = "AK2000"
        params["fid"] = -1
        params["tid"] = -1
        // Sends 0 when the locale is Simplified Chinese and 1 otherwise; the skill, tutorial and
        // activity requests use the same rule under the key "l".
        params["lang"] = if (AppUtils.isSimplifiedChineseLocale) 0 else 1
        params["app"] = 0
        addDisposable(cloudRequester.post(params, JsonResponseConverter(BaseResponse::class.java), object : RequestCallback<BaseResponse?> {
            override fun onSuccess(response: Response, result: BaseResponse?) {
                updateItemState(item, 1)
            }

            override fun onError(e: Throwable) {
                updateItemState(item, 2)
            }
        }))
    }

    /**
     * 查询意见反馈
     */
    private fun requestFeedbackQuery(item: TestItem) {
        val params = HashMap<String, Any>()
        params["action"] = 4002
        params["mail"] = userEmail
        // Only the conversion type differs from the submit request; success means the response
        // could be read as Feedback.
        addDisposable(cloudRequester.post(params, JsonResponseConverter(Feedback::class.java), object : RequestCallback<Feedback?> {
            override fun onSuccess(response: Response, result: Feedback?) {
                updateItemState(item, 1)
            }

            override fun onError(e: Throwable) {
                updateItemState(item, 2)
            }
        }))
    }

    /**
     * 查询技巧
     */
    private fun requestSkillList(item: TestItem) {
        val params = HashMap<String, Any>()
        params["action"] = 7001
        // Skills and tutorials both use action 7001 and differ only in "t" (3 here, 4 there). Only
        // this one sends the product code "p".
        params["t"] = 3
        params["l"] = if (AppUtils.isSimplifiedChineseLocale) 0 else 1
        params["p"] = "AK2000"
        addDisposable(cloudRequester.post(params, JsonResponseConverter(SkillTutorial::class.java), object : RequestCallback<SkillTutorial?> {
            override fun onSuccess(response: Response, result: SkillTutorial?) {
                updateItemState(item, 1)
            }

            override fun onError(e: Throwable) {
                updateItemState(item, 2)
            }
        }))
    }

    /**
     * 查询教程
     */
    private fun requestTutorialList(item: TestItem) {
        val params = HashMap<String, Any>()
        params["action"] = 7001
        params["t"] = 4
        params["l"] = if (AppUtils.isSimplifiedChineseLocale) 0 else 1
        addDisposable(cloudRequester.post(params, JsonResponseConverter(SkillTutorial::class.java), object : RequestCallback<SkillTutorial?> {
            override fun onSuccess(response: Response, result: SkillTutorial?) {
                updateItemState(item, 1)
            }

            override fun onError(e: Throwable) {
                updateItemState(item, 2)
            }
        }))
    }

    /**
     * 查询活动
     */
    private fun requestActivityList(item: TestItem) {
        // lang:0-中文，1-英文
        val params = HashMap<String, Any>()
        params["action"] = 6001
        params["l"] = if (AppUtils.isSimplifiedChineseLocale) 0 else 1
        addDisposable(cloudRequester.post(params, JsonResponseConverter(ActivityItem::class.java), object : RequestCallback<ActivityItem?> {
            override fun onSuccess(response: Response, result: ActivityItem?) {
                updateItemState(item, 1)
            }

            override fun onError(e: Throwable) {
                updateItemState(item, 2)
            }
        }))
    }


    /**
     * 获取启动页图片地址
     */
    private fun requestLaunchImage(item: TestItem) {
        val params = HashMap<String, Any>()
        params["action"] = 1009
        // Every value is fixed, including "l", so this request does not depend on the device
        // locale.
        params["p"] = "FEIYUONANDROID"
        params["t"] = "LAUNCHIMG"
        params["b"] = 0
        params["s"] = "0x1"
        params["l"] = "CH"
        // The response is read with the same FileVerInfo type used for the file version query.
        addDisposable(cloudRequester.post(params, JsonResponseConverter(FileVerInfo::class.java), object : RequestCallback<FileVerInfo?> {
            override fun onSuccess(response: Response, result: FileVerInfo?) {
                updateItemState(item, 1)
            }

            override fun onError(e: Throwable) {
                updateItemState(item, 2)
            }
        }))
    }

    private fun updateItemState(target: TestItem, state: Int) {
        // run gives a label, so return@run leaves the whole search at the first matching row
        // instead of only skipping one lambda call.
        run {
            items.forEachIndexed { index, testItem ->
                if (testItem == target) {
                    testItem.state = state
                    adapter?.notifyDataSetChanged()
                    return@run
                }
            }
        }
    }

    private fun addDisposable(disposable: Disposable) {
        disposables.add(disposable)
    }

    private fun cancel() {
        // clear() disposes every handle but keeps the set usable, so startTest can add new
        // requests right after calling it.
        disposables.clear()
    }

    /**
     * State codes used by onBind: 0 shows no status, 1 is a pass, 2 is an error and 3 shows the
     * loading spinner.
     */
    private data class TestItem @JvmOverloads constructor(val content: String, var state: Int = 0) {
        override fun toString(): String = "Item(content=$content, state=$state)"
    }

    private inner class ServerInterAdapter(context: Context, list: MutableList<TestItem>) : BaseListAdapter<TestItem>(context, list) {
        override fun createViewHolder(position: Int): BaseViewHolder<TestItem> {
            // Each holder inflates its own row view; createViewHolder does not use the position.
            return object : InflatedViewHolder<TestItem>(context, R.layout.item_server_inter_test) {
                private val tvContent: TextView = getView(com.telnevia.data.R.id.tvContent)
                private val loadingView: AVLoadingIndicatorView = getView(R.id.loadingView)
                private val tvState: TextView = getView(R.id.tvState)

                init {
                    loadingView.setIndicatorColor(ContextCompat.getColor(this@ServerInterAdapter.context, com.telnevia.data.R.color.text_color_blue))
                    // The spinner is started once per holder; onBind shows or hides it for each
                    // row.
                    loadingView.show()
                }

                override fun onBind(item: TestItem, position: Int) {
                    tvContent.text = item.content
                    // Hidden by default and shown again only for state 3, so a reused row does not
                    // keep a spinner from its old item.
                    loadingView.visibility = View.GONE
                    var state = ""
                    when (item.state) {
                        1 -> {
                            // The hex literal is larger than Int.MAX_VALUE, so Kotlin makes it a
                            // Long; toInt() keeps the bit pattern as an ARGB color with full
                            // alpha.
                            val color = 0xff0bbf43.toInt()
                            tvState.setTextColor(color)
                            state = "通过"
                        }
                        2 -> {
                            val color = 0xffff1945.toInt()
                            tvState.setTextColor(color)
                            state = "错误"
                        }
                        3 -> {
                            loadingView.visibility = View.VISIBLE
                        }
                    }
                    // States 0 and 3 leave the text empty, so any color left over from an earlier
                    // bind cannot be seen.
                    tvState.text = state
                }
            }
        }
    }
}
