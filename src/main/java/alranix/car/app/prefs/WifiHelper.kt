/*
 * Wraps the system WifiManager to switch Wi-Fi on or off, open the settings screen, report the
 * current SSID, find a scanned SSID by regular expression and join a network by name. Joining
 * reuses a saved configuration whose quoted SSID matches, or builds an open one with no key
 * management. A configuration whose networkId is -1 is added first, then enabled, and then a
 * reconnect is asked for. Every call looks up the manager through the application context.
 */
package alranix.car.app.prefs

import android.content.Context
import android.content.Intent
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import java.util.regex.Matcher
import java.util.regex.Pattern

object WifiHelper {
    private val tag = "mToy+|V-Car+|BOYOCAM"
    //wifi
    private fun createOpenConfiguration(ssid: String): WifiConfiguration {
        val configuration = WifiConfiguration()
        // The name is wrapped in double quotes, so cam becomes "cam", the same quoted form that
        // findOrCreateConfiguration compares against.
        configuration.SSID = "\"" + ssid + "\""
        configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
        return configuration
    }
    private fun findOrCreateConfiguration(context: Context, ssid: String): WifiConfiguration {
        val wifiManager: WifiManager = getWifiManager(context)
        for (wifiConfiguration in wifiManager.configuredNetworks) {
            // Saved SSIDs are stored quoted, so the quoted name is compared.
            if (wifiConfiguration.SSID == "\"" + ssid + "\"") {
                return wifiConfiguration
            }
        }
        return createOpenConfiguration(ssid)
    }
    //basic wifi method
    fun getTag(): String {
        return tag
    }
    fun openWifiSettings(context: Context) {
        // API levels above 10 open the Wi-Fi screen directly, while older levels open the general
        // wireless screen.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            context.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
        } else {
            context.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
        }
    }

    fun setWifiEnabled(context: Context, isEnabled: Boolean) {
        val wifiManager: WifiManager = getWifiManager(context)
        wifiManager.isWifiEnabled = isEnabled
    }
    fun connectToNetwork(context: Context, ssidName: String): Boolean {
        val configuration = findOrCreateConfiguration(context, ssidName)
        val wifiManager: WifiManager = getWifiManager(context)
        // A networkId of -1 marks a configuration that is not saved yet, such as the one
        // createOpenConfiguration builds.
        if (configuration.networkId == -1) {
            configuration.networkId = wifiManager.addNetwork(configuration)
            // addNetwork gives -1 when the system refuses the configuration.
            if (configuration.networkId == -1) {
                return false
            }
        }
        // Passing true asks the system to disable the other networks. The method returns the
        // result of reconnect, not of enableNetwork.
        wifiManager.enableNetwork(configuration.networkId, true)
        return wifiManager.reconnect()
    }
    fun getConnectedSsid(context: Context): String? {
        val wifiManager: WifiManager = getWifiManager(context)
        val wifiInfo: WifiInfo? = wifiManager.connectionInfo
        return if (wifiInfo != null) {
            // The quotes are stripped so the name is in the same plain form that callers pass to
            // connectToNetwork.
            wifiInfo.ssid?.replace("\"", "")
        } else null
    }
    fun findMatchingSsid(context: Context, searcher: String): String? {
        val wifiManager: WifiManager = getWifiManager(context)
        val p: Pattern = Pattern.compile(searcher)
        //scanResults
        for (sc in wifiManager.scanResults) {
            val m: Matcher = p.matcher(sc.SSID)
            Log.e("getMatchedSSID ", "ssid: " + sc.SSID)
            // find matches anywhere in the SSID, so the first scan result containing the pattern
            // wins, in the order of scanResults.
            if (m.find()) {
                Log.e("getMatchedSSID ", "matched " + sc.SSID)
                return sc.SSID
            }
        }
        return null
    }
    fun getWifiManager(context: Context): WifiManager {
        // The application context is used whatever context is passed in.
        return (context.applicationContext.getSystemService(Context.WIFI_SERVICE)) as WifiManager
    }
}
