package games.my.mrgs.advertising.internal

import java.util.concurrent.atomic.AtomicInteger

/**
 * An impression link still to be pinged and how many pings of it have failed.
 */
internal class AdTrackingLink(val link: String, val attempts: AtomicInteger = AtomicInteger(0))
