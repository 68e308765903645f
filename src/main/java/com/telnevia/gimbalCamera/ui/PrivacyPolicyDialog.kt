/*
 * Shows a non-cancelable dialog that asks the user to accept or refuse the privacy policy and
 * reports the answer through a callback. Tapping the policy text builds a local HTML page on a
 * worker thread. It downloads the remote policy, keeps the ".containers" block, sanitizes it with
 * Jsoup and splices it into an asset template cached as policy.html. Once that file exists it is
 * reused, and the main thread opens it in WebViewActivity.
 */
package com.telnevia.gimbalCamera.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import cn.wandersnail.commons.helper.SolidDrawableBuilder
import cn.wandersnail.commons.util.UiUtils
import cn.wandersnail.widget.dialog.BaseDialog
import com.telnevia.gimbalCamera.ui.activity.WebViewActivity
import com.manfrotto.gimbal.R
import io.reactivex.android.schedulers.AndroidSchedulers
import java.io.File
import java.io.FileOutputStream
import kotlin.concurrent.thread
import org.jsoup.Jsoup
import org.jsoup.safety.Safelist

/**
 * 隐私政策对话框
 */
class PrivacyPolicyDialog(activity: Activity) :
    BaseDialog<PrivacyPolicyDialog>(activity, R.layout.privacy_policy_dialog) {

    private val tvPolicy: TextView = view.findViewById(R.id.tvPolicy)
    private val btnAgree: Button = view.findViewById(R.id.btnAgree)
    private val btnRefuse: Button = view.findViewById(R.id.btnRefuse)

    init {
        // Width is 80% of the screen width, so a 1080 px wide screen gives 864 px; the height
        // wraps the content.
        setSize((UiUtils.getDisplayScreenWidth() * 0.8).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        // The dialog is not cancelable, so the user is expected to answer through the two buttons.
        setCancelable(false)

        // The root view gets a white background with 18 dp rounded corners.
        val builder = SolidDrawableBuilder()
        builder.setNormalColor(Color.WHITE)
        builder.round(UiUtils.dp2pxF(18f))
        view.background = builder.build()

        tvPolicy.setOnClickListener { goPrivacyPolicy(context) }
    }

    /**
     * The buttons get listeners only here, so they do nothing until this is called. The callback
     * runs before dismiss, with true for agree and false for refuse.
     */
    fun setCallback(callback: (agree: Boolean) -> Unit) {
        btnAgree.setOnClickListener {
            callback.invoke(true)
            dismiss()
        }
        btnRefuse.setOnClickListener {
            callback.invoke(false)
            dismiss()
        }
    }


    companion object {
        fun goPrivacyPolicy(context: Context) {
            // Network and file I/O run off the main thread.
            thread {
                val file = File(context.cacheDir, "policy.html")
                try {
                    // An existing cached copy skips the download and template step completely.
                    if (!file.exists()) {
                        val doc = Jsoup.connect("http://www.vendor-cn.example/policy.html").get()
                        val stream = context.assets.open("policy_template.html")
                        var content = String(stream.readBytes())
                        stream.close()
                        val container = doc.select(".containers")
                        // The relaxed safelist with "class" allowed on every element keeps the
                        // page's class attributes. The heading is stripped from the raw HTML
                        // before cleaning.
                        val policyHtml = Jsoup.clean(
                            container.html().replace("<h2>隐私政策</h2>", ""),
                            Safelist.relaxed().addAttributes(":all", "class")
                        )
                        // The cleaned policy takes the place of the template's empty containers
                        // div. If that exact text is absent, the template is written unchanged.
                        content = content.replace(
                            "<div class=\"containers\"></div>",
                            policyHtml
                        )
                        val fos = FileOutputStream(file)
                        try {
                            fos.write(content.toByteArray())
                        } finally {
                            fos.close()
                        }
                    }
                    // The activity is started from the main thread through the RxAndroid
                    // scheduler.
                    AndroidSchedulers.mainThread().scheduleDirect {
                        val intent = Intent(context, WebViewActivity::class.java)
                        intent.putExtra("title", context.getString(R.string.tv_privacy_policy))
                        intent.putExtra("url", "file://${file.path}")
                        context.startActivity(intent)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    file.delete()
                }
            }
        }
    }
}
