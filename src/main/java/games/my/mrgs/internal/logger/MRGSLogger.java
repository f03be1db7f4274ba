package games.my.mrgs.internal.logger;

/**
 * A store of SDK log lines that can be sent to the server when the server asks for it.
 */
public abstract class MRGSLogger {
    /**
     * Off by default. It is volatile, so a change made on one thread is seen on others.
     */
    private volatile boolean sendingEnabled = false;

    public void setSendingEnabled(boolean enabled) {
        sendingEnabled = enabled;
    }

    public boolean isSendingEnabled() {
        return sendingEnabled;
    }

    /**
     * priority as in android.util.Log, as MRGSFileLogger reads it.
     */
    public abstract void log(int priority, String message);

    /**
     * All lines kept so far.
     */
    public abstract String readLogs();

    /**
     * Drops the first length characters, the ones already sent.
     */
    public abstract void removeFirst(int length);
}
