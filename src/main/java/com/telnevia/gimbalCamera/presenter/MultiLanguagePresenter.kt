/*
 * Offers the app's language choices and stores the chosen tag under "locale_info" in
 * DeviceUtils.mmkv; a missing key means follow the system language. loadData builds the list with
 * the stored tag checked, and onCreate passes that list to the view. save writes or clears the
 * key, then closes every activity except HomeActivity and recreates it so the new language takes
 * effect.
 */
package com.telnevia.gimbalCamera.presenter

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import cn.wandersnail.commons.base.AppHolder
import cn.wandersnail.commons.base.entity.CheckableItem
import com.telnevia.basic.debug.DeviceUtils
import com.telnevia.basic.mvp.BasePresenter
import com.telnevia.basic.mvp.IModel
import com.telnevia.gimbalCamera.contract.MultiLanguageContract
import com.telnevia.gimbalCamera.model.entity.LocaleItem
import com.telnevia.gimbalCamera.ui.activity.HomeActivity
import com.manfrotto.gimbal.R

class MultiLanguagePresenter(view: MultiLanguageContract.View?) : BasePresenter<MultiLanguageContract.View, IModel>(view, null), MultiLanguageContract.Presenter {
    /**
     * loadData appends to this list without clearing it, and onCreate hands it to the view, so
     * loadData is expected to run once before onCreate.
     */
    private val items = arrayListOf<CheckableItem<LocaleItem>>()

    override fun loadData(context: Context) {
        val locale = DeviceUtils.mmkv.decodeString("locale_info")
        // The first entry has a null tag and is checked only when nothing is stored.
        items.add(CheckableItem(LocaleItem(context.getString(R.string.follow_sys), null), locale == null))
        items.add(CheckableItem(LocaleItem("简体中文", "zh-CN"), locale == "zh-CN"))
        items.add(CheckableItem(LocaleItem("繁體中文", "zh-TW"), locale == "zh-TW"))
        // The English tag is "en-" with no region; a stored value is checked only on an exact
        // string match.
        items.add(CheckableItem(LocaleItem("English", "en-"), locale == "en-"))
        items.add(CheckableItem(LocaleItem("Deutsch", "de-DE"), locale == "de-DE"))
        items.add(CheckableItem(LocaleItem("Polski", "pl-PL"), locale == "pl-PL"))
        items.add(CheckableItem(LocaleItem("Français", "fr-FR"), locale == "fr-FR"))
        items.add(CheckableItem(LocaleItem("P\u0443\u0441\u0441\u043a\u0438\u0439", "ru-RU"), locale == "ru-RU"))
        items.add(CheckableItem(LocaleItem("日本語", "ja-JP"), locale == "ja-JP"))
        items.add(CheckableItem(LocaleItem("Italiano", "it-IT"), locale == "it-IT"))
        items.add(CheckableItem(LocaleItem("Español", "es-ES"), locale == "es-ES"))
        items.add(CheckableItem(LocaleItem("Português", "pt-PT"), locale == "pt-PT"))
        items.add(CheckableItem(LocaleItem("한국어", "ko-KR"), locale == "ko-KR"))
        items.add(CheckableItem(LocaleItem("Čeština", "cs-CZ"), locale == "cs-CZ"))
    }

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        view?.setAdapterData(items)
    }

    override fun save(locale: String?) {
        // A null locale removes the key, which returns the app to the system language.
        if (locale == null) {
            DeviceUtils.mmkv.removeValueForKey("locale_info")
        } else {
            DeviceUtils.mmkv.encode("locale_info", locale)
        }
        // Other activities are finished first, so only HomeActivity is left to recreate with the
        // new setting.
        AppHolder.getInstance().finishAllWithout(HomeActivity::class.java.name)
        AppHolder.getInstance().getActivity(HomeActivity::class.java.name)?.recreate()
    }
}
