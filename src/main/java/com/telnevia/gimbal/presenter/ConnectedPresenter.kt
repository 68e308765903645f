/*
 * Keeps the connected page's product image in step with the current device. It refreshes on
 * lifecycle start and whenever the view reports that it is visible.
 */
package com.telnevia.gimbal.presenter

import androidx.lifecycle.LifecycleOwner
import com.telnevia.basic.mvp.IModel
import com.telnevia.gimbal.GimbalModule
import com.telnevia.gimbal.battery.UpdateLogExporter
import com.telnevia.gimbal.contract.ConnectedContract

class ConnectedPresenter(view: ConnectedContract.View) : BaseScanPresenter<ConnectedContract.View, IModel>(view, null), ConnectedContract.Presenter {

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        refreshProductImage()
    }

    override fun onViewVisible() {
        refreshProductImage()
    }

    /**
     * Does nothing when there is no current device or it is not connected, leaving the previous
     * image in place.
     */
    private fun refreshProductImage() {
        GimbalModule.instance.currentDevice?.takeIf { it.isConnected }?.let {
            view?.updateProductImage(UpdateLogExporter.getProductType(it.properties.model))
        }
    }
}
