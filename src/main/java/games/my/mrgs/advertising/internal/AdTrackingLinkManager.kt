/*
 * Queues ad-tracking URLs and sends each one as an HTTP GET on a single worker thread, storing
 * unsent ones through AdTrackingLinkStorage. onStart clears the shutdown flag, loads stored links
 * once and starts a sending pass. addLinks also starts a pass. onStop raises the flag, so the
 * running pass stops after its current request, and writes the list to storage. readyLinks is
 * shared by callers and the worker, and bulk work on it takes its own lock.
 */
package games.my.mrgs.advertising.internal

import android.content.Context
import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.api.HttpLoggingInterceptor
import games.my.mrgs.internal.api.HttpRequest
import games.my.mrgs.internal.api.RestClient
import games.my.mrgs.tracker.MRGSTracker
import java.io.IOException
import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

internal object AdTrackingLinkManager {

    private val client: RestClient = RestClient.Builder()
        .connectTimeout(30L, TimeUnit.SECONDS)
        .readTimeout(30L, TimeUnit.SECONDS)
        .addInterceptor(HttpLoggingInterceptor())
        .build()

    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Set before a pass is submitted and cleared when it ends, so at most one pass is queued or
     * running and other update calls return early.
     */
    private val isRunning = AtomicBoolean(false)
    /**
     * Starts true, so no pass can start before the first onStart.
     */
    private val isShutDown = AtomicBoolean(true)
    private val isSaveRunning = AtomicBoolean(false)
    private val isPrepared = AtomicBoolean(false)

    private val storage = AdTrackingLinkStorage()

    /**
     * A synchronized list only guards single calls, so copying, writing or bulk removal locks the
     * list itself.
     */
    private val readyLinks = Collections.synchronizedList(mutableListOf<AdTrackingLink>())

    /**
     * Links added before onStart are kept but not sent until onStart clears the shutdown flag; a
     * repeated URL becomes a separate entry.
     */
    fun addLinks(context: Context, links: List<String>) {
        for (link in links) {
            readyLinks.add(AdTrackingLink(link))
        }
        update(context.applicationContext)
    }

    fun onStart(context: Context) {
        isShutDown.set(false)
        prepare(context.applicationContext)
        update(context.applicationContext)
    }

    private fun prepare(context: Context) {
        // getAndSet makes the stored links load only on the first onStart, so later starts do not
        // add them again.
        if (!isPrepared.getAndSet(true)) {
            synchronized(readyLinks) {
                readyLinks.addAll(storage.read(context))
            }
        }
    }

    fun onStop(context: Context) {
        isShutDown.set(true)
        saveLinks(context.applicationContext)
    }

    private fun saveLinks(context: Context) {
        // If another save is in progress, this call skips writing instead of waiting for it.
        if (!isSaveRunning.getAndSet(true)) {
            synchronized(readyLinks) {
                storage.write(context, readyLinks)
            }
            isSaveRunning.set(false)
        }
    }

    /**
     * Guards run in order: nothing to send, stopped, or a pass already running.
     */
    fun update(context: Context) {
        if (readyLinks.isEmpty()) return

        if (isShutDown.get()) return

        if (isRunning.getAndSet(true)) return

        executor.submit(Runnable {
            MRGSLog.d("MRGSAdvertising(LinkManager) ready links: ${readyLinks.size}")
            // Works on a snapshot so network calls run without holding the list lock; links added
            // meanwhile wait for a later pass.
            val queue = LinkedBlockingQueue<AdTrackingLink>()
            synchronized(readyLinks) { queue.addAll(readyLinks) }
            val passLinks = queue.size

            MRGSLog.d("MRGSAdvertising(LinkManager) running links: ${queue.size}")
            val sentLinks = ArrayList<AdTrackingLink>()
            var adTrackingLink: AdTrackingLink? = queue.poll()
            MRGSLog.d("MRGSAdvertising(LinkManager) next links: ${adTrackingLink?.link}")

            // The shutdown flag is checked before each link, so onStop ends the pass after the
            // current request.
            while (!isShutDown.get() && adTrackingLink != null) {
                try {
                    val request = HttpRequest.Builder().apply {
                        url(adTrackingLink!!.link)
                        get()
                    }.build()

                    val response = client.newCall(request).execute()
                    // The attempt counter lives on the link object. A link is dropped and reported
                    // only once the counter exceeds MAX_TRIES; until then it stays in readyLinks
                    // for a later pass.
                    if (!response.isSuccessful) {
                        if (adTrackingLink!!.attempts.incrementAndGet() > MAX_TRIES) {
                            sentLinks.add(adTrackingLink!!)
                            trackFailedSending(adTrackingLink!!, response.message())
                        }
                    } else {
                        sentLinks.add(adTrackingLink!!)
                    }
                } catch (io: IOException) {
                    MRGSLog.d("MRGSAdvertising(LinkManager) sending link error: $io")
                    if (adTrackingLink!!.attempts.incrementAndGet() > MAX_TRIES) {
                        sentLinks.add(adTrackingLink!!)
                        trackFailedSending(adTrackingLink!!, io.message ?: "Unknown io exception.")
                    }
                } catch (e: Exception) {
                    MRGSLog.d("MRGSAdvertising(LinkManager) Couldn't send link, cause: $e")
                    sentLinks.add(adTrackingLink!!)
                } finally {
                    // Advances on every path, so a failing link cannot stall the loop.
                    adTrackingLink = queue.poll()
                    MRGSLog.d("MRGSAdvertising(LinkManager) next links: ${adTrackingLink?.link}")
                    MRGSLog.d("MRGSAdvertising(LinkManager) running links: ${queue.size}")
                }
            }

            MRGSLog.d("MRGSAdvertising(LinkManager) sent links: ${sentLinks.size}")
            synchronized(readyLinks) {
                MRGSLog.d("MRGSAdvertising(LinkManager) ready link before removing: ${readyLinks.size}")
                // Removes the links handled in this pass, keeping links that can still be retried
                // and links added during the pass.
                readyLinks.removeAll(sentLinks)
                MRGSLog.d("MRGSAdvertising(LinkManager) ready link after removing: ${readyLinks.size}")
            }

            saveLinks(context)

            // Cleared before the check below so that a follow-up update can submit. For example, a
            // pass of 5 with 3 handled expects 2 left, so a size of 3 means one link arrived
            // meanwhile.
            isRunning.set(false)

            // Runs again at once only for links added during this pass; links that failed wait for
            // the next start, new links or "online" answer.
            if (readyLinks.size > passLinks - sentLinks.size) update(context)
        })
    }

    /**
     * Reports a dropped link to MRGSTracker with its URL and the error text.
     */
    private fun trackFailedSending(link: AdTrackingLink, errorMessage: String = "") {
        MRGSTracker.trackEvent(
            EVENT_ID, mutableMapOf(
                "customString1" to EVENT_ID,
                "customParams" to mutableMapOf(
                    "link" to link.link,
                    "errorMessage" to errorMessage
                )
            )
        )
    }

    private const val EVENT_ID = "advertising_tracking_error"

    /**
     * Compared after incrementing with greater-than, so a link is dropped on its eleventh failure.
     */
    private const val MAX_TRIES = 10
}
