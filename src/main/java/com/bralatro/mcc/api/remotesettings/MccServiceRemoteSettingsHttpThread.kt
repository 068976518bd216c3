/*
 * Runs a remote settings check on a background thread and tells the rest of the app how it went.
 * run updates local settings first, then checkSettings fetches settings from a server by GET or
 * POST and parses them, and broadcasts a reinitialise intent only if that fetch-and-parse step
 * finished. A volatile flag in the companion, read and set under the companion lock in run, stops
 * a second thread from starting a check while one is in progress. Each outcome is pushed as a
 * Boolean to settingResultObservable. A check is skipped for a day after a 403, when the user is
 * roaming off Wi-Fi, or when Wi-Fi-only sending is set and Wi-Fi is off.
 */
package com.bralatro.mcc.api.remotesettings

import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.bralatro.mcc.api.MccService
import com.bralatro.mcc.api.MccServiceSettings
import com.bralatro.mcc.api.tools.HttpResponseException
import com.bralatro.mcc.api.tools.HttpTools
import com.bralatro.mcc.api.tools.BralatroNetworkTools
import com.bralatro.mcc.api.tools.BralatroTools
import com.bralatro.timesyncapi.BralatroTime

import io.reactivex.subjects.PublishSubject

import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Calling start() runs one check on a new thread, and the context is used for the whole of run.
 */
class MccServiceRemoteSettingsHttpThread(private val context: Context) : Thread() {

    override fun run() {
        try {
            // The flag is read and set under one lock, so of two threads started together only
            // one runs a check.
            if (synchronized(Companion) { isRunning().also { setRunning(true) } }) {
                settingResultObservable.onNext(false)
                // Another check is in progress; leave its running flag untouched
                return
            } else {
                // Runs before checkSettings, so the check reads whatever updateSettings has
                // stored.
                MccServiceSettings.updateSettings(context)

                checkSettings(context)
            }
        } catch (e: Exception) {
            // Exceptions are logged and never rethrown, so control still reaches the flag reset
            // below.
            BralatroTools.logException(logTag, e)
        }

        // Reached after a finished check or a caught exception, so a failure during the check does
        // not leave the flag set.
        setRunning(false)
    }

    companion object {
        private val logTag: String = MccServiceRemoteSettingsHttpThread::class.java.name
        /**
         * Volatile so a value written by one thread is seen by the others; only run reads and
         * writes it together under the lock.
         */
        @Volatile
        private var running = false
        /**
         * A PublishSubject replays nothing, so only subscribers present at the time of onNext get
         * a result. It gets false when a check is skipped or hits an I/O error, and true
         * otherwise.
         */
        val settingResultObservable : PublishSubject<Boolean> = PublishSubject.create()

        fun isRunning(): Boolean {
            return running
        }

        fun setRunning(isRunning: Boolean) {
            running = isRunning
        }

        /**
         * Can be called directly without the thread. It sets the flag itself without reading it
         * and clears it afterwards.
         */
        fun checkSettings(context: Context) {
            setRunning(true)
            if (performSettingsCheck(context)){
                sendReinitialiseBroadcast(context)
            }
            setRunning(false)
        }

        /**
         * Returns true only when the whole fetch-and-parse block ran without an exception, whether
         * or not parseSettingsXml reported any change.
         */
        private fun performSettingsCheck(context: Context): Boolean {
            val sharedPref = context.getSharedPreferences(
                MccServiceSettings.PREFERENCES,
                Context.MODE_PRIVATE
            )

            // No settings check for 24 hours after a 403 Forbidden answer
            val dontSendRequestsBeforeTime = sharedPref.getLong(
                "last_forbidden_request_time", 0
            ) + TimeUnit.DAYS.toMillis(1)
            // Example: a 403 stored at time T blocks checks until T + 86,400,000 ms. With the
            // default of 0 the deadline is 86,400,000 ms after the epoch, which is long past, so
            // the check goes ahead.
            if (dontSendRequestsBeforeTime > BralatroTime.currentTimeMillis()) {
                BralatroTools.log(
                    logTag, "HTTP 403 Forbidden response was less than 24 hours ago. Not doing settings check ($dontSendRequestsBeforeTime)"
                )
                settingResultObservable.onNext(false)
                return false
            }

            BralatroTools.log(logTag, "Performing Settings check")

            lateinit var settings: MccServiceRemoteSettings
            // Value published to observers; only an I/O failure is reported as false
            var resultToEmit = true
            var success = false
            var requestXmlString = ""
            var responseXmlString = ""
            var remoteSettingsUrl = ""

            try {

                // When the device is on Wi-Fi, both the roaming check and the Wi-Fi-only check are
                // skipped.
                if (!BralatroNetworkTools.isWifiConnected(context)) {
                    // if user is roaming and not on WiFI then there is no reason to consume data (either on roaming or on paid services)
                    if (MccServiceSettings.isUserRoaming(context)) {
                        BralatroTools.log(
                            logTag, "User is roaming and not on Wi-Fi, aborting settings HTTP manager"
                        )
                        settingResultObservable.onNext(false)
                        return false
                    }

                    // if user has requested to only send on wifi then there is no reason to speed calling API
                    if (MccServiceSettings.getSendDataOnWifiOnly(context)) {

                        BralatroTools.log(
                            logTag, "User is not on Wi-Fi, only Wi-Fi connection are allowed in the configuration (getSendDataOnWifiOnly)"
                        )
                        settingResultObservable.onNext(false)
                        return false
                    }
                }

                BralatroTools.log(logTag, "Starting MccServiceRemoteSettingsHttpThread")

                // Fetch remote settings
                settings = MccServiceRemoteSettings.getInstance(context)
                // Set before xmlRequestString is called on the same instance.
                settings.setExternalSettingsKeys(MccServiceSettings.getExternalSettingsKeys())

                val xmlRequest = settings.xmlRequestString()

                BralatroTools.log(logTag, "Settings XML Request: $xmlRequest")

                // In the GET path the request XML is built and logged but not sent, and
                // requestXmlString stays empty, so logRequest records an empty request.
                if (MccServiceSettings.isBigData()) {
                    // GET version
                    remoteSettingsUrl = MccServiceSettings.getRemoteSettingsUrl(context)

                    responseXmlString = HttpTools.getData(context, MccServiceSettings.getRemoteSettingsUrl(context))
                    // When debug mode is on and DEBUG_SETTINGS is non-empty, those settings are
                    // parsed in place of the server response, which is still fetched.
                    if (MccServiceSettings.DEBUG_MODE_ENABLED && MccServiceSettings.DEBUG_SETTINGS.isNotEmpty()) {
                        if (settings.parseSettingsXml(context, MccServiceSettings.DEBUG_SETTINGS)) {
                            BralatroTools.log(logTag, "Settings updated:" + settings)
                        }
                    } else {
                        if (settings.parseSettingsXml(context, responseXmlString)) {
                            BralatroTools.log(logTag, "Settings updated:" + settings)
                        }
                    }

                    // Updates the time difference
                    try {
                        BralatroTools.log(logTag, "Doing time sync with TimeSync")
                        // Time sync is done only in the GET path. Its failure is logged and does
                        // not change success.
                        BralatroTime.getInstance()
                            .refreshTimeOffset(context, 1)
                    } catch (e: Exception) {
                        BralatroTools.logException("updateUtcRealtimeOffset in MccServiceRemoteSettingsHttpThread", e)
                    }

                } else {
                    // POST version
                    remoteSettingsUrl = MccServiceSettings.getRemoteSettingsUrl(context)
                    BralatroTools.log(logTag, "performSettingsCheck: url $remoteSettingsUrl")

                    // Only the POST request sends the XML body, so only it is logged with the request
                    requestXmlString = xmlRequest

                    // The body is the UTF-8 bytes of the request XML.
                    responseXmlString = HttpTools.postData(
                        context,
                        remoteSettingsUrl,
                        requestXmlString.toByteArray(Charsets.UTF_8),
                        "multipart/form-data",
                        true
                    )

                    BralatroTools.logLonger(logTag, "Settings XML=$responseXmlString")

                    if (MccServiceSettings.DEBUG_MODE_ENABLED && MccServiceSettings.DEBUG_SETTINGS.isNotEmpty()) {
                        if (settings.parseSettingsXml(context, MccServiceSettings.DEBUG_SETTINGS)) {
                            BralatroTools.log(logTag, "Settings updated:" + settings)
                        }
                    } else {
                        if (settings.parseSettingsXml(context, responseXmlString)) {
                            BralatroTools.log(logTag, "Settings updated:" + settings)
                        }
                    }
                }

                // Reached only when no exception was thrown. A parse that returns false still
                // counts as success.
                success = true

            } catch (httpe: HttpResponseException) {
                responseXmlString = httpe.toString()
                // Only status 403 stores a timestamp, which starts the 24-hour block. Other status
                // codes let the next check try again.
                if (httpe.statusCode == 403) {
                    sharedPref.edit().putLong("last_forbidden_request_time", BralatroTime.currentTimeMillis()).apply()
                }
                BralatroTools.logException(logTag, httpe)
            } catch (ioe: IOException) {
                responseXmlString = ioe.toString()
                BralatroTools.logException(logTag, ioe)
                // Only I/O failures publish false. HTTP errors and other exceptions still publish
                // true, even though success stays false.
                resultToEmit = false
            } catch (e: Exception) {
                responseXmlString = e.toString()
                BralatroTools.logException(logTag, e)
            }

            // Runs after every attempt that got past the network checks, whether it succeeded or
            // failed. On failure, responseXmlString holds the exception text.
            MccServiceSettings.logRequest(
                context,
                "settings_request.txt",
                remoteSettingsUrl,
                requestXmlString,
                responseXmlString
            )

            settingResultObservable.onNext(resultToEmit)
            return success
        }

        /**
         * LocalBroadcastManager delivers the intent only to receivers registered within this app's
         * process.
         */
        private fun sendReinitialiseBroadcast(context: Context){
            LocalBroadcastManager.getInstance(context)
                .sendBroadcast(Intent(MccService.REINITIALISE_SERVICE_ACTION))
        }

        /**
         * Removes the stored timestamp of the last settings check.
         */
        @JvmStatic
        fun resetLastSendingTimestamp(context: Context) {
                // Any exception is swallowed, so a failure leaves the stored timestamp in place
                // without notice; apply writes the removal asynchronously.
                try {
                    val prefs =
                        context.getSharedPreferences(
                            MccServiceSettings.PREFERENCES,
                            Context.MODE_PRIVATE
                        )
                    prefs.edit().remove("last_settings_check_timestamp")
                        .apply()
                } catch (e: Exception) {
                    // Do nothing
                }
            }

    }
}
