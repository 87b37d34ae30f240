/*
 * Process-wide settings held in static fields and mirrored to one private SharedPreferences file.
 * loadConfigData fills every field, including the spam list, from stored values or defaults.
 * saveConfigData writes the scalar settings back but not the spam list, which has its own
 * saveSpamData. Spam rules are kept in memory as strings whose first character is a type digit
 * followed by the text to match, and the accessors split that form apart. Update intervals are
 * stored as indices into a fixed minute table, not as minutes.
 */
package com.norvefen.btlink;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

public class ConfigData {
    public static final String  AUTO_START_STRING = "AUTO_START";
    public static final String  LIGHT_OFF_NOTIFY_STRING = "LIGHT_OFF_NOTIFY";
	private static final      String   FACEBOOK_ACCESS_TOKEN = "FACEBOOK_ACCESS_TOKEN";
	private static final      String   FACEBOOK_EXPIRE = "FACEBOOK_EXPIRE";
	/**
	 * The stored key text differs from the constant's name; changing it would orphan values
	 * already saved under it.
	 */
	private static final      String   FACEBOOK_USER_ID = "FACEBOOK_USER_NAME";
	public static final      String   TWITTER_OAUTH_TOKEN = "TWITTER_OAUTH_TOKEN";
	public static final      String   TWITTER_OAUTH_TOKEN_SECRET = "TWITTER_OAUTH_TOKEN_SECRET";
	private static final      String   CONFIG_REF_NAME = "ConfigReference";

	/**
	 * Seek bar positions map to these minutes, so valid interval indices run from 0 to 7, and 0
	 * means manual update.
	 */
	static private final int[] UPDATE_PERIOD_MINUTES = new int[] {
		0, 15, 30, 60, 120, 180, 240, 360
	};

	public static final      String   TWITTER_UPDATE_INTERVAL = "TWITTER_UPDATE_INTERVAL";
	private static final      String   FACEBOOK_UPDATE_INTERVAL = "FACEBOOK_UPDATE_INTERVAL";

	/**
	 * Also used as the default for the Twitter token, the token secret and the user id.
	 */
	public static final String DEF_FACEBOOK_TOKEN = "";
	public static final int DEF_FACEBOOK_EXPIRE = -1;
	/**
	 * Default index 6 selects 240 minutes from the table.
	 */
	private static final int UPDATE_INTERVAL = 6;
	
	static public String strFacebookAuthToken;
	static public String strFacebookUserId;
	static public long nFacebookExpire;
	static public int nFacebookUpdateInterval;
	static public int nTwitterUpdateInterval;
	static public String strTwitterOAuthToken;
	static public String strTwitterOAuthTokenSecret;
	
	static {
		nFacebookUpdateInterval = UPDATE_INTERVAL;
		nTwitterUpdateInterval = UPDATE_INTERVAL;
	}
	
	public static boolean bAutoStart;
    public static boolean bLightOffNoti;
	
	public static void loadConfigData(Context context) {
		SharedPreferences pref = context.getSharedPreferences(CONFIG_REF_NAME, Context.MODE_PRIVATE);

		strFacebookAuthToken = pref.getString(FACEBOOK_ACCESS_TOKEN, DEF_FACEBOOK_TOKEN);
		strTwitterOAuthToken = pref.getString(TWITTER_OAUTH_TOKEN, DEF_FACEBOOK_TOKEN);
		strTwitterOAuthTokenSecret = pref.getString(TWITTER_OAUTH_TOKEN_SECRET, DEF_FACEBOOK_TOKEN);
		nFacebookExpire = pref.getLong(FACEBOOK_EXPIRE, DEF_FACEBOOK_EXPIRE);
		strFacebookUserId = pref.getString(FACEBOOK_USER_ID, DEF_FACEBOOK_TOKEN);
		nFacebookUpdateInterval = pref.getInt(FACEBOOK_UPDATE_INTERVAL, UPDATE_INTERVAL);
		nTwitterUpdateInterval = pref.getInt(TWITTER_UPDATE_INTERVAL, UPDATE_INTERVAL);
		// Both flags default to on when never saved.
		bAutoStart = pref.getBoolean(AUTO_START_STRING, true);
		bLightOffNoti = pref.getBoolean(LIGHT_OFF_NOTIFY_STRING, true);
		
		loadSpamData(pref);
	}
	
	/**
	 * Rebuilds the list from the counter and the keys SPAM_TEXT0, SPAM_TEXT1 and so on. A missing
	 * key is skipped, so later entries shift down to close the gap.
	 */
	private static void loadSpamData(SharedPreferences pref) {
		marrSpam.clear();
		int nNum = pref.getInt(SPAM_COUNTER_STRING, 0);
		for (int nCnt = 0; nCnt < nNum; nCnt++) {
			String strSpam = pref.getString(SPAM_TEXT_STRING + Integer.toString(nCnt), null);
			if (strSpam != null) {
				marrSpam.add(strSpam);
			}
		}
	}
	
	public static void saveConfigData(Context context) {
		SharedPreferences pref = context.getSharedPreferences(CONFIG_REF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = pref.edit();

		prefEditor.putString(FACEBOOK_ACCESS_TOKEN, strFacebookAuthToken);
		prefEditor.putString(TWITTER_OAUTH_TOKEN, strTwitterOAuthToken);
		prefEditor.putString(TWITTER_OAUTH_TOKEN_SECRET, strTwitterOAuthTokenSecret);
		prefEditor.putLong(FACEBOOK_EXPIRE, nFacebookExpire);
		prefEditor.putString(FACEBOOK_USER_ID, strFacebookUserId);
		prefEditor.putInt(FACEBOOK_UPDATE_INTERVAL, nFacebookUpdateInterval);
		prefEditor.putInt(TWITTER_UPDATE_INTERVAL, nTwitterUpdateInterval);
		prefEditor.putBoolean(AUTO_START_STRING, bAutoStart);
		prefEditor.putBoolean(LIGHT_OFF_NOTIFY_STRING, bLightOffNoti);
		// commit writes synchronously and returns only once the values are stored.
		prefEditor.commit();
	}
	
	public static final String SPAM_COUNTER_STRING = "SPAM_COUNTER";
	public static final String SPAM_TEXT_STRING = "SPAM_TEXT";
	// Each entry is the spam type digit followed by the text to match
	static ArrayList<String> marrSpam = new ArrayList<String>();
	
	public static final int SPAM_TYPE_TEXT = 0;
	public static final int SPAM_TYPE_NUMBER = 1;
	
	public static void saveSpamData(Context context) {
		SharedPreferences pref = context.getSharedPreferences(CONFIG_REF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = pref.edit();
		
		// Keys past the new size are removed so a shrunk list leaves no stale entries. Going from
		// 5 to 3 removes SPAM_TEXT4 and SPAM_TEXT3, then SPAM_TEXT0 to SPAM_TEXT2 are rewritten.
		int nNum = marrSpam.size();
		int nOldNum = pref.getInt(SPAM_COUNTER_STRING, 0);
		if (nOldNum > nNum) {
			while (nOldNum > nNum) {
				nOldNum--;
				prefEditor.remove(SPAM_TEXT_STRING + Integer.toString(nOldNum));
			}
		}
		prefEditor.putInt(SPAM_COUNTER_STRING, nNum);
		for (int nCnt = 0; nCnt < nNum; nCnt++) {
			prefEditor.putString(SPAM_TEXT_STRING + Integer.toString(nCnt), marrSpam.get(nCnt));
		}
		
		prefEditor.commit();
	}
	
	public static int getUpdateTimerMinutes(int nValue)
	{
		// No bounds check, so nValue must be 0 to 7.
		return UPDATE_PERIOD_MINUTES[nValue];
	}
	
	public static int getSpamDataNum()
	{
		return marrSpam.size();
	}
	
	public static int getSpamType(int nIndex) {
		int nSpamType = 0;
		if (nIndex < getSpamDataNum()) {
			String strData = marrSpam.get(nIndex);
			// The type is the digit value of the first character, so an entry stored as 1555 gives
			// type 1; an index past the end yields type 0.
			nSpamType = strData.charAt(0) - '0';
		}
		return nSpamType;
	}

	public static String getSpamText(int nIndex) {
		if (nIndex >= getSpamDataNum()) return null;
		String strData = marrSpam.get(nIndex);
		// Drops the type digit, so 1555 gives 555.
		return strData.substring(1);
	}
	
	public static int addSpamData(int nType, String strText) {
		// Type and text are joined into one string, so type 1 and 555 become 1555. The new entry's
		// index is returned.
		String strData = Integer.toString(nType) + strText;
		marrSpam.add(strData);
		return marrSpam.size() - 1;
	}
	
	public static void setSpamData(int nIndex, int nType, String strText) {
		marrSpam.set(nIndex, Integer.toString(nType) + strText);
	}
	
	public static void removeSpamData(int nIndex) {
		marrSpam.remove(nIndex);
	}
	
	public static boolean checkSpam(String strNumber, String strText) {
		int nNum = getSpamDataNum();
		// Scans from the last rule to the first and stops at the first match. Number rules test
		// the sender and text rules test the body, both by substring, and a null argument never
		// matches rules of its type.
		while (nNum > 0) {
			nNum--;
			int nType = getSpamType(nNum);
			String strData = getSpamText(nNum);
			if ((nType == SPAM_TYPE_NUMBER && strNumber != null && strNumber.contains(strData)) ||
				(nType == SPAM_TYPE_TEXT && strText != null && strText.contains(strData))) {
				return true;
			}
		}
		return false;
	}
}
