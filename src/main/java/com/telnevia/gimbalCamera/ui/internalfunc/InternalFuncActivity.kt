/*
 * Provides a settings screen for internal debug features. Its switches are backed by DebugConfig,
 * and it can switch between the test and production servers, check that the server is reachable,
 * and open a hidden developer section after a ten-second long press, remembered in MMKV. onCreate
 * injects ARouter fields and inflates the layout. It then calls initViews to load switch states
 * from DebugConfig before initTitleBar attaches listeners, so that loading does not fire those
 * listeners.
 */
package com.telnevia.gimbalCamera.ui.internalfunc

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton

import cn.wandersnail.commons.util.SystemUtils
import cn.wandersnail.commons.util.ToastUtils
import cn.wandersnail.http.callback.RequestCallback

import com.alibaba.android.arouter.facade.annotation.Autowired
import com.alibaba.android.arouter.launcher.ARouter
import com.telnevia.basic.debug.DebugConfig
import com.telnevia.basic.ui.activity.BaseActivity
import com.telnevia.data.remote.CloudRequester
import com.telnevia.data.remote.entity.FileVerInfo
import com.telnevia.gimbalCamera.MyApplication
import com.telnevia.router.gimbal.IGimbalModule
import com.manfrotto.gimbal.R
import com.tencent.mmkv.MMKV

import kotlin.jvm.JvmField

import kotlinx.android.synthetic.main.activity_internal_func.*

import okhttp3.Response

/**
 * 内部功能页面
 */
class InternalFuncActivity : BaseActivity() {
    /**
     * Filled by ARouter's inject call in onCreate. It is nullable, so the safe call in the
     * environment listener skips the reload when nothing was injected.
     */
    @JvmField
    @Autowired
    var gimbalModule: IGimbalModule? = null
    /**
     * The same requester serves both the connection test and the app lookup.
     */
    private val cloudRequester = CloudRequester()

    /**
     * 递归遍历一个ViewGroup，设置它所有的子View是否可用
     */
    private fun setAllChildrenEnabled(group: ViewGroup, enabled: Boolean) {
        // Only leaf views are disabled or unchecked; nested ViewGroups are recursed into but keep
        // their own enabled state.
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            if (child is ViewGroup) {
                setAllChildrenEnabled(child, enabled)
            } else {
                // Disabling also unchecks switches, so re-enabling does not restore their earlier
                // checked states.
                if (!enabled && child is CompoundButton) {
                    child.isChecked = false //全部关闭
                }
                child.isEnabled = enabled
            }
        }
    }

    override fun configureStatusBar(parameter: BaseActivity.ImmersiveConfig) {
    }

    private fun initTitleBar() {
        // Turning the master switch off disables every child of layoutInternalFunc and saves the
        // choice through DebugConfig.
        sbInternalFunc.setOnCheckedChangeListener { _, isChecked ->
            setAllChildrenEnabled(layoutInternalFunc, isChecked)
            DebugConfig.setInternalFunctionsEnabled(isChecked)
            if (!isChecked) {
                // Clearing the flag hides the developer section only on the next launch of this
                // screen, because its visibility is not changed here.
                MMKV.defaultMMKV().remove(DEVELOPER_FUNC_KEY)
            }
        }
        sbServerTestEnvironment.setOnCheckedChangeListener { _, isChecked ->
            DebugConfig.setServerTestEnvironment(isChecked)
            // Reloads device properties so they follow the newly selected server.
            gimbalModule?.loadProperties(this) //更新设备配置
        }
        // Any successful reply counts as reachable, even when the result is null.
        tvTestServerConnection.setOnClickListener {
            //访问一个接口
            cloudRequester.getFileVerInfo("AK2000", "GIMBAL", -1, true,
                    object : RequestCallback<FileVerInfo> {
                        override fun onSuccess(response: Response, result: FileVerInfo?) {
                            ToastUtils.showShort("服务器访问成功")
                        }

                        override fun onError(t: Throwable) {
                            ToastUtils.showShort("无法访问服务器")
                        }
                    })
        }
        tvTestServerInterfaces.setOnClickListener {
            //测试服务器的各个接口和功能
            startActivity(Intent(this@InternalFuncActivity,
                    ServerInterfaceTestActivity::class.java))
        }
        tvDownloadLittleSnail.setOnClickListener {
            //下载小蜗牛
            cloudRequester.getFileVerInfo("BTTOOLANDROID", "APK", -1, false,
                    object : RequestCallback<FileVerInfo> {
                        override fun onSuccess(response: Response, result: FileVerInfo?) {
                            // A null or empty result list gives the same toast as a network error.
                            if (result?.result != null && result.result!!.isNotEmpty()) {
                                try {
                                    // Only the first entry's localPath is opened. If no app can
                                    // handle that URI, the exception is caught and nothing is
                                    // shown.
                                    startActivity(Intent(Intent.ACTION_VIEW,
                                            Uri.parse(result.result!![0].localPath)))
                                } catch (e: ActivityNotFoundException) {
                                }
                            } else {
                                ToastUtils.showShort("未查询到小蜗牛的存在")
                            }
                        }

                        override fun onError(t: Throwable) {
                            ToastUtils.showShort("未查询到小蜗牛的存在")
                        }
                    }, CloudRequester.Server.PRODUCTION)
        }
        // The duration is 10000 ms, so the listener fires only after ten seconds of holding.
        longPressView.setOnLongPressDuration(10000) //长按十秒
        longPressView.setOnLongClickListener {
            //执行神秘事件，打开开发人员调试功能
            layoutDeveloperFunc.visibility = View.VISIBLE
            MMKV.defaultMMKV().encode(DEVELOPER_FUNC_KEY, true)
            // Returning true consumes the long press.
            true
        }
        // decodeBool returns false for a missing key, so the section stays hidden until a long
        // press has stored the flag.
        if (MMKV.defaultMMKV().decodeBool(DEVELOPER_FUNC_KEY)) {
            layoutDeveloperFunc.visibility = View.VISIBLE
        }
        tvUpdateLog.setOnClickListener {
            startActivity(Intent(this@InternalFuncActivity, UpdateLogListActivity::class.java))
        }
        tvAddWaterMark.setOnClickListener {
            startActivity(Intent(this, AddWorkMarkActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ARouter.getInstance().inject(this)
        setContentView(R.layout.activity_internal_func)
        initViews()
        initTitleBar()
    }

    fun initViews() {
        // These assignments run before any listener exists, so they neither write DebugConfig nor
        // reload properties.
        sbInternalFunc.isChecked = DebugConfig.isInternalFunctionsEnabled()
        sbServerTestEnvironment.isChecked = DebugConfig.isServerTestEnvironment()
        if (!sbInternalFunc.isChecked) {
            setAllChildrenEnabled(layoutInternalFunc, false)
        }
        //显示当前版本信息
        tvAppType.text = when  {
            // googlePlay is checked first; any channel other than googlePlay or enterprise falls
            // through to 完全版.
            MyApplication.getInstance().isChannel("googlePlay") -> "GooglePlay版"
            MyApplication.getInstance().isChannel("enterprise") -> "企业版"
            else -> "完全版"
        }
        //是否显示小蜗牛
        if (!MyApplication.getInstance().isChannel("full") && !SystemUtils.isRunInDebug(this)) {
            tvDownloadLittleSnail.visibility = View.GONE
        } else {
            tvDownloadLittleSnail.visibility = View.VISIBLE
        }
    }

    companion object {
        /**
         * This key is shared by the long-press handler, the startup visibility check and the
         * master switch-off path.
         */
        private const val DEVELOPER_FUNC_KEY = "mmkv_developer_func"
    }
}
