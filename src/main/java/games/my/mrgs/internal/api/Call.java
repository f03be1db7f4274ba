/*
 * Runs its request through the client's interceptors and then the network. execute starts a chain
 * at index 0, and each proceed builds the chain for the next index. Past the last interceptor the
 * client sends the request.
 */
package games.my.mrgs.internal.api;

import java.io.IOException;
import java.util.List;

/**
 * One request ready to run through the client's interceptors and then the network.
 */
public final class Call {
    private final RestClient client;
    private final HttpRequest request;

    Call(RestClient client, HttpRequest request) {
        this.client = client;
        this.request = request;
    }

    public HttpRequest request() {
        return request;
    }

    public HttpResponse execute() throws IOException {
        // A fresh chain per execute, so one Call can run more than once.
        return new RealChain(0, request).proceed(request);
    }

    private final class RealChain implements Interceptor.Chain {
        private final int index;
        private final HttpRequest request;

        RealChain(int index, HttpRequest request) {
            this.index = index;
            this.request = request;
        }

        @Override
        public HttpRequest request() {
            return request;
        }

        @Override
        public HttpResponse proceed(HttpRequest request) throws IOException {
            List<Interceptor> interceptors = client.interceptors();
            if (index < interceptors.size()) {
                // E.g. with two interceptors, chain 0 calls the first with chain 1, whose proceed
                // calls the second with chain 2, whose proceed reaches client.send.
                return interceptors.get(index).intercept(new RealChain(index + 1, request));
            }
            return client.send(request);
        }
    }
}
