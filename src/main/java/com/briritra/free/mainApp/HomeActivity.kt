/*
 * Runs the main screen, which connects and disconnects a VPN through one of two engines chosen
 * from the selected server's text. Mode 1 runs V2Ray and reports back through a status broadcast;
 * mode 2 runs OpenVPN and reports through VpnStatus listeners. connect syncs the mode and imports
 * the server, and taps and dialogs start or stop through handleConnectRequest. Every status report
 * ends up in updateState, which retries, moves to the next server or finishes through onConnected.
 * The flags trying, pendingChange, permissionGranted, msgSent and clickable are shared by these
 * paths and decide each branch.
 */
package com.briritra.free.mainApp

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.IBinder
import android.os.RemoteException
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.view.animation.RotateAnimation
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.cardview.widget.CardView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.MutableLiveData
import ads.AdCallback
import ads.AdManager
import listener.RefreshListener
import base.BaseActivity
import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.google.gson.Gson
import com.briritra.free.R
import com.briritra.free.mainApp.api.ApiRepository
import com.briritra.free.v2.dto.EConfigType
import com.briritra.free.v2.dto.ServerConfig
import com.briritra.free.v2.dto.ServersCache
import com.briritra.free.v2.dto.V2rayConfig
import com.briritra.free.v2.service.V2RayServiceManager
import com.briritra.free.v2.util.AngConfigManager
import com.briritra.free.v2.util.MessageUtil
import com.briritra.free.v2.util.MmkvManager
import com.briritra.free.v2.util.Utils
import com.skydoves.balloon.Balloon
import com.skydoves.balloon.BalloonAnimation
import com.skydoves.balloon.BalloonSizeSpec
import com.takusemba.spotlight.OnSpotlightListener
import com.takusemba.spotlight.OnTargetListener
import com.takusemba.spotlight.Spotlight
import com.takusemba.spotlight.Target
import com.takusemba.spotlight.shape.Circle
import com.takusemba.spotlight.shape.RoundedRectangle
import com.tencent.mmkv.MMKV
import crypt.StringCrypt
import de.blinkt.openvpn.LaunchVPN
import de.blinkt.openvpn.core.ConfigParser
import de.blinkt.openvpn.core.IOpenVPNServiceInternal
import de.blinkt.openvpn.core.LogItem
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.VpnStatus
import dialogs.AppDialog
import dialogs.RateDialog
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import vpncore.ConnectionStatus
import vpncore.VpnManager
import vpnprofile.OvpnProfile
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.InputStreamReader
import java.util.ArrayList
import java.util.UUID
import java.util.concurrent.TimeUnit

class HomeActivity : BaseActivity(), VpnStatus.StateListener, VpnStatus.LogListener {
    
    private val booleanLiveData: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>() }

    private val intLiveData: MutableLiveData<Int> by lazy { MutableLiveData<Int>() }

    private val stringLiveData: MutableLiveData<String> by lazy { MutableLiveData<String>() }
    
    
    /**
     * Only logs native ad load failures. The ad frame keeps whatever it showed before.
     */
    class NativeAdListener : AdListener() {
        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
            Log.d("mtestad", "native failed to load $loadAdError");
        }
    }
    
    
    /**
     * Shows the menu tour text when onStarted() runs. onEnded() does nothing, as in the other tour steps.
     */
    private class MenuTourStep(private val view: View, private val activity: HomeActivity) : OnTargetListener {
        override fun onStarted() {
            view.findViewById<TextView>(R.id.custom_text).text = activity.getString(R.string.tour_menu)
        }

        override fun onEnded() { }
    }


    /**
     * Like the other step listeners, this rewrites the text of the one overlay view shared by all
     * tour steps when its step starts.
     */
    private class LocationTourStep(private val view: View, private val activity: HomeActivity) : OnTargetListener {
        override fun onStarted() {
            view.findViewById<TextView>(R.id.custom_text).text = activity.getString(R.string.tour_location)
        }

        override fun onEnded() { }
    }

    private class ConnectTourStep(private val view: View, private val activity: HomeActivity) : OnTargetListener {
        override fun onStarted() {
            view.findViewById<TextView>(R.id.custom_text).text = activity.getString(R.string.tour_connect)
        }

        override fun onEnded() { }
    }

    /**
     * Nothing needs to happen when the whole tour starts or ends.
     */
    private class NoOpTourListener : OnSpotlightListener {
        override fun onStarted() { }
        override fun onEnded() { }
    }



    /**
     * Handles the drawer's language item. A different language sets changelog so cleanUp does not
     * kill the process, then saves the code and restarts from SplashActivity. finishAffinity
     * closes this activity and those below it in the task, so the new locale applies to fresh
     * screens. Picking the current language does nothing.
     */
    private class LanguageSelectListener(private val activity: HomeActivity) : AppDialog.OnSelectListener {
        override fun onSelected(key: String, value: String) {
            Log.i("mtest","lang selected : $key , $value");
            if(key != activity.getLanguageCode(activity)) {
                activity.setChangelog(true)
                activity.setLanguageCode(activity, key)
                activity.startActivity(Intent(activity, SplashActivity::class.java))
                activity.finishAffinity()
            }
        }
    }

    
    /**
     * Shows the country of the server last chosen by requestNewServer. Each appended line ends in
     * a newline, so after split the last element is empty and reversed()[1] is the newest line. A
     * non-empty store with no newline would throw here. Example: "A#Germany|:3\n" gives
     * "A#Germany|", then "Germany|", then "Germany". If that comes out empty, the text between the
     * first # and the first | of the whole store is used instead.
     */
    private fun refreshCountryInfo() {
        val rawData = serverRawStore.decodeString(ServerRawKeys.RAW_DATA_STRING_KEY.key, "")
        if (!rawData.isNullOrEmpty()) {
            var country = rawData.split("\n").reversed()[1].substringBefore(":").substringAfter("#").replace("|", "").trim()
            
            if (country.isEmpty()) {
                val countryOverride = rawData.substringAfter("#").substringBefore("|").trim()
                if (countryOverride.isNotEmpty()) country = countryOverride
            }
            countryName?.text = country
        }
    }

    
    /**
     * Used when an OpenVPN attempt times out and the next server is chosen. On the UI thread it
     * updates the country label, shows the trying balloon above the servers button for two
     * seconds, and connects with the new selection.
     */
    private inner class ShowBalloonOnlyCallback(private val activity: HomeActivity) : ApiRepository.ResponseCallback {
        override fun onSuccess() {
            activity.runOnUiThread {
                refreshCountryInfo()
                tooltipBalloon?.showAlignTop(serversButton!!)
                tooltipBalloon?.dismissWithDelay(2000L)
                activity.connect()
            }
        }
    }
    
    
    /**
     * Does the same as ShowBalloonOnlyCallback on the V2Ray path. It also clears msgSent, so the
     * next Connected report sends message 6 to the service again.
     */
    private inner class ShowBalloonCallback(private val activity: HomeActivity) : ApiRepository.ResponseCallback {
        override fun onSuccess() {
            activity.runOnUiThread {
                refreshCountryInfo()
                tooltipBalloon?.showAlignTop(serversButton!!)
                tooltipBalloon?.dismissWithDelay(2000L)
                activity.connect()
                msgSent = false
            }
        }
    }
    
    
    /**
     * Reloads the server keys and cache whenever a refresh is signalled.
     */
    private inner class RefreshCallback(private val activity: HomeActivity) : RefreshListener {
        override fun onRefresh() {
            activity.reloadServerList()
        }
    }

    /**
     * After the disconnect ad is dismissed, the tunnel is stopped as in the no-ad branch.
     */
    private class DisconnectAdCallback(private val activity: HomeActivity) : AdCallback {
        override fun onComplete() {
            activity.handleConnectRequest()
        }
    }

    /**
     * Filters for reloadServers; an empty value filters nothing. subscriptionId also tags servers
     * added by addServer and is the default for importConfig.
     */
    var subscriptionId: String = ""
    var remarksFilter: String = ""
    /**
     * Read once when the activity is constructed. addServer appends to it and reloadServerList
     * reads it again from storage.
     */
    private var serverKeys = MmkvManager.decodeServerList()
    /**
     * reloadServers clears this and rebuilds it from serverKeys; addServer also appends to it
     * directly.
     */
    private val serversCache = mutableListOf<ServersCache>()

    /**
     * busy is true only for Connecting and Connected. updateState and handleConnectRequest branch
     * on it, so Stopping counts as not busy.
     */
    enum class ConnectionState(private val busy: Boolean) {
        Idle(false),
        Connecting(true),
        Connected(true),
        Stopping(false),
        Stopped(false);

        fun isBusy() = busy
    }

    /**
     * Lazy MMKV handles in multi-process mode, so other processes share the same data. kvStore
     * holds the selected server key that startV2Ray reads, and serverRawStorage receives raw
     * configs from addServer.
     */
    private val kvStore by lazy { MMKV.mmkvWithID(MmkvManager.ID_MAIN, MMKV.MULTI_PROCESS_MODE) }
    private val serverRawStorage by lazy { MMKV.mmkvWithID(MmkvManager.ID_SERVER_RAW, MMKV.MULTI_PROCESS_MODE) }
    private val prefsStore by lazy { MMKV.mmkvWithID(MmkvManager.ID_SETTING, MMKV.MULTI_PROCESS_MODE) }
    /**
     * Follows the V2Ray connect and disconnect broadcasts. scheduleConnectionCheck reads it to
     * decide whether to stop before starting.
     */
    private val connectedLiveData by lazy { MutableLiveData<Boolean>() }
    /**
     * reloadServerList sets this to -1 as a refresh signal, not as a count.
     */
    private val serverCountLiveData by lazy { MutableLiveData<Int>() }
    private val unusedLive by lazy { MutableLiveData<String>() }

    private var statusImage: ImageView? = null
    private var progressIndicator: CircularProgressIndicator? = null
    private var statusText: TextView? = null
    private var roundButton: CardView? = null
    private var serversButton: CardView? = null
    private var countryImage: ImageView? = null
    private var countryName: TextView? = null
    private var powerImage: ImageView? = null
    private var connectButtonFrame: FrameLayout? = null

    private var apiRepository: ApiRepository? = null
    private var tooltipBalloon: Balloon? = null
    private var menuButton: ImageView? = null
    private var drawerLayout: DrawerLayout? = null
    private var adManager: AdManager? = null
    private var shareButton: CardView? = null
    private var spotlight: Spotlight? = null
    private var nativeAdFrame: FrameLayout? = null
    private var personalAdImage: ImageView? = null
    private var personalAdTitle: TextView? = null
    private var personalAdDesc: TextView? = null
    private var personalAdButton: TextView? = null
    private var personalAdCard: CardView? = null
    private var statusCard: CardView? = null
    private var dialog: AppDialog? = null
    private var configParser: ConfigParser? = null
    private var profile: OvpnProfile? = null
    private var profileManager: VpnManager? = null

    /**
     * connectTimer limits one OpenVPN attempt, and adTimer delays the connected look. cleanUp and
     * openResultScreen cancel both.
     */
    private var connectTimer: CountDownTimer? = null
    private var adTimer: CountDownTimer? = null
    /**
     * True while a connect attempt or server switch is under way. It is set by showConnectingUi
     * and by the 31 and 61 broadcasts, and cleared on success, on a V2Ray retry and in cleanUp.
     * While it is set, back opens the wait-or-exit dialog.
     */
    private var trying = false
    /**
     * Marks a server change made while connected. While it is true, a Stopped report does not show
     * the idle look, and a Connected report goes through onConnected(true).
     */
    private var pendingChange = false
    /**
     * Set by a connect tap or an accepted VPN permission. A Connected report without it is taken
     * as an existing connection: no alarm and no delay. Without it, showAdThenResult also skips
     * the ad.
     */
    private var permissionGranted = false
    private var state = ConnectionState.Idle
    /**
     * Milliseconds allowed for one OpenVPN attempt. bumpTimeout raises it before each use and
     * resetTimeout puts it back.
     */
    private var connectTimeout = 6000
    /**
     * False while the connecting look shows. Taps on the connect button and the status card do
     * nothing until applyIdleUi or onConnectedFinish sets it again.
     */
    private var clickable = true
    /**
     * 1 for V2Ray and 2 for OpenVPN, taken from ApiRepository.getVpnType. It stays null until the
     * first syncVpnMode.
     */
    private var vpnMode: Int? = null
    /**
     * Set just before a language restart. cleanUp then stops the tunnel but does not kill the
     * process.
     */
    private var changelog = false
    /**
     * Comes from the launching intent's "connected" extra. While it is set, the first tap or
     * server pick stops V2Ray first, and a check after 30 s clears it if no connection came up.
     */
    private var connectedOnLaunch = false
    private var alarm: Alarm? = null
    /**
     * Ensures message 6 is sent to the V2Ray service only once per connection. onConnectedFinish
     * and ShowBalloonCallback reset it.
     */
    private var msgSent = false
    /**
     * True while ServersActivity is open, so onPause leaves the tunnel running.
     */
    private var serverPickerOpen = false
    /**
     * The OpenVPNService binder, once syncVpnMode has bound it. stopOpenVpn uses it only when it
     * is non-null.
     */
    private var vpnService: IOpenVPNServiceInternal? = null

    /**
     * Registering in a property initializer happens before the activity starts, which the result
     * API requires.
     */
    private val permissionLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        onVpnPermissionResult(result)
    }

    private val rotateAnimation = RotateAnimation(
        -360f, 0f,
        Animation.RELATIVE_TO_SELF, 0.5f,
        Animation.RELATIVE_TO_SELF, 0.5f
    ).apply {
        duration = 5000L
        repeatCount = Animation.INFINITE
    }

    /**
     * Connection to the OpenVPNService that is bound in mode 2.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            setVpnService(IOpenVPNServiceInternal.Stub.asInterface(service))
        }

        override fun onServiceDisconnected(className: ComponentName) {
            setVpnService(null)
        }
    }

    /**
     * Receives V2Ray service reports on the action com.briritra.free.v2.action.activity. It is
     * registered only in mode 1.
     */
    private val statusReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            if (intent != null) {
                Log.d(
                    "vtest",
                    "new broadcast " + intent.getIntExtra("key", 0)
                )
            }
            Log.d("vtest", "recieved new : ")
            val key = intent?.getIntExtra("key", 0)
            // Codes 11 and 31 count as Connected, and 12, 32 and 41 as Stopped. Any other code, or
            // a missing intent, counts as Connecting.
            var v2Status: ConnectionState =
                if (key == 11 || key == 31) {
                    ConnectionState.Connected
                } else if (key == 12 || key == 41 || key == 32) {
                    ConnectionState.Stopped
                } else {
                    ConnectionState.Connecting
                }
            Log.d("vtest", "v2 status " + v2Status + " == " + intent?.getIntExtra("key", 0))
            when (key) {
                11 -> getConnectedLive().value = true

                12 -> getConnectedLive().value = false

                // 31 also marks an attempt as under way before it is reported as Connected.
                31 -> {
                    trying = true
                    getConnectedLive().value = true
                }

                32, 41 -> getConnectedLive().value = false

                // Result of the delay test for the selected v2 server
                61 -> {
                    // A content of 0 selects the next server, and ShowBalloonCallback connects
                    // again while the state passed on stays Connecting. Any other value turns the
                    // state into Connected and finishes through onConnected(true).
                    if (intent?.getIntExtra("content", 0) == 0) {
                        trying = true
                        apiRepository?.requestNewServer(ShowBalloonCallback(this@HomeActivity))
                    } else {
                        v2Status = ConnectionState.Connected
                        onConnected(true)
                    }
                }
            }

            // Runs after the when block, so a successful 61 reaches updateState as Connected.
            updateState(v2Status)
        }
    }

    /**
     * Binds the views and sets up ads, the balloon and button sizes. It then starts the first
     * connect, unless the launch intent says a connection already exists, in which case a check
     * runs after 30 s.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        connectedOnLaunch = intent.getBooleanExtra("connected", false)
        alarm = Alarm()
        setContentView(R.layout.activity_home)

        // reload runs without a listener. The setup that follows reads whatever config is stored
        // at this point.
        apiRepository = ApiRepository.getInstance(this)
        adManager = AdManager.getInstance(this)
        apiRepository?.reload()

        nativeAdFrame = findViewById(R.id.bigNativeFrame)
        setupPersonalAd()

        shareButton = findViewById(R.id.shareBtn)
        shareButton?.setOnClickListener { v -> onShareClick(v) }

        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener { item ->
            onNavItemSelected(item)
        }

        // Native ad
        val adLoaderBuilder = adManager?.createNativeLoader(0)
        // Each loaded ad replaces what the big native frame holds; failures are only logged.
        adLoaderBuilder?.forNativeAd { ad -> onNativeAdLoaded(ad) }
        val videoOptions = VideoOptions.Builder().build()
        val nativeAdOptions = NativeAdOptions.Builder().setVideoOptions(videoOptions).build()
        adLoaderBuilder?.withNativeAdOptions(nativeAdOptions)
        val adLoader = adLoaderBuilder?.withAdListener(NativeAdListener())?.build()
        adLoader?.loadAd(AdRequest.Builder().build())

        powerImage = findViewById(R.id.btnIcon)
        serversButton = findViewById(R.id.serversBtn)
        statusText = findViewById(R.id.status_text)
        statusImage = findViewById(R.id.status_img)
        progressIndicator = findViewById(R.id.progressBar3)
        countryImage = findViewById(R.id.countryImage)
        countryName = findViewById(R.id.countryName)
        roundButton = findViewById(R.id.roundBtn)
        menuButton = findViewById(R.id.menuBtn)
        drawerLayout = findViewById(R.id.drawerLayout)
        statusCard = findViewById(R.id.status)

        // The balloon shows the trying text above the servers button whenever a callback moves on
        // to another server.
        val balloonBuilder = Balloon.Builder(this)
        balloonBuilder.setArrowSize(15)
        balloonBuilder.setWidth(BalloonSizeSpec.WRAP)
        balloonBuilder.setHeight(90)
        balloonBuilder.setTextSize(18.0f)
        balloonBuilder.setPadding(15)
        balloonBuilder.setArrowPosition(0.7f)
        balloonBuilder.setCornerRadius(4.0f)
        balloonBuilder.setAlpha(0.9f)
        balloonBuilder.setText(getString(R.string.trying))
        balloonBuilder.setBackgroundColorResource(R.color.blue_connected_btn)
        balloonBuilder.setTextIsHtml(true)
        balloonBuilder.setTextColorResource(R.color.white)
        balloonBuilder.setBalloonAnimation(BalloonAnimation.OVERSHOOT)
        balloonBuilder.setLifecycleOwner(balloonBuilder.lifecycleOwner)
        tooltipBalloon = balloonBuilder.build()

        serversButton?.setOnTouchListener { v, event ->
            onServersButtonTouch(v, event)
        }

        // The ring starts full until applyIdleUi repaints it.
        progressIndicator?.progress = 100
        progressIndicator?.setIndicatorColor(resources.getColor(R.color.material_primary_100))

        updateCountryInfo()

        connectButtonFrame = findViewById(R.id.connectBtn)

        // Round button size follows the screen height
        val buttonSize = dpToPx((getScreenHeight(this) * 0.19 / 2).toInt()).toInt()
        Log.i("mtest", "setting size : " + buttonSize)
        // buttonSize is 19% of the screen height, halved, taken as dp and converted to px. A 2400
        // px screen gives 228 dp, which is 627 px at density 2.75 and is kept. Anything under 150
        // px falls back to a 150 dp square with radius 75. The ring is sized from buttonSize in
        // both cases.
        if (buttonSize >= 150) {
            roundButton?.layoutParams?.height = buttonSize
            roundButton?.layoutParams?.width = buttonSize
            roundButton?.radius = (buttonSize / 2).toFloat()
        } else {
            roundButton?.layoutParams?.height = dpToPx(150).toInt()
            roundButton?.layoutParams?.width = dpToPx(150).toInt()
            roundButton?.radius = 75.0f
        }
        progressIndicator?.indicatorSize = (buttonSize * 0.9).toInt()

        // Starts from the idle look; connect and later reports repaint it.
        showDisconnectedUi()

        // With the connected flag set, a tunnel may already be running, so no new connect starts.
        // After 30 s, retryIfNotConnected stops V2Ray unless a Connected report came in.
        if (!connectedOnLaunch) {
            connect()
        } else {
            menuButton?.postDelayed({ retryIfNotConnected() }, 30000)
        }

        // Tapping the status card does the same as tapping the connect button.
        statusCard?.setOnClickListener { v -> onStatusClick(v) }

        connectButtonFrame?.setOnTouchListener { view, motionEvent ->
            onConnectButtonTouch(view, motionEvent)
        }

        menuButton?.setOnClickListener { v ->
            onMenuClick(v)
        }

        // Language selection dialog
        if (apiRepository?.getFirstRunStep() == 1 && !hasSavedLanguage(this)) {
            // Shown on the first start without a saved language, and it cannot be cancelled. A new
            // language restarts from SplashActivity. Keeping the current language saves it,
            // reloads the data and shows the tour after one second, just like the confirm button.
            val languageDialog = AppDialog(
                this@HomeActivity, AppDialog.DialogType.Lang, null,
                object : AppDialog.OnSelectListener {
                    override fun onSelected(key: String, value: String) {
                        Log.i("mtest", "lang selected : " + key + " , " + value)
                        if (key != getLanguageCode(this@HomeActivity)) {
                            setChangelog(true)
                            setLanguageCode(this@HomeActivity, key)
                            startActivity(Intent(this@HomeActivity, SplashActivity::class.java))
                            finishAffinity()
                        } else {
                            setLanguageCode(this@HomeActivity, getLanguageCode(this@HomeActivity))
                            apiRepository?.reload()
                            apiRepository?.reload()
                            getMenuButton()?.postDelayed({ showTutorial() }, 1000)
                        }
                    }
                }
            )
            languageDialog.setCancelable(false)
            val languageDismissLabel = getString(R.string.close_dialog_update)
            languageDialog.addButton(languageDismissLabel) { v -> onLanguageDialogConfirm(languageDialog, v) }
            languageDialog.show()
        }

        // On the second start with a saved language, the tour shows after one second. The delay
        // gives the layout time to measure the tour targets.
        if (apiRepository?.getFirstRunStep() == 2 && hasSavedLanguage(this)) {
            menuButton?.postDelayed({ showTutorialLater() }, 1000)
        }

        // shouldShowRate is true only when the start count is exactly 3.
        if (apiRepository?.shouldShowRate() == true) {
            RateDialog().show(supportFragmentManager, "")
        }
    }

    /**
     * Fills the personal ad card from the version config when its switch is on. For Farsi it uses
     * the URI-decoded Farsi fields. Otherwise the card keeps its layout visibility.
     */
    private fun setupPersonalAd() {
        personalAdButton = findViewById(R.id.pAdButton)
        personalAdCard = findViewById(R.id.personal_ad)
        personalAdImage = findViewById(R.id.pAdImage)
        personalAdTitle = findViewById(R.id.pAdTitle)
        personalAdDesc = findViewById(R.id.pAdDesc)

        val language = getLanguageCode(this)
        if (apiRepository?.getVersionConfig()?.personalAd?.switch == true) {
            val personalAd = apiRepository?.getVersionConfig()?.personalAd
            val url = personalAd?.url
            // Only shown when the configured version is recent enough
            if ((personalAd?.lastVersion ?: 0) >= 409) {
                personalAdDesc?.text =
                    if (language == "fa") Uri.decode(personalAd?.descFa) else personalAd?.desc
                personalAdTitle?.text =
                    if (language == "fa") Uri.decode(personalAd?.titleFa) else personalAd?.title
                Glide.with(applicationContext).load(personalAd?.image).into(personalAdImage!!)
                personalAdButton?.text =
                    if (language == "fa") Uri.decode(personalAd?.buttonFa) else personalAd?.button
                personalAdCard?.setOnClickListener { v -> onPersonalAdCardClick(url, v) }
                personalAdButton?.setOnClickListener { v -> onPersonalAdButtonClick(url, v) }
                personalAdCard?.visibility = View.VISIBLE
            }
        }
    }

    private fun onPersonalAdCardClick(url: String?, v: View) {
        openUrl(url)
    }

    private fun onPersonalAdButtonClick(url: String?, v: View) {
        openUrl(url)
    }

    private fun onDismissDialogClick(v: View) {
        dialog?.dismiss()
    }

    private fun onExitClick(v: View) {
        cleanUp()
    }

    /**
     * Runs 30 s after a launch with an existing connection. Unless a Connected report came, it
     * clears the flag and stops V2Ray, so the next tap connects the normal way.
     */
    private fun retryIfNotConnected() {
        if (state != ConnectionState.Connected) {
            connectedOnLaunch = false
            stopV2Ray()
        }
    }

    private fun onStatusClick(v: View) {
        toggleConnection()
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun onConnectButtonTouch(view: View, event: MotionEvent): Boolean {
        // Returning false leaves the DOWN event unconsumed, so the rest of this touch is not
        // delivered.
        if (!clickable) {
            return false
        }

        // The button shows a pressed color on DOWN and goes back to its color on UP or CANCEL;
        // only UP toggles the connection. Returning true keeps the rest of the gesture coming.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                when (state) {
                    ConnectionState.Connected -> {
                        roundButton?.setCardBackgroundColor(resources.getColor(R.color.blue_btn_clicked))
                    }
                    ConnectionState.Stopped -> {
                        roundButton?.setCardBackgroundColor(resources.getColor(R.color.blue_btn_clicked))
                    }
                    else -> {}
                }
            }

            MotionEvent.ACTION_UP -> {
                when (state) {
                    ConnectionState.Connected -> {
                        roundButton?.setCardBackgroundColor(resources.getColor(R.color.blue))
                    }
                    ConnectionState.Stopped -> {
                        roundButton?.setCardBackgroundColor(resources.getColor(R.color.blue_btn_clicked))
                    }
                    else -> {}
                }
                toggleConnection()
            }

            MotionEvent.ACTION_CANCEL -> {
                when (state) {
                    ConnectionState.Connected -> {
                        roundButton?.setCardBackgroundColor(resources.getColor(R.color.blue))
                    }
                    ConnectionState.Stopped -> {
                        roundButton?.setCardBackgroundColor(resources.getColor(R.color.blue_btn_clicked))
                    }
                    else -> {}
                }
            }
        }
        return true
    }

    private fun onMenuClick(v: View) {
        drawerLayout?.openDrawer(Gravity.LEFT)
    }

    /**
     * Saves the current language as the chosen one, reloads the API data and starts the tour after
     * one second.
     */
    private fun onLanguageDialogConfirm(languageDialog: AppDialog, v: View) {
        this.setLanguageCode(this, this.getLanguageCode(this))
        apiRepository?.reload()
        apiRepository?.reload()
        languageDialog.dismiss()
        menuButton?.postDelayed({ showTutorialDelayed() }, 1000)
    }

    private fun showTutorialDelayed() {
        showTutorial()
    }

    private fun showTutorialLater() {
        showTutorial()
    }

    private fun onShareClick(v: View) {
        shareApp()
    }

    /**
     * Closes the drawer first, then runs the chosen item. The privacy, support and channel targets
     * come from StringCrypt.decode. Returning true shows the item as selected.
     */
    private fun onNavItemSelected(item: MenuItem): Boolean {
        drawerLayout?.closeDrawers()

        when (item.itemId) {
            R.id.help -> showTutorial()
            R.id.language -> {
                val languageDialog = AppDialog(
                    this@HomeActivity, AppDialog.DialogType.Lang, null,
                    LanguageSelectListener(
                        this@HomeActivity
                    )
                )
                val dismissLabel = getString(R.string.close_dialog_update)
                languageDialog.addButton(dismissLabel) { v -> onDialogDismissClick(languageDialog, v) }
                languageDialog.show()
            }

            R.id.privacy -> openUrl(StringCrypt.decode("9EEADi^^5@4D]8@@8=6]4@>^5@4F>6?E^5^`BE'a}~:\$g_t@rtA6wz*g0p\"_y=ucI|w57gz>`FIcb=g^65:EnFDAlD92C:?8"))
            R.id.rate -> RateDialog().show(supportFragmentManager, "")
            R.id.share -> shareApp()
            R.id.support -> {
                // The recipient goes into the mailto query. If no mail app can handle it, the
                // error is only logged.
                val email = Intent(Intent.ACTION_VIEW)
                val data =
                    "mailto:?subject=REVIEW&body=&to=" + StringCrypt.decode("|@3@'!}\$FAo8>2:=]4@>")
                email.setData(Uri.parse(data))
                try {
                    startActivity(Intent.createChooser(email, "Send mail..."))
                } catch (ex: ActivityNotFoundException) {
                    Log.i("mtest", "send mail error $ex")
                }
            }

            R.id.telegram_channel -> openUrl(StringCrypt.decode("9EEADi^^E]>6^>@3@0GA?"))
        }
        return true
    }

    private fun onDialogDismissClick(languageDialog: AppDialog, v: View) {
        languageDialog.dismiss()
    }

    /**
     * Inflates the big native layout, lets AdManager bind the ad's assets, and swaps the result
     * into the frame.
     */
    private fun onNativeAdLoaded(ad: NativeAd) {
        Log.i("mtestad", "native loaded")
        val adView =
            layoutInflater.inflate(R.layout.native_big, null) as NativeAdView
        adManager?.populateNativeAd(ad, adView)
        nativeAdFrame?.removeAllViews()
        nativeAdFrame?.addView(adView)
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun onServersButtonTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                serversButton?.setCardBackgroundColor(resources.getColor(R.color.clicked_btn))
            }

            MotionEvent.ACTION_UP -> {
                serversButton?.setCardBackgroundColor(resources.getColor(R.color.blue_btn))
                val intent = Intent(this, ServersActivity::class.java)
                serverPickerOpen = true
                intent.putExtra("connected", connectedOnLaunch)
                startActivityForResult(intent, 1)
            }
        }
        return true
    }

    /**
     * Shares the URI-decoded share text from the version config through the system chooser.
     */
    private fun shareApp() {
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.type = "text/plain"
        shareIntent.putExtra(
            Intent.EXTRA_TEXT, Uri.decode(
                apiRepository?.getVersionConfig()?.shareText
            )
        )
        startActivity(Intent.createChooser(shareIntent, "Send To"))
    }

    /**
     * Starts LaunchVPN with the UUID of the profile that connect built. showConnectingUi calls
     * this on a worker thread.
     */
    private fun launchOpenVpn() {
        Log.i("mtest", "rtying to connect to OPENVPN")
        val intent = Intent(applicationContext, LaunchVPN::class.java)
        intent.putExtra("de.blinkt.openvpn.shortcutProfileUUID", profile?.getUuid().toString())
        intent.action = Intent.ACTION_MAIN
        startActivity(intent)
    }

    /**
     * Any failure, such as a null url or no app that can open it, is ignored.
     */
    private fun openUrl(url: String?) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
        }
    }

    /**
     * Central state handler for both engines. A Connected report without a tap or pending change
     * means the tunnel was already up: the timeout resets and onConnected(false) skips the alarm
     * and the delay. Otherwise OpenVPN finishes through onConnected(true), while V2Ray first sends
     * message 6 once and waits for a 61 broadcast. A report that is not busy during a V2Ray
     * attempt retries the start. A plain Stopped report shows the idle look and clears the
     * connected flag.
     */
    fun updateState(newState: ConnectionState, reason: String? = null, vtest: Boolean = false) {
        Log.i(
            "mtest",
            "crrent state : " + newState + " , changing : " + pendingChange + ", trying : " + trying
        )
        state = newState
        connectionStateListener?.invoke(newState)

        if (newState == ConnectionState.Connected && !permissionGranted && !pendingChange) {
            resetTimeout()
            onConnected(false)
        } else if (newState == ConnectionState.Connected) {
            if (vpnMode != 1) {
                onConnected(true)
            } else if (!msgSent) {
                MessageUtil.sendMsg2Service(
                    application,
                    6,
                    ""
                )
                msgSent = true
            }
        } else {
            if (!newState.isBusy() && trying && vpnMode == 1) {
                trying = false
                handleConnectRequest()
            } else if (!pendingChange && newState == ConnectionState.Stopped && !trying) {
                showDisconnectedUi()
                apiRepository?.setConnected(false)
            }
        }
        Log.i("mtest", "changing : " + pendingChange + " -- state = " + newState)
    }

    /**
     * If accepted, the connecting look shows and V2Ray starts after a short stop gap. If refused,
     * handleConnectRequest(true) stops whichever engine the mode names.
     */
    private fun onVpnPermissionResult(result: ActivityResult) {
        if (result.resultCode == RESULT_OK) {
            Log.d("vtest", "calling v2 after accept")
            permissionGranted = true
            showConnectingUiDelayed()
            scheduleConnectionCheck()
        } else {
            handleConnectRequest(true)
        }
    }

    /**
     * Idle or Stopped starts a connection, Connecting ignores the tap, and Connected asks in a
     * dialog before disconnecting. Stopping is not busy, so taps during it do nothing.
     */
    private fun toggleConnection() {
        Log.d("vtest", "connectclicked -- state : " + state)
        if (!clickable) {
            return
        }

        // A tunnel from before launch is replaced: V2Ray stops, connect runs from the stored
        // selection, and the flag is cleared so later taps take the normal path.
        if (connectedOnLaunch) {
            stopV2Ray()
            connect()
            connectedOnLaunch = false
        }

        Log.d("vtest", "connectclicked --")
        // A tap ends any running tour.
        spotlight?.finish()

        when (state) {
            ConnectionState.Idle, ConnectionState.Stopped -> {
                // A tap counts as permission to connect, so the later Connected report goes
                // through onConnected(true), with the alarm and the delay.
                permissionGranted = true
                showConnectingUiDelayed()
                handleConnectRequest()
            }

            ConnectionState.Connecting -> {}
            else -> {
                if (state.isBusy()) {
                    val disconnectDialog =
                        AppDialog(this@HomeActivity, AppDialog.DialogType.DC)
                    val disconnectLabel = getString(R.string.dc_btn)
                    disconnectDialog.addButton(disconnectLabel) { v ->
                        onDisconnectDialogConfirm(
                            disconnectDialog,
                            v
                        )
                    }
                    val cancelLabel = getString(R.string.cancel)
                    disconnectDialog.addButton(cancelLabel) { v ->
                        onDialogCancelClick(
                            disconnectDialog,
                            v
                        )
                    }
                    disconnectDialog.show()
                }
            }
        }
    }

    private fun resetTimeout() {
        connectTimeout = 6000
    }

    /**
     * Shows the busy look, cancels the disconnect alarm and starts loading interstitial 2. Eight
     * seconds later the disconnect goes through showAdAfterDisconnect.
     */
    private fun onDisconnectDialogConfirm(dialog: AppDialog, v: View) {
        dialog.dismiss()
        showConnectingUiDelayed()
        alarm?.cancelAlarm(this)
        adManager?.loadInterstitial(2)

        powerImage?.postDelayed({ showAdAfterDisconnect() }, 8000)
    }

    /**
     * With an interstitial loaded, the tunnel stops when the ad completes. Otherwise it stops at
     * once.
     */
    private fun showAdAfterDisconnect() {
        if (adManager?.getInterstitial() != null) {
            adManager?.setAdCallback(DisconnectAdCallback(this))
            adManager?.getInterstitial()?.show(this)
        } else {
            handleConnectRequest()
        }
    }

    private fun onDialogCancelClick(dialog: AppDialog, v: View) {
        dialog.dismiss()
    }

    /**
     * Runs on destroy and from the exit button. The listeners are always removed. A connection
     * that is up, with no change or attempt under way, is left running. Otherwise the timers and
     * flags reset and the current mode's engine stops, V2Ray also when no mode was set. Unless a
     * language restart is under way, the process is then killed.
     */
    private fun cleanUp() {
        Log.d("vtest", "detsroy called changelnag = " + changelog)
        unregisterStatusReceiver()

        VpnStatus.removeStateListener(this)
        VpnStatus.removeLogListener(this)

        if (state == ConnectionState.Stopped) {
            apiRepository?.setConnected(false)
        }
        if (state != ConnectionState.Connected || pendingChange || trying) {
            connectTimer?.cancel()
            adTimer?.cancel()
            permissionGranted = false
            trying = false
            pendingChange = false
            if (vpnMode != 2) {
                stopV2Ray()
            } else {
                stopOpenVpn()
            }
            if (changelog) {
                return
            }
            Log.d("vtest", "kill pid")
            android.os.Process.killProcess(android.os.Process.myPid())
            finishAndRemoveTask()
        }
    }

    /**
     * Android R and later read real metrics from the context's display; older versions use the
     * window manager's default display.
     */
    private fun getScreenHeight(context: Context): Int {
        val displayMetrics = DisplayMetrics()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val display = context.display
            display!!.getRealMetrics(displayMetrics)
            return displayMetrics.heightPixels
        } else {
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            return displayMetrics.heightPixels
        }
    }

    /**
     * Idle look: the connect button is enabled and full size, with a full ring in the disconnected
     * color, the start text and the power icon. showDisconnectedUi posts it to the UI thread.
     */
    private fun applyIdleUi() {
        clickable = true

        connectButtonFrame?.animate()?.scaleY(1f)?.scaleX(1f)
        progressIndicator?.visibility = View.INVISIBLE
        progressIndicator?.isIndeterminate = false

        statusImage?.setImageResource(R.drawable.ic_st_dc)
        progressIndicator?.progress = 100
        progressIndicator?.setIndicatorColor(resources.getColor(R.color.indc_dc))
        progressIndicator?.visibility = View.VISIBLE
        statusText?.text = getString(R.string.start)
        statusText?.setTextColor(resources.getColor(R.color.indc_dc))
        roundButton?.setCardBackgroundColor(resources.getColor(R.color.white))
        powerImage?.setImageResource(R.drawable.ic_power)
    }

    private fun getMmkvDefault(): MMKV? {
        return kvStore
    }

    private fun getServerRawMmkv(): MMKV? {
        return serverRawStorage
    }

    /**
     * Builds a three-step tour over the connect button, the servers button and the menu button.
     * Every step uses the first inflated overlay, and each step's listener rewrites its text when
     * the step starts, so that overlay's next button moves through all steps. The shapes use
     * measured view sizes; the callers that run at startup post this after one second so the
     * layout is ready.
     */
    private fun showTutorial() {
        val targets: ArrayList<Target> = ArrayList()

        // first target
        val target1 = findViewById<View>(R.id.connectBtn)
        val target1Overlay = FrameLayout(this)
        val target1OverlayView = layoutInflater.inflate(R.layout.layout_target, target1Overlay)
        val next1 = target1OverlayView.findViewById<Button>(R.id.nextTarget)
        next1.text = getString(R.string.next)

        // The circle's radius is half the button's height plus 30 px, so the ring clears the
        // button's edge.
        targets.add(
            Target.Builder()
                .setAnchor(target1!!)
                .setShape(Circle((target1.height / 2).toFloat() + 30))
                .setOverlay(target1OverlayView!!)
                .setOnTargetListener(ConnectTourStep(target1OverlayView, this))
                .build()
        )

        // second target
        val target2 = findViewById<View>(R.id.serversBtn)
        val target2Overlay = FrameLayout(this)
        val target2OverlayView = layoutInflater.inflate(R.layout.layout_target, target2Overlay)

        // A rounded rectangle 30 px larger than the servers button in each direction, with 10 dp
        // corners.
        targets.add(
            Target.Builder()
                .setAnchor(target2!!)
                .setShape(
                    RoundedRectangle(
                        (target2.height + 30).toFloat(),
                        (target2.width + 30).toFloat(),
                        dpToPx(10)
                    )
                )
                .setOverlay(target1OverlayView)
                .setOnTargetListener(LocationTourStep(target1OverlayView, this))
                .build()
        )

        // third target
        val target3 = findViewById<View>(R.id.menuBtn)
        val target3Overlay = FrameLayout(this)
        val target3OverlayView = layoutInflater.inflate(R.layout.layout_target, target3Overlay)

        // The menu circle gets 50 px beyond half the button's height.
        targets.add(
            Target.Builder()
                .setAnchor(target3!!)
                .setShape(Circle((target3.height / 2).toFloat() + 50))
                .setOverlay(target1OverlayView)
                .setOnTargetListener(MenuTourStep(target1OverlayView, this))
                .build()
        )

        val tour = Spotlight.Builder(this)
            .setTargets(targets)
            .setBackgroundColorRes(R.color.spotlightBackground)
            .setDuration(1000L)
            .setAnimation(DecelerateInterpolator(2f))
            .setOnSpotlightListener(NoOpTourListener())
            .build()
        // Kept so that a connect tap can end the tour early.
        spotlight = tour

        if (tour != null) {
            tour.start()

            next1.setOnClickListener { v ->
                onTutorialNextClick(
                    tour,
                    v
                )
            }
            target2OverlayView.findViewById<Button>(R.id.nextTarget)
                .setOnClickListener { v -> onTutorialNextClick2(tour, v) }
            target3OverlayView.findViewById<Button>(R.id.nextTarget)
                .setOnClickListener { v -> onTutorialNextClick3(tour, v) }
        }
    }

    private fun onTutorialNextClick(tour: Spotlight, view: View) {
        tour.next()
    }

    private fun onTutorialNextClick2(tour: Spotlight, view: View) {
        tour.next()
    }

    private fun onTutorialNextClick3(tour: Spotlight, view: View) {
        tour.next()
    }

    // Each OpenVPN attempt waits one second longer, up to ten seconds
    private fun bumpTimeout(): Int {
        // Starting from 6000, the attempts get 7000, 8000, 9000 and 10000 ms, then stay at 10000.
        if (connectTimeout < 10000) {
            connectTimeout += 1000
        }
        return connectTimeout
    }

    /**
     * forceStop true always stops. In mode 1 a busy state stops and any other starts; otherwise every
     * state but Stopped stops OpenVPN, and Stopped launches it.
     */
    fun handleConnectRequest(forceStop: Boolean? = false) {
        if (vpnMode == 1) {
            if (forceStop == true || state.isBusy()) {
                stopV2Ray()
            } else {
                startV2Ray()
            }
        } else {
            if (forceStop == true || state != ConnectionState.Stopped) {
                stopOpenVpn()
            } else {
                // In OpenVPN mode, a start from Stopped goes through showConnectingUi, which
                // launches the profile and starts the server-switch timer.
                showConnectingUi()
            }
        }
    }

    /**
     * Removes the current engine's listener before syncVpnMode switches modes, so reports from the
     * old engine no longer reach updateState.
     */
    fun resetConnectionMode() {
        if (vpnMode == 1) {
            unregisterStatusReceiver()
        } else if (vpnMode == 2) {
            VpnStatus.removeStateListener(this)
            VpnStatus.removeLogListener(this)
        }
    }

    /**
     * Rebuilds serversCache from serverKeys. It skips keys whose config does not decode, configs
     * from another subscription, and configs whose remarks lack remarksFilter; empty filters match
     * everything. Synchronized so two rebuilds on this activity cannot run at the same time.
     */
    @Synchronized
    fun reloadServers() {
        serversCache.clear()
        for (key in serverKeys) {
            val serverConfig = MmkvManager.decodeServerConfig(key) ?: continue

            if (subscriptionId.isNotEmpty() && subscriptionId != serverConfig.subscriptionId) {
                continue
            }
            if (remarksFilter.isNotEmpty() && !serverConfig.remarks.contains(remarksFilter)) {
                continue
            }
            serversCache.add(ServersCache(key, serverConfig))
        }
    }

    fun getConnectedLive(): MutableLiveData<Boolean> {
        return connectedLiveData
    }

    /**
     * OpenVPN listener: CONNECTED maps to Connected, NOPROCESS to Stopped, and every other state
     * string to Connecting.
     */
    override fun updateState(state: String?, logmessage: String?, localizedResId: Int, level: ConnectionStatus?) {
        Log.i("mtest", "ovepn status : " + state)
        updateState(
            if (state == "CONNECTED") ConnectionState.Connected else if (state == "NOPROCESS") ConnectionState.Stopped else ConnectionState.Connecting
        )
    }

    override fun setConnectedVPN(uuid: String?) {
        Log.i("mtest", "ovepn connected : " + uuid)
    }

    override fun newLog(logItem: LogItem?) {
    }

    /**
     * Starts an OpenVPN attempt: LaunchVPN runs on a worker thread, trying is set, and a timer
     * runs for the next timeout. If no Connected report came when the timer ends, requestNewServer
     * picks the next server and ShowBalloonOnlyCallback calls connect, which comes back here
     * because trying is still set. Failing servers are therefore tried in turn, with timeouts of
     * 7, 8, 9 and then 10 seconds.
     */
    fun showConnectingUi() {
        Thread { launchOpenVpn() }.start()
        trying = true

        connectTimer = object : CountDownTimer(bumpTimeout().toLong(), 1000) {
            override fun onFinish() {
                if (getState() != ConnectionState.Connected) {
                    if (vpnMode == 2) {
                        apiRepository?.requestNewServer(ShowBalloonOnlyCallback(this@HomeActivity))
                    }
                }
            }

            override fun onTick(millisUntilFinished: Long) {
                Log.i("mtest", "counting timer ..... " + millisUntilFinished)
            }
        }.start()
        Log.i("mtest", "starting timer -----")
    }

    /**
     * Calls VpnManager.setDisconnected and, when the service is bound, pauses and stops it. A
     * failed binder call is ignored.
     */
    fun stopOpenVpn() {
        Log.i("mtest", "dc from open")
        OpenVPNService.U = true
        VpnManager.setDisconnected(this)

        if (vpnService != null) {
            try {
                vpnService!!.userPause(true)
                vpnService!!.stopVPN(false)
                Log.i("mtest", "dc from open 2 ")
            } catch (e: RemoteException) {
            }
            Log.i("mtest", "dc from open 3 ")
        }
    }

    /**
     * Switches to the engine named by the selected server. On a change, the old engine stops first
     * while vpnMode still holds the old mode, so handleConnectRequest(true) sends the stop to that
     * engine; with no mode yet, the stop goes to OpenVPN. Mode 1 resets the state to Idle and
     * registers the broadcast receiver. Mode 2 adds the VpnStatus listeners and binds
     * OpenVPNService, ignoring any failure.
     */
    fun syncVpnMode() {
        val mode = apiRepository?.getVpnType()
        if (vpnMode != mode) {
            handleConnectRequest(true)
        }
        if (mode == 1) {
            if (vpnMode != 1) {
                resetConnectionMode()
                vpnMode = 1
                updateState(ConnectionState.Idle)
                registerStatusReceiver()
            }
        } else if (mode == 2) {
            if (vpnMode != 2) {
                resetConnectionMode()
                vpnMode = 2
                try {
                    VpnStatus.addStateListener(this)
                    VpnStatus.addLogListener(this)
                    val intent = Intent(this, OpenVPNService::class.java)
                    intent.action = "de.blinkt.openvpn.START_SERVICE"
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
                } catch (e: Exception) {
                }
            }
        }
    }

    fun addServer(server: String) {
        val item = ServerConfig.create(EConfigType.CUSTOM)
        val config64 = Utils.decode(server.substringAfter("file://").substringBefore("#"))
        val name = server.substringAfter("#")

        Log.d("vtest", "server: " + config64)

        item.remarks = name
        item.subscriptionId = subscriptionId
        item.fullConfig = Gson().fromJson(config64, V2rayConfig::class.java)

        val key = MmkvManager.encodeServerConfig("", item)
        getServerRawMmkv()?.encode(key, config64)

        serverKeys.add(key)
        serversCache.add(ServersCache(key, item))

        reloadServerList()
    }

    /**
     * Mode 1 setup: clears the connected LiveData, starts listening, and sends message 1 to the
     * service.
     */
    fun registerStatusReceiver() {
        Log.d("vtest", "start listen broadccast")
        getConnectedLive().value = false
        registerReceiver(
            statusReceiver,
            IntentFilter("com.briritra.free.v2.action.activity")
        )
        MessageUtil.sendMsg2Service(
            application,
            1,
            ""
        )
    }

    /**
     * Unregistering a receiver that is not registered throws. This runs on every mode reset and
     * cleanup, so that error is ignored.
     */
    private fun unregisterStatusReceiver() {
        try {
            unregisterReceiver(statusReceiver)
        } catch (e: Exception) {
        }
    }

    /** Open result screen and stop timers */
    fun openResultScreen() {
        if (dialog != null && dialog!!.isShowing) dialog!!.dismiss()
        connectTimer?.cancel()
        adTimer?.cancel()
        startActivity(Intent(this, ResultActivity::class.java))
    }

    fun getServerCountLive(): MutableLiveData<Int> {
        return serverCountLiveData
    }

    /**
     * Goes straight to the results when no interstitial is loaded or the connection was not
     * started by a tap or permission. Otherwise the results open after the ad completes.
     */
    fun showAdThenResult() {
        if (adManager?.getInterstitial() == null || !permissionGranted) {
            openResultScreen()
        } else {
            adManager?.setAdCallback(object : AdCallback {
                override fun onComplete() {
                    openResultScreen()
                }
            })
            adManager?.getInterstitial()?.show(this)
        }
    }

    fun stopV2Ray() {
        Utils.stopVService(this)
    }

    /**
     * updateState calls connectionStateListener when it is set. The MMKV handles are shared by all
     * instances, and refreshCountryInfo reads serverRawStore.
     */
    companion object {
        private var connectionStateListener: ((ConnectionState) -> Unit)? = null

        private val mainStore: MMKV by lazy {
            MMKV.mmkvWithID(MmkvManager.ID_MAIN, MMKV.MULTI_PROCESS_MODE)
        }

        private val serverRawStore: MMKV by lazy {
            MMKV.mmkvWithID(MmkvManager.ID_SERVER_RAW, MMKV.MULTI_PROCESS_MODE)
        }

        private val settingStore: MMKV by lazy {
            MMKV.mmkvWithID(MmkvManager.ID_SETTING, MMKV.MULTI_PROCESS_MODE)
        }
    }

    /**
     * Restarts V2Ray. It stops first when the broadcast reported connected, then starts 500 ms
     * later on the main thread, so the start comes after the stop.
     */
    fun scheduleConnectionCheck() {
        if (getConnectedLive().value == true) {
            stopV2Ray()
        }

        Observable.timer(500, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { startV2Ray() }
    }

    /**
     * Asks for VPN permission when prepare returns an intent; the answer arrives in
     * onVpnPermissionResult. Without a selected server key, it returns before starting.
     */
    fun startV2Ray() {
        Log.d("vtest", "start v2")
        val intent = VpnService.prepare(this)
        if (intent != null) {
            permissionLauncher.launch(intent)
        }

        Log.d("vtest", "start v2")
        val selectedServer = getMmkvDefault()?.decodeString(MmkvManager.KEY_SELECTED_SERVER)
        if (selectedServer.isNullOrEmpty()) {
            return
        }
        Log.d("vtest", "start v2-1")
        V2RayServiceManager.startV2Ray(this)
    }

    fun setChangelog(changelog: Boolean) {
        this.changelog = changelog
    }

    /**
     * start true means a new connection. It replaces any disconnect alarm with one dcAfter hours
     * out and waits 5 s before the connected look; start false shows it at once. For example,
     * dcAfter 3 gives an alarm 3 h later and the connected look after 5 s. dcAfter must be present
     * when start is true. Interstitial 1 is loaded in both cases.
     */
    fun onConnected(start: Boolean) {
        Log.d("vtest", "set connected called load ad : " + start)

        var adInterval = 0
        if (start) {
            adInterval = 5
            val dcAfter = apiRepository?.getAdConfig()?.dcAfter
            Log.d("vtest", "alaram is " + dcAfter)
            alarm?.cancelAlarm(this)
            alarm?.scheduleAlarm(this, dcAfter!!)
        }

        adManager?.loadInterstitial(1)

        // runOnUiThread makes sure the connected look is applied on the main thread.
        adTimer = object : CountDownTimer(adInterval * 1000L, 1000) {
            override fun onFinish() {
                runOnUiThread { onConnectedFinish() }
            }

            override fun onTick(millisUntilFinished: Long) {
                Log.i("mtest", "counting timer ..... " + millisUntilFinished)
            }
        }.start()
    }

    /**
     * For example, 150 dp at density 2.0 is 300 px.
     */
    fun dpToPx(dp: Int): Float {
        val density: Float = resources.displayMetrics.density
        return (dp * density)
    }

    fun getTooltipBalloon(): Balloon? {
        return tooltipBalloon
    }

    /**
     * Posts the connecting look to the UI thread, so broadcast and permission callbacks can call
     * it.
     */
    fun showConnectingUiDelayed() {
        runOnUiThread { applyConnectingUi() }
    }

    /**
     * Ends an attempt: taps work again, trying and pendingChange clear, the connected flag is
     * stored and message 6 can be sent again. It then shows the connected look and, after 500 ms,
     * goes to the ad or the results.
     */
    private fun onConnectedFinish() {
        clickable = true
        trying = false
        pendingChange = false
        apiRepository?.setConnected(true)
        setMsgSent(false)

        getConnectButtonFrame()?.animate()?.scaleY(1f)?.scaleX(1f)
        getStatusText()?.text = getString(R.string.stop)
        getStatusImage()?.setImageResource(R.drawable.ic_st_c)
        getStatusText()?.setTextColor(resources.getColor(R.color.blue))
        getRoundButton()?.setCardBackgroundColor(resources.getColor(R.color.blue))
        getPowerImage()?.setImageResource(R.drawable.ic_tick)
        getProgressIndicator()?.visibility = View.INVISIBLE
        getProgressIndicator()?.isIndeterminate = false
        getProgressIndicator()?.progress = 100
        getProgressIndicator()?.setIndicatorColor(resources.getColor(R.color.blue_bg))
        getProgressIndicator()?.visibility = View.VISIBLE

        // Handler() uses the current thread's looper. That is the main one here, because
        // onConnectedFinish runs through runOnUiThread.
        Handler().postDelayed({ showAdThenResult() }, 500)
    }

    fun getPowerImage(): ImageView? {
        return powerImage
    }

    fun getStatusText(): TextView? {
        return statusText
    }

    /**
     * Rebuilds the connection for the selected server. oldMode is null only on the first call,
     * which prepares without starting. For OpenVPN it stops, replaces the saved profile with one
     * parsed from the server text, and restarts through showConnectingUi if an attempt or change
     * is under way. For V2Ray it replaces every stored server with the imported one; a mode change
     * then restarts through handleConnectRequest, while the same mode restarts through a stop and
     * start. Every later V2Ray call leaves pendingChange set.
     */
    fun connect() {
        val oldMode = vpnMode
        val mode = apiRepository?.getVpnType()

        syncVpnMode()

        if (vpnMode != 1) {

            stopOpenVpn()

            // A profile from an earlier call means the saved list is cleared before the new
            // profile is added.
            if (profile != null) {
                profileManager?.getProfiles()?.clear()
                profileManager?.saveProfileList(this)
            }

            configParser = ConfigParser()
            val rawConfig = apiRepository?.getServerInfo()?.trimIndent()

            // The server text is parsed as an OpenVPN config from its UTF-8 bytes.
            val inputStream = ByteArrayInputStream(rawConfig?.toByteArray(Charsets.UTF_8))
            val streamReader = InputStreamReader(inputStream)
            val bufReader = BufferedReader(streamReader)
            configParser?.parseConfig(bufReader)
            profile = configParser?.convertProfile()

            profile?.enabledFlag = true
            // A random name is used to find the saved profile again
            profile?.name = UUID.randomUUID().toString()

            profileManager = VpnManager.getInstance(this)
            profileManager?.addProfile(profile)
            profileManager?.saveProfileList(this)
            profileManager?.saveProfile(this, profile)

            // Read back by its random name, so profile is the instance that VpnManager keeps.
            profile = profileManager?.getProfileByName(profile?.name)

            if (oldMode != null) {
                if (pendingChange || trying) {
                    showConnectingUi()
                }
            }
        } else {
            MmkvManager.removeAllServer()
            val serverInfo = apiRepository?.getServerInfo()
            Log.d("vtest", "s : " + serverInfo)
            if (serverInfo!!.startsWith("file://")) {
                addServer(serverInfo)
            } else {
                importConfig(serverInfo)
            }

            if (oldMode != null) {
                if (pendingChange || trying) {
                    if (mode == null || oldMode != mode) {
                        handleConnectRequest()
                    } else if (oldMode == mode) {
                        scheduleConnectionCheck()
                    }
                }
                pendingChange = true
            }
        }
    }

    fun getConnectButtonFrame(): FrameLayout? {
        return connectButtonFrame
    }

    fun getMenuButton(): ImageView? {
        return menuButton
    }

    /**
     * Busy look: taps are off, the button shrinks to 80% and the ring turns indeterminate.
     */
    private fun applyConnectingUi() {
        clickable = false
        statusImage?.setImageResource(R.drawable.ic_st_cin)
        connectButtonFrame?.animate()?.scaleY(0.8f)?.scaleX(0.8f)?.setDuration(300)
        statusText?.text = getString(R.string.wait)
        progressIndicator?.setIndicatorColor(resources.getColor(R.color.indc_cin))
        roundButton?.setCardBackgroundColor(resources.getColor(R.color.white))
        progressIndicator?.visibility = View.INVISIBLE
        powerImage?.setImageResource(R.drawable.ic_connecting)
        progressIndicator?.isIndeterminate = true
        progressIndicator?.visibility = View.VISIBLE
    }

    fun showDisconnectedUi() {
        runOnUiThread { applyIdleUi() }
    }

    fun setMsgSent(b: Boolean) {
        msgSent = b
    }

    fun getProgressIndicator(): CircularProgressIndicator? {
        return progressIndicator
    }

    fun getRoundButton(): CardView? {
        return roundButton
    }

    fun getServersButton(): CardView? {
        return serversButton
    }

    fun getState(): ConnectionState {
        return state
    }

    fun getStatusImage(): ImageView? {
        return statusImage
    }

    /**
     * Loads the flag from the selected config's img and uses the category name as the label.
     * countryImage must already be bound.
     */
    private fun updateCountryInfo() {
        Glide.with(applicationContext).load(apiRepository?.getSelectedConfig()?.img).into(countryImage!!)
        countryName?.text = apiRepository?.getServerInfo(true)
    }

    /**
     * importAll is true when the argument is empty, even though subId then takes the activity's
     * own id.
     */
    fun importConfig(server: String?, subscriptionId: String = "") {
        var subId = subscriptionId
        if (subscriptionId.isEmpty()) {
            subId = this.subscriptionId
        }

        val importAll = subscriptionId.isEmpty()

        var addedCount = AngConfigManager.importBatchConfig(server, subId, importAll)
        if (addedCount <= 0) {
            // Retry with the decoded text
            addedCount = AngConfigManager.importBatchConfig(Utils.decode(server!!), subId, importAll)
        }

        // Only an import that added servers reloads the list; otherwise the result is only logged.
        if (addedCount > 0) {
            Log.d("vtest", "secuss")
            reloadServerList()
        } else {
            Log.d("vtest", "failure")
        }
    }

    /**
     * Reads the keys from storage again, rebuilds the cache and sets -1 on the count LiveData as a
     * change signal. setValue means this must run on the main thread.
     */
    fun reloadServerList() {
        serverKeys = MmkvManager.decodeServerList()
        Log.d("vtest", "server list : " + serverKeys)

        reloadServers()
        getServerCountLive().value = -1
    }

    fun setVpnService(vpnService: IOpenVPNServiceInternal?) {
        this.vpnService = vpnService
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        serverPickerOpen = false
        // A server picked while connected becomes a pending change: the busy look shows and
        // connect, below, restarts on the new server. A tunnel from before launch is stopped
        // first.
        if (resultCode == RESULT_OK) {
            if (state == ConnectionState.Connected) {
                pendingChange = true
                showConnectingUiDelayed()
            }
            if (connectedOnLaunch) {
                connectedOnLaunch = false
                stopV2Ray()
            }
            updateCountryInfo()
            connect()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // During an attempt, back asks whether to wait or exit. Exit runs cleanUp, which ends the
        // process unless a connection is up.
        if (trying) {
            Log.d("vtest", "should show alert")
            val notConnectedDialog = AppDialog(this, AppDialog.DialogType.NotConnected, null, null)
            dialog = notConnectedDialog
            val waitLabel = getString(R.string.btn_wait_more)
            notConnectedDialog.addButton(waitLabel) { v -> onDismissDialogClick(v) }
            val exitLabel = getString(R.string.btn_exit_app)
            dialog?.addButton(exitLabel) { v -> onExitClick(v) }
            dialog?.show()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        Log.d("vtest", "ondestroy called state : " + state + " & changing : " + pendingChange + " & trying : " + trying)
        cleanUp()
        super.onDestroy()
    }

    override fun onPause() {
        // Leaving the screen while not connected stops V2Ray, unless the pause came from opening
        // the server picker.
        if (state != ConnectionState.Connected && !serverPickerOpen) {
            stopV2Ray()
        }
        super.onPause()
    }

    override fun onResume() {
        apiRepository = ApiRepository.getInstance(this)
        val categories = apiRepository?.getParsedConfig()?.categories
        // Without loaded server categories the app restarts from the splash screen
        if (categories == null || categories.isEmpty()) {
            startActivity(Intent(this, SplashActivity::class.java))
            finishAffinity()
        }
        super.onResume()
    }
}
