/*
 * Gets an async call's outcome: a transport error or any answer.
 */
package games.my.mrgs.internal.api;

import java.io.IOException;

public interface Callback {
    void onFailure(Call call, IOException e);

    void onResponse(Call call, HttpResponse response);
}
