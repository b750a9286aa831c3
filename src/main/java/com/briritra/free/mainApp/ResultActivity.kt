/*
 * Reads the selected config and the server info from ApiRepository and shows them as, for example,
 * "DE-1 (Germany)". A missing part shows as empty, so nothing selected and no info give " ()".
 * Back only finishes this screen.
 */
package com.briritra.free.mainApp

import android.os.Bundle
import android.view.View
import android.widget.TextView
import base.BaseActivity
import com.briritra.free.R
import com.briritra.free.mainApp.api.ApiRepository

/**
 * Shown once the tunnel is up: the selected server's name and a way back.
 */
class ResultActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_result)
        val repository = ApiRepository.getInstance(this)
        val config = repository.getSelectedConfig()
        findViewById<TextView>(R.id.resultServer).text = "${config?.name ?: ""} (${repository.getServerInfo(true) ?: ""})"
        findViewById<View>(R.id.backBtn).setOnClickListener { finish() }
    }
}
