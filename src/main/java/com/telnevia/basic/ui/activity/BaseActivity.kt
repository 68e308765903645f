/*
 * Base activity for every screen. attachBaseContext swaps in a context whose configuration carries
 * a stored locale or the application default, so resources load in that language. Each
 * setContentView overload nests the caller's content inside the shared activity_base layout, whose
 * status bar views the setters below resize and recolor, and binds a TitleBar back button if one
 * is present. onCreate makes the status bar transparent and immersive unless configureStatusBar
 * turns this off. The class also drops explicit starts of an activity that is already tracked,
 * routes volume-up to hooks, and offers dialog helpers and a view cache.
 */
package com.telnevia.basic.ui.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.LocaleList
import android.view.KeyEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import cn.wandersnail.commons.base.AppHolder
import cn.wandersnail.commons.util.UiUtils
import cn.wandersnail.widget.dialog.DefaultAlertDialog
import com.telnevia.basic.BaseApplication
import com.telnevia.basic.R
import com.telnevia.basic.debug.DeviceUtils
import com.telnevia.basic.widget.TitleBar
import java.util.Locale

abstract class BaseActivity : AppCompatActivity() {
    /**
     * Both are assigned only in setContentView, so the status bar setters throw a
     * NullPointerException if they are called before any content is set.
     */
    private var statusBarBg: View? = null
    private var statusBarFg: View? = null
    /**
     * True from onStart until onStop.
     */
    var started = false
    protected val statusBarConfig = ImmersiveConfig()

    fun setStatusBarBgResource(res: Int) {
        statusBarBg!!.setBackgroundResource(res)
    }

    fun setStatusBarVisible(visible: Boolean) {
        setViewStatusBarHeight(statusBarBg!!, visible)
        setViewStatusBarHeight(statusBarFg!!, visible)
    }

    private fun setViewStatusBarHeight(view: View, visible: Boolean) {
        val lp = view.layoutParams
        lp.height = if (visible) UiUtils.getStatusBarHeight() else 0
        view.layoutParams = lp
    }

    fun setStatusBarBgColor(color: Int) {
        statusBarBg!!.setBackgroundColor(color)
    }

    fun setStatusBarColor(color: Int) {
        statusBarBg!!.setBackgroundColor(color)
        statusBarFg!!.setBackgroundColor(color)
    }

    fun setStatusBarFgResource(res: Int) {
        statusBarFg!!.setBackgroundResource(res)
    }

    fun setStatusBarFgColor(color: Int) {
        statusBarFg!!.setBackgroundColor(color)
    }

    private fun applyCutoutPadding() {
        // Only devices that report this system feature get the padding; on other devices the root
        // view is left untouched.
        if (packageManager.hasSystemFeature("com.oppo.feature.screen.heteromorphism")) {
            findViewById<View>(R.id.baseRootView)?.let {
                it.setBackgroundColor(Color.BLACK)
                val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
                val display = wm.defaultDisplay

                val rotation =
                        display.rotation     //  Surface.ROTATION_0  Surface.ROTATION_90横屏
                val cutoutY = UiUtils.getStatusBarHeight()
                // In landscape the status bar height becomes the left and right inset, so the
                // black root background shows on both sides; for example, a 24px bar gives padding
                // (24, 0, 24, 0). Portrait resets the padding to zero, which undoes it after a
                // rotation back.
                if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                    it.setPadding(cutoutY, 0, cutoutY, 0)
                } else {
                    it.setPadding(0, 0, 0, 0)
                }
            }
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        var context: Context? = newBase
        //language类型 ”en“，country类型为”US“
        if (newBase != null) {
            val mmkvLocaleInfo = DeviceUtils.getMmkv().decodeString("locale_info")
            // Only letters, a hyphen, then letters pass: "en-US" becomes Locale("en", "US") and
            // "en-" gives an empty country, while null or "en_US" falls back to the application
            // locale.
            var myLocale = if (mmkvLocaleInfo != null && mmkvLocaleInfo.matches("[a-zA-Z]*-[a-zA-Z]*".toRegex())) {
                mmkvLocaleInfo.split("-").let {
                    Locale(it[0], it[1])
                }
            } else {
                BaseApplication.getInstance().locale
            }
            val resources: Resources = newBase.resources
            val config: Configuration = resources.configuration
            val sdkInt = Build.VERSION.SDK_INT
            config.setLocale(myLocale)
            // From Android N the whole locale list is set as well, both as the default and on the
            // configuration.
            if (sdkInt >= Build.VERSION_CODES.N) {
                val localeList = LocaleList(myLocale)
                LocaleList.setDefault(localeList)
                config.setLocales(localeList)
            }
            // Passing this context to super makes the activity's resources resolve in the chosen
            // locale; a null newBase is passed on unchanged.
            context = newBase.createConfigurationContext(config)
        }

        super.attachBaseContext(context)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        applyCutoutPadding()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before enabled is read, so a subclass can switch immersion off here.
        configureStatusBar(statusBarConfig)
        supportActionBar?.hide()
        if (statusBarConfig.enabled) {
            val decorView: View = window.decorView
            // Content extends under the status bar, and the bar itself becomes transparent so
            // whatever is drawn there shows through.
            val option: Int = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            decorView.systemUiVisibility = option
            window.statusBarColor = Color.TRANSPARENT
        }
    }

    protected abstract fun configureStatusBar(config: ImmersiveConfig)

    override fun setContentView(view: View) {
        // The base layout becomes the real content view, and the caller's view fills its container
        // with MATCH_PARENT in both directions.
        super.setContentView(layoutInflater.inflate(R.layout.activity_base, null))
        findViewById<FrameLayout>(R.id.baseContentContainer).addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        statusBarBg = findViewById(R.id.statusBarBg)
        statusBarFg = findViewById(R.id.statusBarFg)
        initViews()
    }

    override fun setContentView(view: View, params: ViewGroup.LayoutParams) {
        // The caller's params apply to the caller's view, while the base layout itself always
        // matches the window.
        super.setContentView(layoutInflater.inflate(R.layout.activity_base, null), ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        findViewById<FrameLayout>(R.id.baseContentContainer).addView(view, params)
        statusBarBg = findViewById(R.id.statusBarBg)
        statusBarFg = findViewById(R.id.statusBarFg)
        initViews()
    }

    override fun setContentView(layoutResID: Int) {
        // Inflating with the container as root attaches the layout directly. In all three
        // overloads the status bar views and title bar are looked up only after the content is in
        // place, because findViewById searches the whole window.
        super.setContentView(R.layout.activity_base)
        val container = findViewById<FrameLayout>(R.id.baseContentContainer)
        layoutInflater.inflate(layoutResID, container)
        statusBarBg = findViewById(R.id.statusBarBg)
        statusBarFg = findViewById(R.id.statusBarFg)
        initViews()
    }

    private fun initViews() {
        initTitleBar()
    }

    private fun initTitleBar() {
        val titleBar = findViewById<View>(R.id.titleBar)
        // The title bar may come from the caller's layout; any other view type that has this id is
        // ignored.
        if (titleBar is TitleBar) {
            titleBar.bindBackButton(this)
        }
    }

    override fun startActivity(intent: Intent) {
        // Only explicit intents are checked: when AppHolder already holds an activity of the
        // target class, the start is dropped silently, while intents without a component always go
        // through. Only this single-argument overload performs the check.
        val flag = intent.component?.let {
            //重复启动同一Activity
            AppHolder.getInstance().getActivity(it.className) != null
        } ?: false
        if (flag) {
            return
        }
        super.startActivity(intent)
    }


    class ImmersiveConfig {
        /**
         * Defaults to immersive; subclasses set it to false in configureStatusBar.
         */
        var enabled = true
    }

    open fun onVolumeUpPressed() {

    }

    open fun onVolumeUpReleased() {

    }

    /**
     * Returning true consumes the volume-up key, so the system does not change the volume; all
     * other keys go to the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> {//音量加
                onVolumeUpPressed()
                return true
            }
            else -> return super.onKeyDown(keyCode, event)
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> {//音量加
                onVolumeUpReleased()
                true
            }
            else -> super.onKeyUp(keyCode, event)
        }
    }

    override fun onStart() {
        super.onStart()
        started = true
        applyCutoutPadding()
    }

    override fun onStop() {
        started = false
        super.onStop()
    }

    companion object {
        fun showAlertDialog(activity: Activity, msgResId: Int, btnNegativeTextResId: Int, btnPositiveTextResId: Int, listener: View.OnClickListener?): DefaultAlertDialog {
            return showAlertDialog(
                    activity,
                    activity.getString(msgResId),
                    activity.getString(btnNegativeTextResId),
                    activity.getText(btnPositiveTextResId),
                    listener
            )
        }

        fun showAlertDialog(activity: Activity, msg: CharSequence, btnNegativeText: CharSequence, btnPositiveText: CharSequence, listener: View.OnClickListener?): DefaultAlertDialog {
            // The dialog is already showing when it is returned, and its negative button gets no
            // listener.
            val dialog = DefaultAlertDialog(activity).apply {
                setMessage(msg)
                setNegativeButton(btnNegativeText, null)
                setPositiveButton(btnPositiveText, listener)
                show()
            }
            return dialog
        }

        fun showMsgDialog(activity: Activity, msgResId: Int, btnTextResId: Int, listener: View.OnClickListener?): DefaultAlertDialog {
            return showMsgDialog(
                    activity,
                    activity.getString(msgResId),
                    activity.getString(btnTextResId),
                    listener
            )
        }

        fun showMsgDialog(activity: Activity, msg: CharSequence, btnText: CharSequence, listener: View.OnClickListener?): DefaultAlertDialog {
            val dialog = DefaultAlertDialog(activity).apply {
                setMessage(msg)
                setPositiveButton(btnText, listener)
                show()
                setCancelable(false)
            }
            return dialog
        }
    }

    /**
     * Created lazily; nothing in this class clears it, so entries keep pointing at old views after
     * another setContentView until clearViewCache is called.
     */
    private var viewCache: HashMap<Int, View>? = null

    open fun findCachedView(id: Int): View? {
        val cache = viewCache ?: HashMap<Int, View>().also { viewCache = it }
        return cache[id] ?: findViewById<View>(id)?.also { cache[id] = it }
    }

    open fun clearViewCache() {
        viewCache?.clear()
    }

}
