/*
 * Shows products as image-only rows from item_product_img_list. Each product's course image is
 * loaded with Glide into the view that createView captured, and a product without helpInfo or a
 * course image URL gets no load.
 */
package com.telnevia.gimbalCamera.ui.adapter

import android.content.Context
import android.view.View
import android.widget.ImageView

import cn.wandersnail.widget.listview.BaseListAdapter
import cn.wandersnail.widget.listview.BaseViewHolder

import com.bumptech.glide.Glide
import com.telnevia.data.remote.entity.ProductInfo
import com.manfrotto.gimbal.R

/**
 * 产品列表适配器
 */
class ProductListAdapter(context: Context, products: List<ProductInfo.Product>) : BaseListAdapter<ProductInfo.Product>(context, products) {
    override fun createViewHolder(position: Int): BaseViewHolder<ProductInfo.Product> {
        return object :BaseViewHolder<ProductInfo.Product>{
            private var ivProduct:ImageView? = null

            override fun createView(): View {
                val view = View.inflate(context, R.layout.item_product_img_list, null)
                ivProduct = view.findViewById(R.id.ivBg)
                return view
            }

            override fun onBind(item: ProductInfo.Product, position: Int) {
                if (item.helpInfo?.courseImageUrl != null) {
                    // The !! is needed because a smart cast does not carry over two reads of the
                    // property; the check above makes helpInfo non-null here unless it changes
                    // between the reads.
                    Glide.with(context).load(item.helpInfo!!.courseImageUrl).into(ivProduct!!)
                }
            }
        }
    }
}
