/*
 * Runs the first screen: each onCreate counts a start, wires retry to load and starts loading.
 * load puts the screen into its loading state and asks the repository to reload. Success always
 * opens HomeActivity. Failure opens it too when the stored config has at least one category;
 * otherwise the retry is shown.
 */
package com.briritra.free.mainApp

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import base.BaseActivity
import com.briritra.free.R
import com.briritra.free.mainApp.api.ApiRepository

/**
 * Counts the start, loads the config and the server list, then opens HomeActivity. When loading
 * fails, data stored earlier is used; with none, the failure and a retry are shown.
 */
class SplashActivity : BaseActivity() {

    private lateinit var repository: ApiRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        repository = ApiRepository.getInstance(this)
        // Counted on every onCreate, so a re-created splash counts again.
        repository.countStart()
        findViewById<View>(R.id.retryBtn).setOnClickListener { load() }
        load()
    }

    private fun load() {
        showFailure(false)
        repository.reload(object : ApiRepository.ResponseListener {
            override fun onResponse(response: String) {
                openHome()
            }

            override fun onFailure() {
                if (repository.getParsedConfig()?.categories.isNullOrEmpty()) showFailure(true) else openHome()
            }
        })
    }

    private fun showFailure(failed: Boolean) {
        findViewById<View>(R.id.splashProgress).visibility = if (failed) View.GONE else View.VISIBLE
        findViewById<View>(R.id.retryBtn).visibility = if (failed) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.splashText).setText(if (failed) R.string.load_failed else R.string.loading)
    }

    private fun openHome() {
        // The connected flag travels to HomeActivity as an extra, and finish removes the splash so
        // back from home does not return to it.
        startActivity(Intent(this, HomeActivity::class.java).putExtra("connected", repository.isConnected()))
        finish()
    }
}
