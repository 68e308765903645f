/*
 * Shows the service outlet list through the MVP base class, which gets its presenter from
 * createPresenter. Each onStart asks the presenter for data. The presenter drives showLoading and
 * hideLoading, which toggle one LoadDialog, and delivers items through updateData, which passes
 * them on to the list adapter.
 */
package com.telnevia.gimbalCamera.ui.activity

import android.os.Bundle
import android.widget.ListView
import com.telnevia.basic.mvp.BaseMvpActivity
import com.telnevia.basic.ui.activity.BaseActivity
import com.telnevia.basic.ui.dialog.LoadDialog
import com.telnevia.gimbalCamera.ViewIds
import com.telnevia.gimbalCamera.contract.ServiceOutletsContract
import com.telnevia.gimbalCamera.model.entity.HelpProductList
import com.telnevia.gimbalCamera.presenter.ServiceOutletsPresenter
import com.telnevia.gimbalCamera.ui.adapter.ServiceOutletListAdapter
import com.manfrotto.gimbal.R

class ServiceOutletsActivity : BaseMvpActivity<ServiceOutletsContract.View, ServiceOutletsContract.Presenter>(),
    ServiceOutletsContract.View {
    /**
     * Created in onCreate; until then the safe calls in updateData make any delivery do nothing.
     */
    private var adapter: ServiceOutletListAdapter? = null
    /**
     * Shared by showLoading and hideLoading, so both act on the same dialog instance.
     */
    private var loadDialog: LoadDialog? = null

    override fun configureStatusBar(parameter: BaseActivity.ImmersiveConfig) {

    }

    override fun createPresenter(): ServiceOutletsContract.Presenter = ServiceOutletsPresenter(this)

    override fun hideLoading() {
        loadDialog?.dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_service_outlets)
        adapter = ServiceOutletListAdapter(this)
        findViewById<ListView>(ViewIds.id.lv).adapter = adapter
        loadDialog = LoadDialog(this)
    }

    override fun onStart() {
        super.onStart()
        // Runs on every onStart, not just the first, so returning to this screen reloads the list.
        presenter.loadData()
    }

    override fun showLoading() {
        loadDialog?.show()
    }

    override fun updateData(data: MutableList<HelpProductList.HelpItem>) {
        // Appends one default-constructed HelpItem to the list it receives, so the adapter always
        // gets one more entry than the presenter sent: three outlets reach refresh as four items.
        data.add(HelpProductList.HelpItem())
        adapter?.refresh(data)
    }
}
