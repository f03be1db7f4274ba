/*
 * Keeps the application id and secret given through the setters. It reads version and build from
 * the package info. It also tracks one session: startSession records a new id, the day as a
 * yyyyMMdd string and the start time in seconds. endSession adds the elapsed seconds to a stored
 * total. dateChange restarts the session when the day string differs, and getSessionId starts one
 * lazily. The session methods are synchronized on the instance. registerApplication relies on a
 * stored flag to act once per installation.
 */
package games.my.mrgs.internal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Application ids plus the session: a session starts when the application comes to the
 * foreground and a new one starts when the day changes.
 */
public final class MRGSApplicationImpl extends MRGSApplication {
    private static final String KEY_REGISTERED = "MRGSApplicationRegistered";
    /** Application info (its register time), archived and encoded; and the total session time, s. */
    private static final String KEY_APPLICATION = "MRGServiceApplication";
    private static final String KEY_ALL_SESSIONS = "allSessionKey";

    /**
     * These two fields are volatile so they can be read without the instance lock that guards the
     * session fields.
     */
    private volatile String appId;
    private volatile String appSecret;
    /**
     * Null until the first startSession, which getSessionId and dateChange check for.
     */
    private String sessionId;
    private String sessionDay;
    private long sessionStartSeconds;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    @Override
    public String getAppId() {
        return appId;
    }

    @Override
    public String getAppSecret() {
        return appSecret;
    }

    @Override
    public String getApplicationVersion() {
        final PackageInfo info = packageInfo();
        // A missing package info or a null versionName yields an empty string.
        return info != null && info.versionName != null ? info.versionName : "";
    }

    @Override
    public String getApplicationBuild() {
        final PackageInfo info = packageInfo();
        // The deprecated integer versionCode is returned as text, or as an empty string when no
        // package info is found.
        return info != null ? String.valueOf(info.versionCode) : "";
    }

    public synchronized void startSession() {
        sessionId = MRGS.generateUniqueId();
        sessionDay = today();
        sessionStartSeconds = MRGS.timeUnix();
        MRGSLog.d("MRGSApplication session started: " + sessionId);
    }

    public synchronized void endSession() {
        if (sessionStartSeconds > 0) {
            // The total is only updated once a session has been started. For example, a stored 100
            // s, a start at 1000 and an end at 1060 store 160.
            MRGS.setUserDefaults(KEY_ALL_SESSIONS, MRGS.getUserDefaults(KEY_ALL_SESSIONS, 0L) + MRGS.timeUnix() - sessionStartSeconds);
        }
        MRGSLog.d("MRGSApplication session ended: " + sessionId + " after " + (MRGS.timeUnix() - sessionStartSeconds) + " s");
    }

    /**
     * Starts a new session when the day has changed since the current one started.
     */
    public synchronized void dateChange() {
        // Days are compared as yyyyMMdd strings in the default time zone. No session is started
        // when none exists yet.
        if (sessionId != null && !today().equals(sessionDay)) {
            startSession();
        }
    }

    /**
     * The current session id; a session is started if there is none yet.
     */
    public synchronized String getSessionId() {
        if (sessionId == null) {
            startSession();
        }
        return sessionId;
    }

    /**
     * True only on the first call ever for this installation; that call also sends a
     * "registration" request.
     */
    public boolean registerApplication() {
        if (MRGS.getUserDefaults(KEY_REGISTERED, false)) {
            return false;
        }
        // The flag is set before the request is queued, so every later call returns false whatever
        // happens to that request.
        MRGS.setUserDefaults(KEY_REGISTERED, true);
        storeApplicationInfo(new MRGSMap("applicationRegisterTime", MRGS.timeUnix()));
        final MRGSMap request = new MRGSMap();
        request.put("GET", new MRGSMap("action", "registration"));
        request.put("POST", new MRGSMap());
        request.put("SENDING_PARAMS", new MRGSMap("SEND_NOW", true));
        MRGSTransferManager.addToSendingBuffer(request);
        return true;
    }

    private static void storeApplicationInfo(MRGSMap info) {
        // The map is written with Java serialization, passed through MRGS.encode with the bytes of
        // an MRGSDefine constant, then Base64-encoded and stored. On an IOException, only a log
        // line is written and nothing is stored.
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream();
             ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(info);
            out.flush();
            byte[] key = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS).getBytes();
            MRGS.setUserDefaults(KEY_APPLICATION, Base64.encodeToString(MRGS.encode(bytes.toByteArray(), key), Base64.DEFAULT));
        } catch (IOException e) {
            MRGSLog.error("MRGSApplication couldn't store application info", e);
        }
    }

    private static String today() {
        // Locale.US keeps the digits ASCII whatever the user's locale is.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    @SuppressWarnings("deprecation")
    private static PackageInfo packageInfo() {
        final Context context = MRGService.getAppContext();
        if (context == null) {
            return null;
        }
        try {
            // Flags 0 request only the basic package fields. A missing package or context gives
            // null, which the getters turn into an empty string.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            MRGSLog.error("MRGSApplication: package info not found", e);
            return null;
        }
    }
}
