/*
 * The mine tab. On view creation it shows the account and version, wires the entries, and starts
 * the presenter's data load and camera-info e-mail. The avatar flow: the avatar opens a
 * camera-or-album choice; the result goes to handleImageSelectResult; navigateToCrop starts the
 * crop; and the crop result goes to handleCropResult. The presenter then answers with setAvatar or
 * showAvatarUpdateFail. The three request codes keep these results apart in onActivityResult.
 */
package com.telnevia.gimbalCamera.ui.fragment

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import cn.wandersnail.commons.util.ToastUtils
import com.bumptech.glide.Glide
import com.telnevia.basic.mvp.BaseMvpFragment
import com.telnevia.basic.ui.dialog.LoadDialog
import com.telnevia.data.remote.entity.ActivityItem
import com.telnevia.gimbalCamera.R
import com.telnevia.gimbalCamera.contract.MineContract
import com.telnevia.gimbalCamera.presenter.MinePresenter
import com.telnevia.gimbalCamera.ui.activity.AboutActivity
import com.telnevia.gimbalCamera.ui.activity.ActivityCenterActivity
import com.telnevia.gimbalCamera.ui.activity.HelpAndFeedback
import com.telnevia.gimbalCamera.ui.activity.SettingsActivity
import com.telnevia.gimbalCamera.ui.activity.WebViewActivity

/**
 * The mine tab: the account with its avatar (taken or picked, cropped and uploaded), the newest
 * activity, the version and the entries to the other screens.
 */
class MineFragment : BaseMvpFragment<MineContract.View, MineContract.Presenter>(), MineContract.View {
    /**
     * Keeps the last dialog shown so that hideLoading can dismiss it.
     */
    private var loadDialog: LoadDialog? = null

    override fun createPresenter(): MineContract.Presenter = MinePresenter(this)

    override fun getLayoutId(): Int = R.layout.fragment_mine

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The account and version are read once, each time the view is created.
        view.findViewById<TextView>(R.id.tvAccount).text = presenter.getAccount()
        view.findViewById<TextView>(R.id.tvVersion).text = presenter.getVersionName()
        view.findViewById<View>(R.id.ivAvatar).setOnClickListener { selectAvatar() }
        view.findViewById<View>(R.id.layoutActivity).setOnClickListener {
            // The presenter's newest activity supplies the page address and title for
            // WebViewActivity.
            val cell = presenter.getNewestActivity()
            startActivity(Intent(requireContext(), WebViewActivity::class.java).putExtra("url", cell.url).putExtra("title", cell.title))
        }
        view.findViewById<View>(R.id.itemActivityCenter).setOnClickListener {
            startActivity(Intent(requireContext(), ActivityCenterActivity::class.java))
        }
        view.findViewById<View>(R.id.itemHelp).setOnClickListener {
            startActivity(Intent(requireContext(), HelpAndFeedback::class.java))
        }
        view.findViewById<View>(R.id.itemAbout).setOnClickListener {
            startActivity(Intent(requireContext(), AboutActivity::class.java))
        }
        view.findViewById<View>(R.id.itemSettings).setOnClickListener {
            startActivity(Intent(requireContext(), SettingsActivity::class.java))
        }
        // Both calls run on every view creation, so each recreation loads again and sends the
        // e-mail again.
        presenter.loadData()
        presenter.sendCameraInfoEmail()
    }

    private fun selectAvatar() {
        AlertDialog.Builder(requireContext())
            .setItems(arrayOf(getString(R.string.app_take_photo), getString(R.string.app_pick_from_album))) { _, which ->
                if (which == 0) {
                    startForResult(presenter.getImageByTaskPhotoIntent(), REQUEST_TAKE_PHOTO)
                } else {
                    startForResult(presenter.getSelectImageFromAlbumIntent(), REQUEST_ALBUM)
                }
            }.show()
    }

    private fun startForResult(intent: Intent, requestCode: Int) {
        // If no app handles the intent, the user sees the avatar-failure toast instead of a crash.
        try {
            startActivityForResult(intent, requestCode)
        } catch (e: ActivityNotFoundException) {
            showAvatarUpdateFail()
        }
    }

    /**
     * Overrides Fragment.onActivityResult, which the platform marks deprecated, so the same mark
     * is repeated here.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Canceled or failed results are dropped for all three request codes.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        when (requestCode) {
            // The flag tells the presenter whether the image came from the camera. data is passed
            // as given, even if it is null.
            REQUEST_TAKE_PHOTO, REQUEST_ALBUM -> presenter.handleImageSelectResult(requestCode == REQUEST_TAKE_PHOTO, data)
            REQUEST_CROP -> presenter.handleCropResult()
        }
    }

    /**
     * The crop reports back under REQUEST_CROP, which routes its result to handleCropResult.
     */
    override fun navigateToCrop(intent: Intent) {
        startForResult(intent, REQUEST_CROP)
    }

    /**
     * These are layout values, not measured sizes: a MATCH_PARENT width comes back as -1 and
     * WRAP_CONTENT as -2.
     */
    override fun getAvatarViewSize(): IntArray {
        val params = requireView().findViewById<View>(R.id.ivAvatar).layoutParams
        return intArrayOf(params.width, params.height)
    }

    override fun setAvatar(bitmap: Bitmap) {
        // Skips the update if the cached view is not found.
        findCachedView(R.id.ivAvatar)?.let { (it as ImageView).setImageBitmap(bitmap) }
    }

    override fun showNewestActivity(cell: ActivityItem.Cell) {
        // Returns without showing anything when the layout is not found; otherwise it makes the
        // layout visible.
        val layout = findCachedView(R.id.layoutActivity) ?: return
        layout.visibility = View.VISIBLE
        layout.findViewById<TextView>(R.id.tvTitle).text = cell.title
        // Glide.with(this) ties the thumbnail load to this fragment's lifecycle.
        Glide.with(this).load(cell.thumbnail).into(layout.findViewById(R.id.ivBg))
    }

    override fun showNotLoggedInPrompt() = ToastUtils.showShort(R.string.app_not_logged_in)

    override fun showAvatarUpdateFail() = ToastUtils.showShort(R.string.app_avatar_update_failed)

    // The report of the camera configuration goes by e-mail unseen; nothing is shown of its result.
    override fun onCameraInfoSendResult(success: Boolean) {
    }

    // MinePresenter's version check is empty, so nothing calls these prompts yet.
    override fun showNewVersionInfoPrompt() {
    }

    override fun versionNewest() {
    }

    override fun showLoading() {
        // Only the latest dialog is kept for hideLoading to dismiss.
        loadDialog = LoadDialog(requireActivity()).also { it.show() }
    }

    override fun hideLoading() {
        loadDialog?.dismiss()
    }

    /**
     * The three request codes must stay different, or onActivityResult would send a result down
     * the wrong branch.
     */
    private companion object {
        const val REQUEST_TAKE_PHOTO = 1
        const val REQUEST_ALBUM = 2
        const val REQUEST_CROP = 3
    }
}
