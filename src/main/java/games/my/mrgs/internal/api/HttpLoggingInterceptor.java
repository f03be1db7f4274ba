/*
 * Logs each call via MRGSLog: method and url before, then status, message, url and elapsed
 * milliseconds after.
 */
package games.my.mrgs.internal.api;

import games.my.mrgs.MRGSLog;

import java.io.IOException;

/**
 * Logs each request and its answer.
 */
public final class HttpLoggingInterceptor implements Interceptor {

    @Override
    public HttpResponse intercept(Chain chain) throws IOException {
        HttpRequest request = chain.request();
        MRGSLog.d("--> " + request);
        long startMillis = System.currentTimeMillis();
        try {
            HttpResponse response = chain.proceed(request);
            MRGSLog.d("<-- " + response.code() + " " + response.message() + " " + request.url()
                    + " (" + (System.currentTimeMillis() - startMillis) + "ms)");
            return response;
        } catch (IOException e) {
            MRGSLog.d("<-- HTTP FAILED: " + e);
            // Rethrown unchanged, so callers still see the failure; only the log line is added.
            throw e;
        }
    }
}
