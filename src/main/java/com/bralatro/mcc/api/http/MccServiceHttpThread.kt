/*
 * Runs one background pass that refreshes settings and then sends queued events by HTTP POST to
 * the collection URL, subject to network, registration and timing checks. run sets a shared
 * isRunning flag so that only one pass is active at a time, then calls performHttpSending. That
 * method can stop early on roaming, on Wi-Fi-only mode or on an unregistered device, and it skips
 * scheduled refreshes that come too early. Otherwise it runs checkRegistration and then
 * doFlushEventQueue. The last refresh time is kept in shared preferences under
 * last_http_refresh_timestamp. The result of each pass is pushed as a boolean to
 * dataFlushObservable.
 */
package com.bralatro.mcc.api.http

import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.bralatro.mcc.api.MccService
import com.bralatro.mcc.api.MccServiceSettings
import com.bralatro.mcc.api.queue.EventQueue
import com.bralatro.mcc.api.registration.RegistrationManager
import com.bralatro.mcc.api.tools.HttpResponseException
import com.bralatro.mcc.api.tools.HttpTools
import com.bralatro.mcc.api.tools.BralatroNetworkTools
import com.bralatro.mcc.api.tools.BralatroTools
import com.bralatro.timesyncapi.BralatroTime

import io.reactivex.subjects.PublishSubject

import java.io.IOException

/**
 * The two flags are stored unchanged and passed straight to performHttpSending by run, so a thread
 * instance always performs the pass it was built for.
 */
class MccServiceHttpThread(
    private val context: Context,
    private val performRegistrationCheckOnly: Boolean,
    private val isScheduledHttpRefresh: Boolean
) : Thread() {
    companion object {
        private const val TAG = "MccServiceHttpThread"

        /**
         * As a PublishSubject it replays nothing, so a subscriber sees only results emitted after
         * it subscribes. Each pass that ends without an exception emits exactly one value: false
         * on an early abort, or the flush result at the end.
         */
        val dataFlushObservable: PublishSubject<Boolean> = PublishSubject.create<Boolean>()

        /**
         * JvmField exposes this as a plain static field to Java callers, and Volatile makes a
         * write by one pass visible to threads that read it later.
         */
        @JvmField
        @Volatile
        var isRunning = false

        private fun notifyDataFlush(flushed: Boolean) {
            dataFlushObservable.onNext(flushed)
        }

        private fun checkRegistration(context: Context?): Boolean {
            val hasSimChanged = MccService.hasSimChanged(context)
            // A SIM change stops the check at once, before any registration call, unless silent
            // registration is enabled, in which case it is ignored.
            if (hasSimChanged && !MccServiceSettings.getPerformSilentRegistration()) {
                BralatroTools.logWarning(TAG, "SIM has changed!")
                return false
            }

            var success = true

            try {
                val manager = RegistrationManager.getInstance(context)
                if (!MccServiceSettings.getPerformSilentRegistration()) {
                    success =
                        manager!!.performRegistrationCheck(context).isRegistered()
                } else {
                    try {
                        val msisdn =
                            MccServiceSettings.getMsisdn(context)
                        BralatroTools.log(
                            TAG,
                            "Attempting silent registration, MSISDN=" + msisdn
                        )
                        // For example, a null or empty MSISDN with the requires-MSISDN setting on
                        // gives false without contacting the registration manager. With that
                        // setting off, the check still runs.
                        if ((msisdn == null || msisdn.length == 0) && MccServiceSettings.getSilentRegistrationRequiresMsisdn()) {
                            success = false
                        }

                        if (success) {
                            success =
                                manager!!.performRegistrationCheck(context).isRegistered()
                        }
                    } catch (e: Exception) {
                        success = false
                    }
                }
                // The timestamp is written whether the check passed or failed. It is skipped only
                // when an exception escapes the inner try, for example from getInstance or the
                // non-silent check.
                MccServiceSettings.setLastRegistrationTimestamp(
                    context,
                    BralatroTime.currentTimeMillis()
                )
            } catch (e: Exception) {
                BralatroTools.logException(TAG, e)
                success = false
            }

            return success
        }

        private fun sendReinitialiseBroadcast(context: Context) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                Intent(
                    MccService.REINITIALISE_SERVICE_ACTION
                )
            )
        }

        /**
         * Do all event flushes
         *
         */
        fun doFlushEventQueue(context: Context?): Boolean {
            var success = true
            // Stays empty when no post is made, so the request log then records an empty response.
            var responseText = ""


            val eventQueue = EventQueue.getInstance(context)

            if (!eventQueue.isEmpty) {
                var postData: ByteArray? = null
                // requestUrl and postBody are filled only in debug mode, so normal builds log just
                // the response. The big-data path never fills postBody.
                var requestUrl = ""
                var postBody = ""

                try {
                    val collectionUrl = MccServiceSettings.getCollectionUrl(context)
                    BralatroTools.log(TAG, "Sending " + eventQueue.size() + " queued event reports.")
                    if (MccServiceSettings.DEBUG_MODE_ENABLED) {
                        requestUrl = collectionUrl
                    }
                    if (MccServiceSettings.isBigData()) {
                        postData = eventQueue.toAvroEventsStream(500)
                    } else {
                        val eventQueueString = eventQueue.toJsonEventQueueString(500)
                        if (eventQueueString != null && eventQueueString.size() > 0) {
                            if (MccServiceSettings.DEBUG_MODE_ENABLED) {
                                requestUrl = collectionUrl
                            }
                            // Kotlin's toByteArray encodes the JSON as UTF-8 by default.
                            postData = eventQueueString.string.toByteArray()
                            if (MccServiceSettings.DEBUG_MODE_ENABLED) {
                                postBody = eventQueueString.toString()
                            }

                            eventQueue.removeUids(eventQueueString.uids)
                        }
                    }
                    if (postData != null) {
                        responseText = HttpTools.postData(
                            context,
                            collectionUrl,
                            postData,
                            "multipart/form-data",
                            true
                        )
                        // The queue is saved without the batch only once the post went through, so
                        // a failed post leaves the batch queued for a later pass.
                        eventQueue.saveQueue(context)
                    }
                } catch (he: HttpResponseException) {
                    BralatroTools.logException(TAG, he)
                    responseText = he.toString()
                } catch (ioe: IOException) {
                    BralatroTools.logException(TAG, ioe)
                    responseText = ioe.toString()

                    success = false
                } catch (e: Exception) {
                    BralatroTools.logException(TAG, e)
                    responseText = e.toString()
                }

                //append request and response to a log file
                MccServiceSettings.logRequest(
                    context, "collection_POST_request.txt",
                    requestUrl,
                    postBody,
                    responseText
                )
            } else {
                BralatroTools.log(TAG, "Not sending data - EventQueue.isEmpty(): true")
            }

            return success
        }

        /**
         * Every early return notifies false and sends no reinitialise broadcast. Only a pass that
         * reaches the end broadcasts.
         */
        fun performHttpSending(
            context: Context,
            performRegistrationCheckOnly: Boolean,
            isScheduledHttpRefresh: Boolean
        ) {
            // when not on Wi-Fi, check roaming and the Wi-Fi only setting
            if (!BralatroNetworkTools.isWifiConnected(context)
            ) {
                // user is not on Wi-Fi
                if (MccServiceSettings.isUserRoaming(context)) {
                    // device is roaming and not on Wi-Fi, aborting
                    BralatroTools.log(
                        TAG,
                        "User is roaming and not on Wi-Fi, aborting settings HTTP manager"
                    )
                    notifyDataFlush(false)

                    return
                } else if (MccServiceSettings.getSendDataOnWifiOnly(context)) {
                    // we have to have a Wi-fi connection, aborting
                    BralatroTools.log(
                        TAG, "User is not on Wi-Fi, only Wi-Fi connection are allowed in the configuration "
                                + "(getSendDataOnWifiOnly)"
                    )
                    notifyDataFlush(false)

                    return
                }
            }

            // exit the http manager if we're not registered and not performing silent registration
            val registrationManager = RegistrationManager.getInstance(context)
            val registrationDetails =
                registrationManager!!.getRegistrationDetails()
            // With silent registration on, an unregistered device carries on so that
            // checkRegistration can try to register it later in this pass.
            if (!MccServiceSettings.getPerformSilentRegistration() && !registrationDetails.isRegistered()) {
                BralatroTools.log(TAG, "Device is not registered, aborting HTTP manager")
                notifyDataFlush(false)

                return
            }

            // Defaults to sending, so a non-scheduled call, or a failure while reading the
            // preferences, always proceeds.
            var performSend = true

            if (isScheduledHttpRefresh) {
                try {
                    val sp = context.getSharedPreferences(
                        MccServiceSettings.PREFERENCES,
                        Context.MODE_PRIVATE
                    )
                    // A missing key reads as 0, which makes timeSinceLastRefresh equal to the
                    // current time and therefore always large enough to send.
                    val lastRefreshTime = sp.getLong(
                        "last_http_refresh_timestamp",
                        0
                    )

                    val interval = MccServiceSettings
                        .getDataSendingIntervalDefault(context).toLong()

                    val currentTime = BralatroTime.currentTimeMillis()

                    val timeSinceLastRefresh = currentTime - lastRefreshTime
                    BralatroTools.log(
                        TAG,
                        "Time since last HTTP refresh: " + BralatroTools.utcToTimestamp(
                            lastRefreshTime
                        ) +
                                " (" + timeSinceLastRefresh + " ms ago), interval: " + interval + " ms"
                    )

                    // The 10000 ms margin lets a refresh that fires slightly early still count.
                    // For example, with a 3600000 ms interval and 3595000 ms elapsed, 3595000 >
                    // 3590000, so it sends. A negative difference, seen when the clock has moved
                    // backwards, also sends.
                    if ((timeSinceLastRefresh > (interval - 10000)) || (timeSinceLastRefresh < 0)) {
                        performSend = true
                    } else {
                        performSend = false
                    }
                } catch (e: Exception) {
                    BralatroTools.logException(TAG, e)
                }
            }

            // Starts true, so a pass that skips the flush, whether it was a check-only pass or a
            // failed registration, still counts as flushed and moves the scheduled timestamp
            // forward.
            var flushed = true
            if (performSend) {
                BralatroTools.log(
                    TAG,
                    "Starting HTTP manager @ " + BralatroTools.utcToTimestamp(
                        BralatroTime.currentTimeMillis()
                    )
                )

                // && binds tighter than ||. A big-data flush skips the registration check.
                // Otherwise checkRegistration runs, also when only a registration check was asked
                // for, and the flush happens only if it passes and performRegistrationCheckOnly
                // is false.
                if (!performRegistrationCheckOnly && MccServiceSettings.isBigData() || checkRegistration(context) && !performRegistrationCheckOnly) {
                    // This is false only when the post failed with an IOException, which leaves
                    // the stored timestamp unchanged so the next scheduled pass retries.
                    flushed = doFlushEventQueue(context)
                }

                // only update last sent timestamp if we sent data successfully, otherwise we'll do
                // another attempt later
                if (isScheduledHttpRefresh && flushed) {
                    val sp = context.getSharedPreferences(
                        MccServiceSettings.PREFERENCES,
                        Context.MODE_PRIVATE
                    )
                    val editor = sp.edit()
                    editor.putLong(
                        "last_http_refresh_timestamp",
                        BralatroTime.currentTimeMillis()
                    )
                    editor.apply()
                }
            } else {
                BralatroTools.logInfo(
                    TAG, (if (!performSend) "Skipping HTTP refresh since check is not scheduled yet" else "No valid data connection, aborting HTTP manager")
                )
            }

            // Sent after both a sent pass and a skipped one, as long as no early return happened
            // above.
            sendReinitialiseBroadcast(context)
            notifyDataFlush(flushed)
        }

        /**
         * Removes the last sending timestamp, so the next scheduled refresh sends data
         *
         * @param c Context
         */
        @JvmStatic
        fun resetLastSendingTimestamp(c: Context) {
            // Exceptions are swallowed, so a reset that fails just leaves the old timestamp and
            // the usual interval check in place.
            try {
                c.getSharedPreferences(MccServiceSettings.PREFERENCES, Context.MODE_PRIVATE)
                    .edit()
                    .remove("last_http_refresh_timestamp")
                    .apply()
            } catch (e: Exception) {
                // do nothing
            }
        }
    }

    override fun run() {
        try {
            // Only one pass runs at a time: the flag is read and set under one lock, so of two
            // threads started together only one sees it clear. A thread that finds the flag set
            // reports a failed flush and returns inside the try, so it never clears the flag of
            // the running pass.
            if (synchronized(Companion) { !isRunning.also { isRunning = true } }) {
                // Settings are refreshed before any check in performHttpSending reads them, so
                // every pass works on current configuration.
                MccServiceSettings.updateSettings(context)

                performHttpSending(context, performRegistrationCheckOnly, isScheduledHttpRefresh)
            } else {
                notifyDataFlush(false)
                return
            }
        } catch (e: Exception) {
            // If performHttpSending throws, for example when the registration manager is null, no
            // flush value is emitted for this pass; the error is only logged.
            BralatroTools.logException(TAG, e)
        }
        // This is reached after normal completion or a caught exception, so the flag is cleared
        // even when a pass fails partway through.
        isRunning = false
    }
}
