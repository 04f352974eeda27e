/*
 * Keeps one auth token per auth key and pid pair in a preferences store opened under the build
 * prefix plus "auth."; put, get and remove all use the same derived key.
 */
package app.remote;

import app.geo.Md5Util;
import app.prefs.Preferences;

import build.BuildConfig;
import app.context.Context2;

public class AuthTokenCache {

	private final Preferences cache;
	
	public AuthTokenCache(Context2 appContext) {
		cache = Preferences.create(appContext);
		cache.open(BuildConfig.PREFS_PREFIX + "auth.");
	}

	private static String buildKey(String authKey, String pid) {
		// The pid comes first, joined with a colon, so pid "p" and key "k" hash the string "p:k".
		return Md5Util.hash(pid + ":" + authKey);
	}
	
	public void remove(String authKey, String pid) {
		cache.remove(buildKey(authKey, pid));		
	}
	
	public void put(String authKey, String pid, String token) {
		cache.putString(buildKey(authKey, pid), token);
	}
	
	public String get(String authKey, String pid) {
		return cache.getString(buildKey(authKey, pid));
	}
	
}
