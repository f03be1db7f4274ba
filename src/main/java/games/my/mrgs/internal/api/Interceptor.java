package games.my.mrgs.internal.api;

import java.io.IOException;

/**
 * Sees every request of a {@link RestClient}; calls {@link Chain#proceed} to pass it on.
 */
public interface Interceptor {
    HttpResponse intercept(Chain chain) throws IOException;

    interface Chain {
        HttpRequest request();

        /**
         * May pass a different request; the later steps and the network see that one.
         */
        HttpResponse proceed(HttpRequest request) throws IOException;
    }
}
