/*
 * Drives a BaseMvpActivity through Robolectric's lifecycle to see when its BasePresenter attaches
 * and detaches under two AttachPolicy values taken from the intent. With the default, it attaches
 * on create and detaches on destroy. With ONRESUME_ONPAUSE it follows resume and pause and ignores
 * a manual attachView. The CountingModel's count shows detaching also calls the model's destory.
 */
package com.telnevia.basic.mvp

import android.os.Bundle
import com.telnevia.basic.BaseApplication
import com.telnevia.basic.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = BaseApplication::class)
class BasePresenterTest {
    /**
     * An object, so its count outlives a single test; resetModel sets it back to 0 before each
     * one.
     */
    object CountingModel : IModel {
        var destroyed = 0

        override fun destory() {
            destroyed++
        }
    }

    /** A screen whose presenter follows the policy given in its intent. */
    class ScreenActivity : BaseMvpActivity<IView, BasePresenter<IView, IModel>>(), IView {
        override fun createPresenter() = BasePresenter<IView, IModel>(this, CountingModel)

        /**
         * A missing extra falls back to ONCREATE_ONDESTROY; any other string must name an
         * AttachPolicy constant, or valueOf throws.
         */
        override fun getAttachPolicy(): IPresenter.AttachPolicy =
            IPresenter.AttachPolicy.valueOf(intent.getStringExtra("policy") ?: "ONCREATE_ONDESTROY")

        override fun configureStatusBar(config: ImmersiveConfig) {}

        override fun onCreate(savedInstanceState: Bundle?) {
            // The theme is set before super.onCreate, since Android needs it before any view is
            // created.
            setTheme(R.style.AppTheme)
            super.onCreate(savedInstanceState)
        }

        override fun showLoading() {}

        override fun hideLoading() {}

        fun presenter() = presenter
    }

    @Before
    fun resetModel() {
        CountingModel.destroyed = 0
    }

    @Test
    fun attachesWhenTheScreenIsCreatedAndDetachesWhenItIsDestroyed() {
        val controller = Robolectric.buildActivity(ScreenActivity::class.java).create()
        val presenter = controller.get().presenter()
        assertTrue(presenter.isAttached)
        assertSame(controller.get(), presenter.view)

        controller.start().resume().pause().stop().destroy()
        assertFalse(presenter.isAttached)
        // Destroying the screen detached the presenter and destroyed the model once.
        assertEquals(1, CountingModel.destroyed)
    }

    @Test
    fun aResumePolicyFollowsResumeAndPauseAndIgnoresManualCalls() {
        val intent = android.content.Intent(BaseApplication.getInstance(), ScreenActivity::class.java)
            .putExtra("policy", "ONRESUME_ONPAUSE")
        val controller = Robolectric.buildActivity(ScreenActivity::class.java, intent).create().start()
        val presenter = controller.get().presenter()
        assertFalse(presenter.isAttached)
        presenter.attachView()
        // While the screen is only started, attachView does nothing under this policy.
        assertFalse(presenter.isAttached)

        controller.resume()
        assertTrue(presenter.isAttached)
        controller.pause()
        assertFalse(presenter.isAttached)
        // Pause both detached the presenter and destroyed the model, yet the next resume attaches
        // again.
        assertEquals(1, CountingModel.destroyed)
        controller.resume()
        assertTrue(presenter.isAttached)
        controller.pause().stop().destroy()
    }
}
