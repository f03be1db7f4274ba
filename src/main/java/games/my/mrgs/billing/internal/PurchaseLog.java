package games.my.mrgs.billing.internal;

import android.os.Process;
import android.util.Log;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.billing.MRGSBillingProduct;
import games.my.mrgs.internal.MRGSTransferManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Aggregates purchase related information and sends it as one report.
 */
public final class PurchaseLog {

    /**
     * Lazily created, process-wide instance; every method that touches buffer or sendPending is
     * synchronized on it.
     */
    private static PurchaseLog instance;
    private final StringBuffer buffer = new StringBuffer();
    private boolean sendPending = false;

    /** not accessible constructor */
    private PurchaseLog() {}

    /** synchronized getter of the shared instance */
    public static synchronized PurchaseLog getInstance() {
        if (instance == null){
            instance = new PurchaseLog();
        }
        return instance;
    }

    /**
     * add string with title
     */
    public synchronized void append(String title, String string){
        // Uses the device's current time zone and default locale for the timestamp.
        DateFormat df = new SimpleDateFormat("[yyyy:MM:dd HH:mm:ss] ");
        Calendar calobj = Calendar.getInstance();
        String dateString = df.format(calobj.getTime());
        Log.d("MRGSPayLog", "add: [" + title + "]: " + string);
        buffer.append(dateString)
                .append(Process.myPid()).append(" - ")
                .append("[").append(title).append("]:").append(string)
                .append("\n");
    }

    /** check if log has details to send */
    public synchronized boolean isSendPending(){
        // Nothing shown sets this to true, so flush sends only when another caller does.
        return sendPending;
    }

    /** clear pending status */
    public synchronized void clearSendPending(){
        sendPending = false;
    }

    /** simple logger: appends the message and writes it to the log */
    public static void logInfo(String title, String message){
        getInstance().append(title, message);
        MRGSLog.d(title + message);
    }

    /** send pending info and clear collected data */
    public synchronized void flush(){
        if (isSendPending()) {
            sendReport("Force send info");
            clearSendPending();
        }
        // The buffer is cleared even when nothing was sent, so collected lines are lost on flush
        // without a pending send.
        this.buffer.setLength(0);
    }

    /** Description - description for all pre-collected strings */
    public synchronized void sendReport(String description){
        // The description goes first, then every line collected since the last send or flush.
        buffer.insert(0, description + "\n");
        MRGSMap data = new MRGSMap();
        MRGSMap get = new MRGSMap("action", "HandleException");
        data.put("GET", get);
        MRGSMap post = new MRGSMap();
        post.put("Description", buffer.toString());
        post.put("Reason", "MRGSPayLog");
        data.put("POST", post);
        // Cleared before queuing, so each line is sent in at most one report.
        buffer.setLength(0);
        MRGSTransferManager.addToSendingBuffer(data);
    }

    /** logger with MRGSBillingProduct parameter support */
    public static void logProduct(String title, String inMessage, MRGSBillingProduct item){
        // A null product is logged with a placeholder text instead of failing.
        String deep_info = item == null ? "MRGSPurchaseItem is (null)" : item.toString();
        getInstance().append(title, inMessage + " " + deep_info);
        MRGSLog.d(title + inMessage + " " + deep_info);
    }

}
