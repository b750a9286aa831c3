package base

import android.content.Context
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale

/**
 * Keeps the chosen language in SharedPreferences "lang-vpnApp" (key "lang") and applies it to
 * the activity's configuration.
 */
open class BaseActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) {
        if (hasSavedLanguage(newBase)) {
            val config = Configuration(newBase.resources.configuration)
            config.setLocale(Locale(getLanguageCode(newBase)))
            super.attachBaseContext(newBase.createConfigurationContext(config))
        } else {
            super.attachBaseContext(newBase)
        }
    }

    /** The saved code, else the device's language. */
    fun getLanguageCode(context: Context): String =
        prefs(context).getString("lang", null) ?: Locale.getDefault().language

    fun setLanguageCode(context: Context, code: String) {
        prefs(context).edit().putString("lang", code).apply()
    }

    fun hasSavedLanguage(context: Context): Boolean = prefs(context).contains("lang")

    private fun prefs(context: Context) = context.getSharedPreferences("lang-vpnApp", Context.MODE_PRIVATE)
}
