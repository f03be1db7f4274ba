package games.my.mrgs.gdpr.internal

import android.util.Log

import games.my.mrgs.internal.api.HttpResponse
import games.my.mrgs.internal.api.Interceptor

import java.io.IOException

/**
 * Sends the request again, up to [attempts] more times, while it fails or answers unsuccessfully;
 * the last answer or failure is passed on.
 */
internal class RetryRequestInterceptor(private val attempts: Int) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): HttpResponse {
        var attempt = 0
        while (true) {
            try {
                val response = chain.proceed(chain.request())
                // The request is sent at most attempts + 1 times. With attempts = 2 that is three
                // sends; with 0 it is sent once.
                if (response.isSuccessful || attempt >= attempts) {
                    return response
                }
            } catch (e: IOException) {
                // Only IOException is retried, and the last one is rethrown once the attempts are
                // used up.
                if (attempt >= attempts) {
                    throw e
                }
            }
            attempt++
            Log.d("MRGSGDPR", "Retrying ${chain.request()}, attempt $attempt of $attempts")
        }
    }
}
