/*
 * Runs the launcher screen. onCreate shows the splash layout, makes the splash image open the ad
 * link when tapped, and asks the presenter for the splash ad. The other overrides carry out the
 * contract's view side: they set the image, run the privacy and permission dialogs, and move on to
 * home or login. Permission results and activity results are passed on to the presenter, which
 * decides the next step.
 */
package com.telnevia.gimbalCamera.ui.activity

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import com.telnevia.basic.mvp.BaseMvpActivity
import com.telnevia.basic.ui.activity.BaseActivity
import com.telnevia.gimbalCamera.contract.SplashContract
import com.telnevia.gimbalCamera.model.SplashModel
import com.telnevia.gimbalCamera.presenter.SplashPresenter
import com.telnevia.gimbalCamera.ui.PrivacyPolicyDialog
import com.manfrotto.gimbal.R

/**
 * The launcher: the splash image, the privacy notice and permissions on a first run, then home or
 * login as the presenter decides.
 */
class SplashActivity : BaseMvpActivity<SplashContract.View, SplashContract.Presenter>(), SplashContract.View {
    /**
     * An empty value means a tap on the splash image does nothing. setBackgroundImage sets it on
     * the UI thread, which is the thread the click listener reads it on.
     */
    private var adLink = ""

    /**
     * The presenter gets this activity as its view and a new SplashModel.
     */
    override fun createPresenter(): SplashContract.Presenter = SplashPresenter(this, SplashModel())

    override fun configureStatusBar(config: BaseActivity.ImmersiveConfig) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // The link opens in any app that handles ACTION_VIEW for it. If no app handles it,
        // startActivity throws ActivityNotFoundException, which is caught, so the tap is ignored.
        findViewById<ImageView>(R.id.ivSplash).setOnClickListener {
            if (adLink.isNotEmpty()) {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(adLink)))
                } catch (e: ActivityNotFoundException) {
                }
            }
        }
        // The request is made only after the click listener exists, so an ad link that arrives
        // later is already tappable.
        presenter.getSplashAd()
    }

    override fun showPrivacyPolicy(callback: (Boolean) -> Unit) {
        val dialog = PrivacyPolicyDialog(this)
        dialog.setCallback(callback)
        dialog.show()
    }

    override fun setBackgroundImage(path: String, adLink: String) {
        // runOnUiThread lets this be called from any thread, because the view and adLink are only
        // touched on the UI thread.
        runOnUiThread {
            this.adLink = adLink
            // decodeFile returns null for a file it cannot decode, and setImageBitmap(null) then
            // clears the image.
            findViewById<ImageView>(R.id.ivSplash).setImageBitmap(BitmapFactory.decodeFile(path))
        }
    }

    override fun navigateToHomePage() {
        startActivity(Intent(this, HomeActivity::class.java))
        // Finishing removes the splash from the back stack, so Back from home does not return
        // here.
        finish()
    }

    override fun navigateToLoginPage() {
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    /**
     * On a first run the privacy notice comes first: refusing it closes the app, agreeing leads to
     * the permission explanation and then the system's prompts.
     */
    override fun showPermissonsExplainPrompt() {
        showPrivacyPolicy { agree ->
            if (agree) {
                // The presenter's permission check starts only after the explanation is confirmed
                // with OK.
                BaseActivity.showMsgDialog(this, R.string.app_permissions_explain, R.string.app_ok) {
                    presenter.checkAndRequestPermissions()
                }
            } else {
                finish()
            }
        }
    }

    override fun showRequestPermissionDialog() {
        // After a refusal, the retry button runs the same check and request again.
        BaseActivity.showMsgDialog(this, R.string.app_permissions_refused, R.string.app_retry) {
            presenter.checkAndRequestPermissions()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // super runs first, and then the presenter gets the unchanged request code, permissions
        // and results.
        presenter.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the request code is passed on; the result code and data are dropped.
        presenter.onActivityResult(requestCode)
    }

    /**
     * The splash has no loading indicator, so both loading callbacks are empty.
     */
    override fun showLoading() {
    }

    override fun hideLoading() {
    }
}
