/*
 * Lists discovered Bluetooth devices as rounded, tappable rows that show a product image and the
 * device name. Tapping a row passes that row's device to the presenter to connect. Each bind
 * stores the device in the image view's tag, and the click handler reads it from there. If the
 * presenter says the system already holds a connection to the device, a dialog that cannot be
 * cancelled asks first. The user can connect anyway, or open Bluetooth settings, which also clears
 * the presenter's connected devices.
 */
package com.telnevia.gimbal.ui.adapter

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import cn.wandersnail.commons.helper.SolidDrawableBuilder
import cn.wandersnail.commons.util.UiUtils
import cn.wandersnail.widget.dialog.DefaultAlertDialog
import cn.wandersnail.widget.listview.BaseListAdapter
import cn.wandersnail.widget.listview.BaseViewHolder

import com.telnevia.gimbal.R
import com.telnevia.gimbal.battery.UpdateLogExporter
import com.telnevia.gimbal.contract.ScanContract
import com.telnevia.lib.gimbal.ble.BleDevice

class DiscoveredDeviceListAdapter(private val activity: Activity, private val presenter: ScanContract.Presenter) :
    BaseListAdapter<BleDevice>(activity) {
    override fun createViewHolder(position: Int): BaseViewHolder<BleDevice> {
        return object : BaseViewHolder<BleDevice> {
            private var ivProduct: ImageView? = null
            private var tvName: TextView? = null

            override fun createView(): View {
                val view = View.inflate(context, R.layout.item_discovered_device, null)
                val layoutContent = view.findViewById<View>(R.id.layoutContent)
                // The row background has an 18dp corner radius and is white normally and the bg
                // color while pressed, which gives touch feedback.
                val builder = SolidDrawableBuilder()
                builder.round(UiUtils.dp2pxF(18f))
                builder.setNormalColor(ContextCompat.getColor(context, R.color.white))
                builder.setPressedColor(ContextCompat.getColor(context, R.color.bg))
                layoutContent.background = builder.build()

                ivProduct = view.findViewById(R.id.ivProduct)
                tvName = view.findViewById(R.id.tvName)
                layoutContent.setOnClickListener {
                    // The device is read from the tag when the click happens, so the click acts on
                    // whatever item onBind stored last, not on the item present when the view was
                    // created.
                    val b = ivProduct!!.tag as BleDevice
                    // A device already connected by the system gets a warning before connecting
                    if (presenter.isConnectedBySys(b)) {
                        DefaultAlertDialog(activity)
                            .setMessage(R.string.sys_connected_warn)
                            .setCancelable(false)
                            .setNegativeButton(R.string.connect_anyway) { presenter.connect(b) }
                            .setPositiveButton(R.string.go_to_settings) {
                                // Opening the system Bluetooth settings lets the user deal with
                                // the existing system connection there.
                                activity.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
                                // This runs after the settings screen is launched, so the
                                // presenter's list of connected devices is emptied while the user
                                // is away.
                                presenter.clearConnectedDevices()
                            }
                            .show()
                    } else {
                        presenter.connect(b)
                    }
                }
                return view
            }

            override fun onBind(item: BleDevice, position: Int) {
                // This tag is the only link between the row and its device that the click handler
                // uses.
                ivProduct!!.tag = item
                // The model is mapped to a drawable resource id by
                // UpdateLogExporter.getProductType.
                ivProduct!!.setImageResource(UpdateLogExporter.getProductType(item.properties.model))
                tvName!!.text = item.name
            }
        }
    }
}
