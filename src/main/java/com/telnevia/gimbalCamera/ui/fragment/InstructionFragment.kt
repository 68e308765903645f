/*
 * Hosts a ProgressLoader inside the inflated container, built from the "path" and "url" fragment
 * arguments. It starts loading once the view exists and cancels the loader when the fragment is
 * destroyed.
 */
package com.telnevia.gimbalCamera.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.fragment.app.Fragment

import com.telnevia.gimbalCamera.ViewIds
import com.telnevia.gimbalCamera.ui.view.ProgressLoader
import com.manfrotto.gimbal.R

class InstructionFragment : Fragment() {
    private var pageView: ProgressLoader? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.layout_container, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // pageView stays null if onViewCreated never ran, so the safe call skips cancel.
        pageView?.cancel()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val container = this.requireView().findViewById<FrameLayout>(ViewIds.Id.container)
        // Both arguments must be present. A missing bundle or key throws through !! before any
        // loader is created.
        val path = arguments!!.getString("path")!!
        val url = arguments!!.getString("url")!!
        pageView = ProgressLoader(container, path, url)
        pageView!!.load()
    }
}
