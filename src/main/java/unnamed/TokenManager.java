/*
 * Keeps a device token derived from hardware identifiers, plus whether the server has accepted it,
 * persisting both in the "utils" preferences under "tm" and "st". getToken generates the token
 * lazily, then, while it is unaccepted, posts it with encoded hardware info to the tokens path and
 * records acceptance. invalidateToken and refreshToken reset that state. Token state changes
 * happen under one lock.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public final class TokenManager {
	private static TokenManager instance = null;
	private Context appContext;
	private String token = "";
	private boolean tokenValid = false;
	
	private Object lock = new Object();
	/**
	 * Creation time; generateToken waits ten minutes after it before falling back to the Wi-Fi
	 * MAC.
	 */
	private final long startTime = System.currentTimeMillis();
	
	private TokenManager(Context context) {
		// Keeps only the application context, so the singleton does not hold an activity.
		this.appContext = context.getApplicationContext();
		loadState();
	}
	
	public static TokenManager getInstance(Context context) {
		synchronized (TokenManager.class) {
			if (instance == null) {
				instance = new TokenManager(context);
			}
		}
		
		return instance;
	}
	
	public String getToken() {
		synchronized(lock) {
			// An empty token is regenerated on every call. It stays empty while no device id
			// exists and fewer than ten minutes have passed, and verification is then skipped.
			if (this.token.length() == 0) {
				this.token = generateToken();
				if (this.token.length() != 0) {
					saveToken();
				}
			}
			// Verification repeats on each call until the token is accepted, and only acceptance
			// is saved, so failures leave "st" false.
			if (this.token.length() != 0 && !this.tokenValid) {
				this.tokenValid = verifyToken(this.token);
				if (this.tokenValid) {
					saveState();
				}
			}
		
			return this.token;
		}
	}

	public void invalidateToken() {
		synchronized(lock) {
			this.tokenValid = false;
			saveState();
		}
	}

	public void refreshToken() {
		synchronized(lock) {
			this.token = generateToken();
			saveToken();
			// A new token must be verified again, so acceptance is reset and saved along with it.
			this.tokenValid = false;
			saveState();
		}
	}

	private boolean verifyToken(String token) {
		boolean accepted = false;
		// Returns false without a network, without a tokens path, or on any exception.
		if (!AppUtils.isNetworkConnected(this.appContext)) {
			return accepted;
		}
		try {
			String url = StorageConfig.getTokensDir(appContext);
			if (url == null || url.trim().length() == 0) {
				return accepted;
			} else {
				JSONObject hwJson = new JSONObject();
				Map<String, String> hwInfo = DeviceInfo.getHardwareInfo(appContext);
				for (Map.Entry<String, String> e : hwInfo.entrySet()) {
					hwJson.put(e.getKey(), e.getValue());
				}

				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("token", token));
				params.add(new BasicNameValuePair("hw", StatCodec.encode(hwJson
						.toString())));

				StatRequest request = new StatRequest(appContext, url, "examplevendor",
						"stat.TokenManager");
				accepted = request.send(params);
				return accepted;
			}
		} catch (Exception e) {
			return accepted;
		}
	}

	private String generateToken() {
		String token = "";

		String imei = LauncherUtils.getDeviceId(appContext);
		String uuid = DeviceInfo.getUuid(appContext);

		if (AppUtils.isEmpty(imei)) {
			token = "";
			// 10 * 60 * 1000 ms is ten minutes after creation; before that, an absent device id
			// yields an empty token.
			if (System.currentTimeMillis() > startTime + 10 * 60 * 1000L) {
				String wlanMac = DeviceInfo.getWlanMac(appContext);
				if (AppUtils.isNotEmpty(wlanMac)) {
					token = StatCodec.digest(wlanMac + '_' + uuid);
				}
			}
		} else {
			token = StatCodec.digest(imei + '_' + uuid);
		}

		return token;
	}

	private void loadState() {
		SharedPreferences sharedPreferences = this.appContext
				.getSharedPreferences("utils", Context.MODE_PRIVATE);

		this.token = sharedPreferences.getString("tm", "");
		this.tokenValid = sharedPreferences.getBoolean("st", false);
	}

	private void saveToken() {
		SharedPreferences sharedPreferences = this.appContext
				.getSharedPreferences("utils", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("tm", this.token);
		AppUtils.commitQuietly(editor);
	}

	private void saveState() {
		SharedPreferences sharedPreferences = this.appContext
				.getSharedPreferences("utils", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("st", this.tokenValid);
		AppUtils.commitQuietly(editor);
	}
}
