/*
 * Sends analytics to Firebase Analytics and derives extra events from purchases and from
 * accumulated play time. init must run before the logging methods, since they all go through the
 * FirebaseAnalytics instance it creates. Purchases enter through either trackPurchase overload and
 * meet in sendPurchase. sendPurchase logs the base purchase event, price-threshold events, and
 * per-window events measured from a registration time decoded out of stored app info. onAppStart
 * checks cumulative session milestones once per instance, and a persisted last-reported total
 * makes each milestone fire only on the run that first crosses it.
 */
package games.my.mrgs.firebase.internal;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSArchive;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.firebase.MRGSFirebaseAnalytics;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Consumer;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class FirebaseAnalyticsImpl extends MRGSFirebaseAnalytics {

    /**
     * Null until init runs. Every logging call dereferences it.
     */
    private FirebaseAnalytics firebaseAnalytics;



    /**
     * Keeps the session-milestone check in onAppStart to at most once per instance, even if
     * onAppStart is called repeatedly.
     */
    private boolean isEventSessionsSent = false;

    /**
     * User-defaults key holding the session total, in seconds, seen at the previous milestone
     * check. The current total is compared with it so a threshold fires only on the check that
     * crosses it.
     */
    private static final String LAST_REPORTED_TOTAL_SESSION_TIME_KEY = "games.my.mrgs.firebase:last_reported_total_session_time";

    private static final String EVENT_SESSIONS_TOTAL_TIME_30_MIN = "mrgs_cumulative_session_time_30min";
    private static final String EVENT_SESSIONS_TOTAL_TIME_60_MIN = "mrgs_cumulative_session_time_60min";
    private static final String EVENT_SESSIONS_TOTAL_TIME_120_MIN = "mrgs_cumulative_session_time_120min";
    private static final String EVENT_SESSIONS_TOTAL_TIME_180_MIN = "mrgs_cumulative_session_time_180min";
    private static final String RegisterTimeKey = "applicationRegisterTime";
    private static final String ServiceAppKey = "MRGServiceApplication";
    private static final String allSessionKey = "allSessionKey";
    private static final String VALID_PURCHASE = "mrgs_valid_inapp_purchase";
    private static final String VALID_PURCHASE_CURRENCY_DEFAULT = "USD";
    private static final String VALID_PURCHASE_CURRENCY_LOCAL = "currency_local";
    private static final String VALID_PURCHASE_PRICE_LOCAL = "price_local";
    private static final String VALID_PURCHASE_FIRST_PAYMENT = "is_first_payment";
    private static final String FIRST_DAY_PURCHASE = "Purchases1D";
    private static final String FIRST_WEEK_PURCHASE = "Purchases7D";
    private static final String FIRST_TWO_WEEKS_PURCHASE = "Purchases14D";
    private static final String FIRST_MONTH_PURCHASE = "Purchases28D";
    private static final String THREE_MONTH_PURCHASE = "Purchases90D";
    private static final String UNIQUE_DAY_PURCHASE = "UniquePurchases1d";
    private static final String UNIQUE_WEEK_PURCHASE = "UniquePurchases7d";
    private static final String UNIQUE_TWO_WEEKS_PURCHASE = "UniquePurchases14d";
    private static final String UNIQUE_MONTH_PURCHASE = "UniquePurchases28d";
    private static final String UNIQUE_THREE_MONTH_PURCHASE = "UniquePurchases90d";
    private static final String VALID_PURCHASE_5_DOLLARS_PLUS = "mrgs_valid_inapp_5_dollars_plus";
    private static final String VALID_PURCHASE_10_DOLLARS_PLUS = "mrgs_valid_inapp_10_dollars_plus";
    private static final String VALID_PURCHASE_50_DOLLARS_PLUS = "mrgs_valid_inapp_50_dollars_plus";
    private static final String VALID_PURCHASE_100_DOLLARS_PLUS = "mrgs_valid_inapp_100_dollars_plus";
    /**
     * Purchase windows in seconds, compared with the seconds elapsed since registration. DAY is
     * 86400 and THREE_MONTHS is 7776000.
     */
    private static final long DAY = TimeUnit.DAYS.toSeconds(1);
    private static final long WEEK = TimeUnit.DAYS.toSeconds(7);
    private static final long TWO_WEEKS = TimeUnit.DAYS.toSeconds(14);
    private static final long MONTH = TimeUnit.DAYS.toSeconds(28);
    private static final long THREE_MONTHS = TimeUnit.DAYS.toSeconds(90);

    /**
     * Session milestones in seconds: 1800, 3600, 7200 and 10800.
     */
    private static final long HALF_HOUR = TimeUnit.MINUTES.toSeconds(30);
    private static final long ONE_HOURS = TimeUnit.HOURS.toSeconds(1);
    private static final long TWO_HOURS = TimeUnit.HOURS.toSeconds(2);
    private static final long THREE_HOURS = TimeUnit.HOURS.toSeconds(3);

    /**
     * FirebaseApp must be initialized before FirebaseAnalytics.getInstance is called with the same
     * context.
     */
    void init(Context context) {
        FirebaseApp.initializeApp(context);
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Only the first call per instance triggers trackTotalSession. Later calls do nothing.
     */
    void onAppStart() {
        if (!isEventSessionsSent) {
            isEventSessionsSent = true;
            trackTotalSession();
        }
    }

    @Override
    public void sendEvent(String key, Map<String, Object> parameters) {
        MRGSLog.function();
        // An empty key or a null map sends nothing. Only String, Integer, Boolean and Float values
        // are copied into the bundle, so any other type, such as Double or Long, is left out of
        // the event.
        if(!MRGSStringUtils.isEmpty(key) && parameters != null) {
            final Bundle bundle = new Bundle();
            for (Map.Entry<String,Object> entry: parameters.entrySet()){
                if(entry.getValue() instanceof String) {
                    bundle.putString(entry.getKey(), (String) entry.getValue());
                }
                if(entry.getValue() instanceof Integer) {
                    bundle.putInt(entry.getKey(), (Integer) entry.getValue());
                }
                if(entry.getValue() instanceof Boolean) {
                    bundle.putBoolean(entry.getKey(), (Boolean) entry.getValue());
                }
                if(entry.getValue() instanceof Float) {
                    bundle.putFloat(entry.getKey(), (Float) entry.getValue());
                }
            }
            // Delegates to the Bundle overload, which repeats the key check and performs the
            // actual log.
            sendEvent(key, bundle);
        }
    }

    @Override
    public void sendEvent(String key, Bundle parameters) {
        MRGSLog.function();
        if(!MRGSStringUtils.isEmpty(key) && parameters != null) {

            firebaseAnalytics.logEvent(key, parameters);
        }
    }

    @Override
    public void setUserProperty(String name, String value) {
        firebaseAnalytics.setUserProperty(name, value);
    }

    @Override
    public void getAppInstanceId(final Consumer<String> consumer) {
        // Completes asynchronously. On success the consumer receives the instance id; on failure
        // the exception message is logged and the consumer receives an empty string.
        firebaseAnalytics.getAppInstanceId().addOnCompleteListener(task -> {
            String result = "";
            if (task.isSuccessful()) {
                result = task.getResult();
            } else {
                MRGSLog.d(task.getException().getMessage());
            }

            consumer.accept(result);
        });
    }

    void trackPurchase(String receiptJson, double price, int quantity, boolean isFirstPayment, boolean isFree){
        // Returns without sending if the receipt JSON cannot be mapped. It also returns if any of
        // productId, price_amount_micros, price_currency_code or type is absent, although type is
        // not used afterwards.
        MRGSMap purchaseJson = MRGSJson.mapWithString(receiptJson);
        if (purchaseJson == null) return;

        Object sku = purchaseJson.get("productId");
        Object priceFormatted = purchaseJson.get("price_amount_micros");
        Object currencyCode = purchaseJson.get("price_currency_code");
        Object type = purchaseJson.get("type");

        if(sku == null || priceFormatted == null || currencyCode == null || type == null) return;

        // price_amount_micros is in millionths of the currency unit
        double priceLocal = Double.parseDouble(String.valueOf(priceFormatted)) * 0.000001;

        // For example, price_amount_micros 4990000 becomes priceLocal 4.99 in the receipt's
        // currency. The separate price argument is passed through unchanged.
        sendPurchase((String) sku, priceLocal, String.valueOf(currencyCode), price, quantity, isFirstPayment, isFree);
    }

    /**
     * For callers that already have the fields split out. Only sku and currencyCode are
     * null-checked before sending.
     */
    void trackPurchase(String sku, double priceLocal, String currencyCode, double price, int quantity, boolean isFirstPayment, boolean isFree){
        if(sku == null || currencyCode == null)
            return;
        sendPurchase(sku, priceLocal, currencyCode, price, quantity, isFirstPayment, isFree);
    }

    /**
     * The same bundle is reused for the base event and for every window event, so all of them
     * carry identical parameters.
     */
    private void sendPurchase(String sku, double priceLocal, String currencyCode, double price, int quantity, boolean isFirstPayment, boolean isFree){
        MRGSLog.function();
        final Bundle bundle = new Bundle();

        bundle.putString("sku", sku);
        bundle.putDouble(VALID_PURCHASE_PRICE_LOCAL, priceLocal);
        bundle.putString(VALID_PURCHASE_CURRENCY_LOCAL, currencyCode);
        // The first-payment flag is stored as an int, 1 or 0, rather than a boolean.
        bundle.putInt(VALID_PURCHASE_FIRST_PAYMENT, isFirstPayment ? 1 : 0);
        bundle.putLong(FirebaseAnalytics.Param.QUANTITY, quantity);
        // A free purchase reports value 0. Otherwise value is quantity times price, for example 3
        // × 1.99 = 5.97, and it is always labelled USD whatever currencyCode says.
        bundle.putDouble(FirebaseAnalytics.Param.VALUE, isFree ? 0 : quantity * price);
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, VALID_PURCHASE_CURRENCY_DEFAULT);

        MRGSLog.d(String.format("MRGSFirebase: Sending event - %s with parameters - %s", VALID_PURCHASE, bundle.toString()));

        firebaseAnalytics.logEvent(VALID_PURCHASE, bundle);

        // The thresholds are checked against the unit price, not against quantity × price.
        sendValidPurchaseEvent(price);

        // A negative result, meaning no stored or decodable registration time, skips all window
        // events. The windows are checked independently and overlap. A purchase within the first
        // day logs all five window events, while one on day 10 logs only the 14D, 28D and 90D
        // events. The unique events are added only when isFirstPayment is true.
        int registerTime = getRegisterTime();
        if (registerTime >= 0) {
            if (isFirstDayAfterRegistration(registerTime)) {
                MRGSLog.d("MRGSFirebase " + FIRST_DAY_PURCHASE);
                firebaseAnalytics.logEvent(FIRST_DAY_PURCHASE, bundle);
                if (isFirstPayment) {
                    MRGSLog.d("MRGSFirebase " + UNIQUE_DAY_PURCHASE);
                    firebaseAnalytics.logEvent(UNIQUE_DAY_PURCHASE, bundle);
                }
            }
            if (isFirstWeekAfterRegistration(registerTime)) {
                firebaseAnalytics.logEvent(FIRST_WEEK_PURCHASE, bundle);
                MRGSLog.d("MRGSFirebase " + FIRST_WEEK_PURCHASE);
                if (isFirstPayment) {
                    MRGSLog.d("MRGSFirebase " + UNIQUE_WEEK_PURCHASE);
                    firebaseAnalytics.logEvent(UNIQUE_WEEK_PURCHASE, bundle);
                }
            }
            if (isTwoWeeksAfterRegistration(registerTime)) {
                firebaseAnalytics.logEvent(FIRST_TWO_WEEKS_PURCHASE, bundle);
                MRGSLog.d("MRGSFirebase " + FIRST_TWO_WEEKS_PURCHASE);
                if (isFirstPayment) {
                    MRGSLog.d("MRGSFirebase " + UNIQUE_TWO_WEEKS_PURCHASE);
                    firebaseAnalytics.logEvent(UNIQUE_TWO_WEEKS_PURCHASE, bundle);
                }
            }
            if (isFirstMonthAfterRegistration(registerTime)) {
                firebaseAnalytics.logEvent(FIRST_MONTH_PURCHASE, bundle);
                MRGSLog.d("MRGSFirebase " + FIRST_MONTH_PURCHASE);
                if (isFirstPayment) {
                    MRGSLog.d("MRGSFirebase " + UNIQUE_MONTH_PURCHASE);
                    firebaseAnalytics.logEvent(UNIQUE_MONTH_PURCHASE, bundle);
                }
            }
            if (isThreeMonthAfterRegistration(registerTime)) {
                firebaseAnalytics.logEvent(THREE_MONTH_PURCHASE, bundle);
                MRGSLog.d("MRGSFirebase " + THREE_MONTH_PURCHASE);
                if (isFirstPayment) {
                    MRGSLog.d("MRGSFirebase " + UNIQUE_THREE_MONTH_PURCHASE);
                    firebaseAnalytics.logEvent(UNIQUE_THREE_MONTH_PURCHASE, bundle);
                }
            }
        }
        else
        {
            MRGSLog.d("MRGSFirebase " + "no register time");
        }
    }

    private void sendValidPurchaseEvent(double price){
        // The thresholds are cumulative and sit 0.2 below round amounts. A price of 4.99 logs only
        // the 5-dollar event, 49.90 logs the 5-, 10- and 50-dollar events, and 99.99 logs all
        // four. These events carry no parameters.
        if (price > 4.8) {
            firebaseAnalytics.logEvent(VALID_PURCHASE_5_DOLLARS_PLUS, null);
            MRGSLog.d("Sending action - " + VALID_PURCHASE_5_DOLLARS_PLUS);
        }
        if (price > 9.8) {
            firebaseAnalytics.logEvent(VALID_PURCHASE_10_DOLLARS_PLUS, null);
            MRGSLog.d("Sending action - " + VALID_PURCHASE_10_DOLLARS_PLUS);
        }
        if (price > 49.8) {
            firebaseAnalytics.logEvent(VALID_PURCHASE_50_DOLLARS_PLUS, null);
            MRGSLog.d("Sending action - " + VALID_PURCHASE_50_DOLLARS_PLUS);
        }
        if (price > 99.8) {
            firebaseAnalytics.logEvent(VALID_PURCHASE_100_DOLLARS_PLUS, null);
            MRGSLog.d("Sending action - " + VALID_PURCHASE_100_DOLLARS_PLUS);
        }
    }


    /**
     * Reads the encoded app-info string from user defaults and decodes it through loadAppInfo.
     * Returns the stored registration time as Unix seconds, or -1 when nothing is stored, the data
     * doesn't decode to a map, or the key is absent.
     */
    int getRegisterTime(){
        Object appInfo   = loadAppInfo(MRGS.<String>getUserDefaults(ServiceAppKey, null));
        if(appInfo == null)
            return -1;
        return (Integer) ((MRGSMap)appInfo).get(RegisterTimeKey, -1);
    }



     /**
      * Seconds since registration must fall within 0 to DAY inclusive. A registration time later
      * than now gives a negative difference and fails this check and every other window check.
      */
     boolean isFirstDayAfterRegistration(int registerTime) {
        int timeAfterRegister = MRGS.timeUnix() - registerTime;
        return timeAfterRegister >= 0 && timeAfterRegister  <= DAY;
    }

     boolean isFirstWeekAfterRegistration(int registerTime) {
        int timeAfterRegister = MRGS.timeUnix() - registerTime;
        return timeAfterRegister >= 0 && timeAfterRegister <= WEEK;
    }

     boolean isTwoWeeksAfterRegistration(int registerTime) {
        int timeAfterRegister = MRGS.timeUnix() - registerTime;
        return timeAfterRegister >= 0 && timeAfterRegister <= TWO_WEEKS;
    }

     boolean isFirstMonthAfterRegistration(int registerTime) {
        int timeAfterRegister = MRGS.timeUnix() - registerTime;
        return timeAfterRegister >= 0 && timeAfterRegister <= MONTH;
    }

     boolean isThreeMonthAfterRegistration(int registerTime) {
        int timeAfterRegister = MRGS.timeUnix() - registerTime;
        return timeAfterRegister >= 0 && timeAfterRegister <= THREE_MONTHS;
    }


    /**
     * For example, with last reported 1500 s and a current total of 4000 s, the 30-min and 60-min
     * events fire but the 120-min and 180-min events do not. 4000 is then stored, so the next run
     * fires only thresholds above 4000. The total is stored even when nothing fires.
     */
    private void trackTotalSession() {
        long totalSessionTime = loadTotalSessionTime();
        long lastReportedTotalSessionTime = MRGS.getUserDefaults(LAST_REPORTED_TOTAL_SESSION_TIME_KEY, 0L);
        MRGSLog.vp(String.format(Locale.ENGLISH, "Received cumulative session time - %d min. Last reported - %d min.", totalSessionTime / 60, lastReportedTotalSessionTime / 60));
        if (totalSessionTime >= HALF_HOUR && lastReportedTotalSessionTime < HALF_HOUR) {
            firebaseAnalytics.logEvent(EVENT_SESSIONS_TOTAL_TIME_30_MIN, null);
        }
        if (totalSessionTime >= ONE_HOURS && lastReportedTotalSessionTime < ONE_HOURS) {
            firebaseAnalytics.logEvent(EVENT_SESSIONS_TOTAL_TIME_60_MIN, null);
        }
        if (totalSessionTime >= TWO_HOURS && lastReportedTotalSessionTime < TWO_HOURS) {
            firebaseAnalytics.logEvent(EVENT_SESSIONS_TOTAL_TIME_120_MIN, null);
        }
        if (totalSessionTime >= THREE_HOURS && lastReportedTotalSessionTime < THREE_HOURS) {
            firebaseAnalytics.logEvent(EVENT_SESSIONS_TOTAL_TIME_180_MIN, null);
        }
        MRGS.setUserDefaults(LAST_REPORTED_TOTAL_SESSION_TIME_KEY, totalSessionTime);
    }

    /**
     * Base64-decodes the stored string, passes the bytes through MRGS.decode with a key derived
     * via MRGSDefine, and unarchives the result. Any result that is not an MRGSMap yields null.
     */
    private MRGSMap loadAppInfo(String json) {
        if (json == null) return null;
        byte[] data  = MRGS.decode(Base64.decode(json, Base64.DEFAULT), MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS).getBytes());
        Object info = MRGSArchive.unarchiveObjectWithData(data);
        return (info instanceof MRGSMap) ? (MRGSMap)info : null;
    }

    private long loadTotalSessionTime() {
        // Total session time in seconds under allSessionKey, or 0 when nothing is stored. The log
        // in trackTotalSession divides it by 60 to show minutes.
        return MRGS.getUserDefaults(allSessionKey, 0);
    }
}
