/*
 * Static helpers that an Android app calls with a Context. They cover device identifiers built by
 * MD5 hashing, package version data, settings read from asset files (mainly build.properties), a
 * server list fetched over HTTP and parsed from JSON, expansion-file paths under external storage,
 * and network checks. The OBB path helpers chain together: getMainObbPath and getPatchObbPath
 * build on getExpansionFilePath and getPackageVersionCode. The only persisted state is the
 * generated identifier kept in shared preferences.
 */
package global.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class AppUtility {
	private static String TAG = "AppUtility";
	private static String UNIQUE_ID = "DeviceUniqueIdentifier";
    /**
     * MD5 of the device id, SIM serial and Android id; if none of them is
     * available, a random UUID kept in shared preferences is used instead.
     */
	public static String getDeviceUniqueIdentifier(final Context context) {
		// A null context yields an empty string instead of an identifier.
		if (context == null) {
			return "";
		}
        final TelephonyManager tm = ((TelephonyManager) context
        									.getSystemService(Context.TELEPHONY_SERVICE));
		final String tmDevice = tm.getDeviceId();
		final String tmSerial = tm.getSimSerialNumber();
		final String androidId = Settings.Secure.getString(
				context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String deviceId = "";

		// The hash path runs when any one of the three values exists. A null value is concatenated
		// as the text "null", so a missing SIM serial still adds "null" to the hashed input.
		if (tmDevice != null || tmSerial != null || androidId != null) {
			deviceId = md5("" + tmDevice + tmSerial + androidId);
		} else {
			// The fallback UUID is made once and stored in a preferences file named like its key,
			// so later calls return the same value.
			SharedPreferences settings = context.getSharedPreferences(UNIQUE_ID, 0);
    		deviceId = settings.getString(UNIQUE_ID, null);
			if (deviceId == null) {
				deviceId = generateUuid();
	    		SharedPreferences.Editor editor = settings.edit();
	    		editor.putString(UNIQUE_ID, deviceId);
	    		// commit writes synchronously, so the value is saved before it is returned.
	    		editor.commit();
			}
		}

		return deviceId;
	}

	public static String getMacAdressGlobalUniqueIdentifier(final Context context) {
		final WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		final WifiInfo wifiInf = wifiMan.getConnectionInfo();
		Log.i(TAG, "getMacAdressGlobalUniqueIdentifier: " + wifiInf.getMacAddress());
		return md5(wifiInf.getMacAddress()).toLowerCase();
	}

	public static int getPackageVersionCode(final Context context) {
    	PackageInfo appPkg = getPackageInfo(context);
		return appPkg.versionCode;
    }

    public static String getPackageVersionName(final Context context) {
    	PackageInfo appPkg = getPackageInfo(context);
		return appPkg.versionName;
    }

	public static String generateUuid() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Lowercase hex MD5 digest of the string; empty for empty input.
	 */
	public static String md5(String str) {
		// Null or empty input returns "" without hashing.
		if (TextUtils.isEmpty(str)) {
			return "";
		}

		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so the hash depends on that encoding for
			// non-ASCII text.
			byte[] digest = md.digest(str.getBytes());
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < digest.length; i++)
			sb.append(Integer.toHexString((digest[i] & 0xFF) | 0x100).substring(1, 3));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "md5 exception: " + e);
			return "";
		}
	}

	public static PowerManager.WakeLock newFullWakeLock(final Context context, final String name) {
		PowerManager pm = (PowerManager) (context.getSystemService(Context.POWER_SERVICE));
		// FULL_WAKE_LOCK keeps the screen and keyboard lit. ON_AFTER_RELEASE restarts the
		// user-activity timer on release, so the screen stays on a little longer. The caller must
		// acquire and release the lock.
		return pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
				| PowerManager.ON_AFTER_RELEASE, name);
	}
	
    
    /**
     * Returns null when the package manager cannot find this package.
     */
    private static PackageInfo getPackageInfo(final Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
    }

	public static String readResponseBody(HttpResponse httpResponse) throws IllegalStateException,
			IOException {
		// Line breaks in the body are dropped because inputStreamToString joins lines without
		// separators.
		StringBuilder str = inputStreamToString(httpResponse.getEntity().getContent());
		return str.toString();
	}

	public static String getObbUrl(final Context context) {
		return getProperty(context, "obb-url");
	}
	
	public static String getObbPatchUrl(final Context context) {
		return getProperty(context, "obb-patch-url");
	}

	public static String getPlatform(final Context context) {
		return getProperty(context, "target-platform");
	}

	public static String getServerListUrl(final Context context) {
		return getProperty(context, "server-list");
	}

	public static Boolean isCustomDownloader(final Context context) {
		// Boolean.valueOf gives true only for "true" in any case. A missing key (null) or a read
		// failure ("") gives false.
		return Boolean.valueOf(getProperty(context, "custom-downloader"));
	}

	/**
	 * Reopens and parses build.properties on every call. A key absent from the file returns null,
	 * while an unreadable file returns "".
	 */
	private static String getProperty(final Context context, String propertyKey) {
		String strValue = "";
		try {
			InputStream in = context.getAssets().open("build.properties");

			Properties props = new Properties();
			props.load(in);

			strValue = props.getProperty(propertyKey);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return strValue;
	}

	/**
	 * Reads the whole response in 1024-character chunks. The finally block closes the reader on
	 * success or failure, and all exceptions propagate to the caller.
	 */
	private static String readUrl(String urlString) throws Exception {
	    BufferedReader reader = null;
	    try {
	        URL url = new URL(urlString);
	        reader = new BufferedReader(new InputStreamReader(url.openStream()));
	        StringBuffer buffer = new StringBuffer();
	        int read;
	        char[] chars = new char[1024];
	        while ((read = reader.read(chars)) != -1)
	            buffer.append(chars, 0, read); 

	        return buffer.toString();
	    } finally {
	        if (reader != null)
	            reader.close();
	    }
	}

	public static ArrayList<String> getServerList(final Context context) {
		ArrayList<String> serverList = new ArrayList<String>();

		try
		{
			String serverListUrl = getServerListUrl(context);
			String json = readUrl(serverListUrl);
	        JSONObject jObject = new JSONObject(json);
	        JSONObject jObjObbFiles = jObject.getJSONObject("obbFiles");
	        // The Java literal is the regex \\n, which matches a backslash followed by 'n', not a
	        // newline. For example, the JSON text a\\nb, which holds a literal backslash-n, splits
	        // into "a" and "b".
	        String[] serverUrlList = jObjObbFiles.getString("urls").split("\\\\n");
	        for(String url : serverUrlList) {
	        	serverList.add(url);
	        }
		}
		catch(Exception e)
		{
			// Every failure happens before anything is added, so network, JSON or missing-key
			// errors return an empty list.
			e.printStackTrace();
		}

		return serverList;
	}

	public static StringBuilder inputStreamToString(InputStream is) throws IOException {
		String line = "";
		StringBuilder total = new StringBuilder();

		// Wrap a BufferedReader around the InputStream
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));

		// Read response until the end
		while ((line = rd.readLine()) != null) {
			// readLine strips line terminators, so "a\nb" is returned as "ab".
			total.append(line);
		}

		// Closing the reader also closes the wrapped stream.
		rd.close();

		// Return full string
		return total;
	}
	
	public static String getApkFilePath(final Context context) {
		return context.getApplicationInfo().sourceDir;
	}

	// directory holding this package's expansion files
	public static String getExpansionFilePath(final Context context) {
		String mediaState = Environment.getExternalStorageState();

		// Returns null unless external storage is mounted, and the OBB path helpers pass that null
		// on.
		if (!mediaState.equals(Environment.MEDIA_MOUNTED))
		{
			return null;
		}

		final String packageName = context.getPackageName();

		// Yields "<external storage>/Android/obb/<package name>".
		return String.format("%s/Android/obb/%s",
				Environment.getExternalStorageDirectory().getPath(),
				packageName
				);
	}

	public static String getMainObbPath(final Context context) {
		String expansionPath = getExpansionFilePath(context);

		if (expansionPath == null) return null;

		String packageName = context.getPackageName();

		// With version code 12 and package p, this gives "<obb dir>/main.12.p.obb", tying the file
		// to the installed version.
		return String.format("%s/main.%s.%s.obb",
				expansionPath,
				getPackageVersionCode(context),
				packageName
				);
	}

	// current version's patch expansion file path
	public static String getPatchObbPath(final Context context) {
		String expansionPath = getExpansionFilePath(context);

		if (expansionPath == null) return null;

		String packageName = context.getPackageName();

		// Same pattern as the main file with a "patch." prefix, for example "<obb
		// dir>/patch.12.p.obb".
		return String.format("%s/patch.%s.%s.obb",
				expansionPath,
				getPackageVersionCode(context),
				packageName
				);
	}

	private static boolean useServices(final Context context, final String provider) {
		String ret = "";

		try {
			InputStream in = context.getAssets().open("main-service-provider");

			BufferedReader in_reader = new BufferedReader(new InputStreamReader(in));
			ret = in_reader.readLine();
			in_reader.close();
		} catch (IOException e) {
			Log.e(TAG, "Failed to get service provider metadata: " + e);
			ret = "";
		}

		// A missing asset or an empty first line makes the comparison false.
		return provider.equals(ret);
	}


	/**
	 * These service switches return fixed values and ignore the context and the asset files.
	 */
	public static boolean useGoogleServices(final Context context) {
		return true;
	}

	public static boolean useAmazonServices(final Context context) {
		return false;
	}

	public static boolean useGameClub(final Context context) {
		return false;
	}

	public static boolean useSingleApk(final Context context) {
		return false;
	}

	public static boolean useIDreamSky(final Context context) {
		return false;
	}

	public static String billingType(final Context context) {
		String ret = "";

		try {
			InputStream in = context.getAssets().open("billing-type");

			BufferedReader in_reader = new BufferedReader(new InputStreamReader(in));

			// Only the first line of the asset counts. An empty file gives null and a read failure
			// gives "".
			ret = in_reader.readLine();
		} catch (IOException e) {
			Log.e(TAG, "Failed to get billing type metadata: " + e);
			ret = "";
		}

		return ret;
	}

	public static boolean hasNetworkConnection(final Context context) {
		ConnectivityManager cm =
		        (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

		 // Checks Wi-Fi, then mobile, then the active network, returning true at the first one
		 // reported connected and false if none is.
		 NetworkInfo wifiNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		 if(wifiNetworkInfo != null && wifiNetworkInfo.isConnected())
		 {
			return true;
		 }

		 NetworkInfo mobileNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		 if(mobileNetworkInfo != null && mobileNetworkInfo.isConnected())
		 {
			return true;
		 }

		 NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
		 if(activeNetworkInfo != null && activeNetworkInfo.isConnected())
		 {
			return true;
		 }

		 return false;
	}

	public static int getResourceIdentifier(Context context, String name, String type) {
		// Resources.getIdentifier returns 0 when no resource matches the name and type.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static void gc() {
		System.gc();
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	private static int NOTIFICATION_ID = 1;

	public static String limitString(String str, int limit) {
		// A limit above the length returns the whole string; for example "hello" with limit 3
		// gives "hel" and with limit 9 gives "hello". A negative limit throws.
		return str.substring(0, Math.min(str.length(), limit));
	}
}
