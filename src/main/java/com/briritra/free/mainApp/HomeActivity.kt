package com.briritra.free.mainApp

import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.lifecycle.v_2
import base.BaseActivity
import com.briritra.free.R
import com.briritra.free.mainApp.api.ApiRepository
import com.tencent.mmkv.MMKV
import language.LanguagePicker
import listener.RefreshListener

class HomeActivity : BaseActivity() {
    
    private val booleanLiveData: v_2<Boolean> by lazy { v_2<Boolean>() }

    private val intLiveData: v_2<Int> by lazy { v_2<Int>() }

    private val stringLiveData: v_2<String> by lazy { v_2<String>() }
    
    
    /**
     * Load failures are only logged; nothing is retried here.
     */
    class NativeAdListener : d3.c_2() {
        override fun e(loadAdError: d3.m_2) {
            Log.d("mtestad", "native failed to load $loadAdError");
        }
    }
    
    
    /**
     * Shows the menu tour text when a() runs. b() does nothing, as in the other tour steps.
     */
    private class MenuTourStep(private val view: View, private val activity: HomeActivity) : d8.b_2 {
        override fun a() {
            view.findViewById<TextView>(R.id.custom_text).text = activity.getString(R.string.tour_menu)
        }

        override fun b() { }
    }


    private class LocationTourStep(private val view: View, private val activity: HomeActivity) : d8.b_2 {
        override fun a() {
            view.findViewById<TextView>(R.id.custom_text).text = activity.getString(R.string.tour_location)
        }

        override fun b() { }
    }

    private class ConnectTourStep(private val view: View, private val activity: HomeActivity) : d8.b_2 {
        override fun a() {
            view.findViewById<TextView>(R.id.custom_text).text = activity.getString(R.string.tour_connect)
        }

        override fun b() { }
    }

    /**
     * Both tour callbacks are deliberately ignored.
     */
    private class NoOpTourListener : d8.a_2 {
        override fun a() { }
        override fun b() { }
    }



    private class LanguageSelectListener(private val activity: HomeActivity) : LanguagePicker.OnLanguageSelectedListener {
        override fun onLanguageSelected(key: String, value: String) {
            Log.i("mtest","lang selected : $key , $value");
            // The restart happens only when the selected key differs from the stored one. Splash
            // is started and finishAffinity clears the task, so every screen is rebuilt.
            if(key != activity.serversCache(activity)) {
                activity.setChangelog(true)
                activity.serverCountLive(activity, key)
                activity.startActivity(Intent(activity, SplashActivity::class.java))
                activity.finishAffinity()
            }
        }
    }

    
    private fun refreshCountryInfo() {
        val rawDataMMKV = serverRawStore
        val rawData = rawDataMMKV.decodeString(ServerRawKeys.RAW_DATA_STRING_KEY.key, "")
        if (!rawData.isNullOrEmpty()) {
            // Reads the second-to-last line, which needs at least two lines or it throws. A
            // trailing newline makes that the last real line. For example, "a#Germany|:1" yields
            // "Germany".
            var country = rawData.split("\n").reversed()[1].substringBefore(":").substringAfter("#").replace("|", "").trim()
            
            if (country.isEmpty()) {
                // Falls back to the text between the first '#' and the next '|' anywhere in the
                // data.
                val countryOverride = rawData.substringAfter("#").substringBefore("|").trim()
                if (countryOverride.isNotEmpty()) country = countryOverride
            }
            serverName.text = country
        }
    }

    
    /**
     * Same as ShowBalloonCallback except that msgSent is left untouched. serversButton must be
     * non-null.
     */
    private inner class ShowBalloonOnlyCallback(private val activity: HomeActivity) : ApiRepository.ResponseCallback {
        override fun onSuccess() {
            activity.runOnUiThread {
                refreshCountryInfo()
                tooltipBalloon?.y0(serversButton!!)
                tooltipBalloon?.L(2000)
                activity.connect()
            }
        }
    }
    
    
    private inner class ShowBalloonCallback(private val activity: HomeActivity) : ApiRepository.ResponseCallback {
        override fun onSuccess() {
            // Views are touched, so the work is posted to the UI thread.
            activity.runOnUiThread {
                refreshCountryInfo()
                tooltipBalloon?.y0(serversButton!!)
                tooltipBalloon?.L(2000)
                activity.connect()
                msgSent = false
            }
        }
    }
    
    
    private inner class RefreshCallback(private val activity: HomeActivity) : RefreshListener {
        override fun onRefresh() {
            activity.refresh()
        }
    }



    /**
     * Multi-process mode lets the app's other processes see writes to these stores.
     */
    companion object {
        private val mainStore: MMKV by lazy {
            MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE)
        }

        private val serverRawStore: MMKV by lazy {
            MMKV.mmkvWithID("SERVER_RAW", MMKV.MULTI_PROCESS_MODE)
        }

        private val settingStore: MMKV by lazy {
            MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE)
        }

    }
}
