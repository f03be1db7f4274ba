/*
 * sendIfReady reads the logger's text, queues it as one request and records its length and time.
 * onRequestSuccess then removes that many leading characters from the logger when the answered
 * request was a LogToServer. Both methods are synchronized on the instance, so the pending length
 * is not read and cleared at the same time.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.logger.MRGSLogger;

/**
 * Sends the kept log lines with a "LogToServer" request while the server asks for logs, and
 * drops them once the server has answered that request.
 */
final class MRGSLogSender {
    private static final String ACTION = "LogToServer";
    /**
     * A pending send blocks new ones for this long. For example, one sent 30 s ago still blocks,
     * while after 60 s the logs are read and sent again.
     */
    private static final long RETRY_AFTER_MS = 60_000L;

    private final MRGSLogger logger;
    private int pendingLength = 0;
    private long pendingSince = 0L;

    MRGSLogSender(MRGSLogger logger) {
        this.logger = logger;
    }

    synchronized void sendIfReady() {
        if (logger == null || !logger.isSendingEnabled()) {
            return;
        }
        if (pendingLength > 0 && System.currentTimeMillis() - pendingSince < RETRY_AFTER_MS) {
            return;
        }
        final String logs = logger.readLogs();
        if (logs.isEmpty()) {
            return;
        }
        // Only this length is later removed, so lines logged after the read stay for the next
        // send.
        pendingLength = logs.length();
        pendingSince = System.currentTimeMillis();

        final MRGSMap request = new MRGSMap();
        request.put("GET", new MRGSMap("action", ACTION));
        request.put("POST", new MRGSMap("log", logs));
        request.put("SENDING_PARAMS", new MRGSMap("DONT_RESEND", true).addObject("NOT_STORE", true));
        MRGSTransferManager.addToSendingBuffer(request);
    }

    synchronized void onRequestSuccess(String response, MRGSMap params) {
        // Answers without params, or arriving when nothing is pending, change nothing.
        if (params == null || pendingLength == 0) {
            return;
        }
        final Object action = params.getFromPath("GET", "action");
        if (ACTION.equals(action)) {
            logger.removeFirst(pendingLength);
            pendingLength = 0;
        }
    }
}
