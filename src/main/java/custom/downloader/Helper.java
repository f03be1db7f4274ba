/*
 * Static helpers for the downloader: size and time strings for the progress labels, free space at
 * a path, picking the server with the lowest connect latency, and releasing HTTP connections.
 */
package custom.downloader;

import android.content.Context;
import android.os.StatFs;
import android.os.SystemClock;

import global.utility.AppUtility;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class Helper {

    /**
     * Uses 1024-based units with at most two decimals: 1536 gives "1.5 KB" and 1023 gives "1023
     * byte".
     */
    public static String bytesToHuman (long size) {
        long Kb = 1  * 1024;
        long Mb = Kb * 1024;
        long Gb = Mb * 1024;


        if (size <  Kb)                 return new DecimalFormat("#.##").format((double)size) + " byte";
        if (size >= Kb && size < Mb)    return new DecimalFormat("#.##").format((double)size / Kb) + " KB";
        if (size >= Mb && size < Gb)    return new DecimalFormat("#.##").format((double)size / Mb) + " MB";
        if (size >= Gb)                 return new DecimalFormat("#.##").format((double)size / Gb) + " GB";

        return "";
    }

    /**
     * Under a minute it shows seconds, under an hour only the minute field, otherwise whole hours
     * padded to two digits. 95,000 ms gives "01 m" and 7,200,000 ms gives "02 h".
     */
    public static String timeToHuman (long millis) {

        long Minutes = 60000;
        long Hours = Minutes * 60;

        Date date = new Date(millis);
        SimpleDateFormat format = new SimpleDateFormat(millis < Minutes ? "ss" : "mm");
        // UTC keeps the local time zone offset out of the minute and second fields.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));

        if (millis < Minutes)    return format.format(date) + " s";
        if (millis >= Minutes && millis < Hours)    return format.format(date) + " m";
        if (millis >= Hours)    return String.format("%02d", millis / Hours) + " h";

        return "";
    }

    @SuppressWarnings("deprecation")
    public static long getAvailableBytes (String dir) {
        long availableBlocks ;
        long blockSize ;

        StatFs statFs;

        statFs = new StatFs(dir);
        availableBlocks = statFs.getAvailableBlocks() ;
        blockSize  = statFs.getBlockSize() ;

        return availableBlocks * blockSize;
    }

    public static String getServerUrl(Context context) {
        ArrayList<String> serverList = AppUtility.getServerList(context);

        String bestUrl = "";
        int bestIndex = -1;
        long bestLatency  = 0;

        // An empty list returns "", which makes the service use the bundle urls. A single server
        // is used without probing.
        if (serverList.size() == 1) {
            bestUrl = serverList.get(0);
        }
        else if (serverList.size() > 1 ) {

            for (int i = 0; i < serverList.size(); i++ ) {

                long latency = Helper.getConnectionLatency(serverList.get(i));

                // Ties keep the earlier server. Unreachable ones score Integer.MAX_VALUE, so one
                // is chosen only if every probe fails.
                if ( bestIndex < 0 || latency < bestLatency ) {
                    bestIndex = i;
                    bestLatency = latency;
                }
            }

            bestUrl = serverList.get(bestIndex);
        }

        return bestUrl;
    }

    private static long getConnectionLatency(String url) {
        URLConnection connection = null;
        long start = 0;
        long end = 0;

        // Times only opening and connecting, with a 2-second connect timeout.
        try {
            // Start the connection timer.
            start = SystemClock.uptimeMillis();
            // Open a connection to the site.
            URL site = new URL(url);
            connection = site.openConnection();
            // Pick a connection timeout and set it.
            connection.setConnectTimeout(2000);
            connection.connect();
            end  = SystemClock.uptimeMillis();

        } catch (Exception e) {
            e.printStackTrace();
            return Integer.MAX_VALUE;
        } finally {
            disconnect(connection);
        }

        return end - start;
    }

    /** Releases the connection's socket; other kinds of connection hold none. */
    static void disconnect(URLConnection connection) {
        if (connection instanceof HttpURLConnection) {
            ((HttpURLConnection) connection).disconnect();
        }
    }

}
