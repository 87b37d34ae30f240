/*
 * Answers AT-style text commands from a watch, one call per command. processCommand uppercases the
 * command, strips the "AT+" or "AT-" prefix and dispatches on the following letters to a handler
 * that returns reply lines, or null when none applies. Call-log and contact handlers use the
 * Context saved by processCommand, and message handlers read the list given to setReceiveDataList,
 * so both must be set first. Static helpers encode text as hex UTF-16 and format numbers, call
 * types and dates.
 */
package com.norvefen.btlink;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract.PhoneLookup;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;

import java.nio.CharBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class CmdProcessor {
	
	/**
	 * The caller's list itself is held, so later changes to it show up in replies; entries are
	 * indexed from 0 in list order.
	 */
	private ArrayList<ReceiveData> mlistReceive;
	private Context mContext;
	
	/**
	 * Returns "" for a null or empty number or when no contact matches either the number as given
	 * or its PhoneNumberUtils.formatNumber form; otherwise it returns the first row's display
	 * name.
	 */
	public static String getNameByNumber(Context context, String strNumber) {
		
		if(strNumber == null) {
			return "";
		}
		
		if(strNumber.length() == 0) {
			return "";
		}
	
		Uri uriLookup = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(strNumber));
		Cursor cursor = context.getContentResolver().query(uriLookup, new String[]{PhoneLookup.DISPLAY_NAME}, null, null, null);
	
		if(cursor.getCount() == 0) {
			cursor.close();
			uriLookup = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(PhoneNumberUtils.formatNumber(strNumber)));
			cursor = context.getContentResolver().query(uriLookup, new String[]{PhoneLookup.DISPLAY_NAME}, null, null, null);
			if(cursor.getCount() == 0) {
				cursor.close();
				return "";
			}
		}
		
		cursor.moveToFirst();
		String strName = cursor.getString(0);
		
		cursor.close();
		
		return strName;
	}
	
	/**
	 * The flag is not read; the result equals the one-argument form.
	 */
	public static String convertStringToUCS2Code(String strData, boolean bAddDummy) {
		
		String strConv = convertStringToUCS2Code(strData);
		
		return strConv;
	}
	
	/**
	 * Cuts the text to 100 chars and writes each UTF-16 char as four lowercase hex digits, so "Hi"
	 * gives "00480069" and the result is at most 400 characters.
	 */
	public static String convertStringToUCS2Code(String strData) {
		
		String strConv = "";
		int nNum = strData.length();
		if(nNum > 100) {
			nNum = 100;
			strData = strData.substring(0, nNum);
		}
		
		CharBuffer chBuf = CharBuffer.allocate(strData.length());
		char[] chData = chBuf.put(strData, 0, strData.length()).array();
		
		for(int nCnt = 0; nCnt < nNum; nCnt++) {
			strConv += String.format("%04x", (int)chData[nCnt]);
		}
		
		return strConv;
	}
	
	/**
	 * The value is written in decimal in replies: 145 for a number starting with "+", and 161
	 * otherwise, including for null.
	 */
	public static int getNumberType(String strNumber) {
		
		int nType = 0xA1;
		
		if(strNumber != null) {
			if(strNumber.startsWith("+") == true) {
				nType = 0x91;
			}
		}
		
		return nType;
	}
	
	/**
	 * Incoming maps to 1, outgoing to 0 and missed to 2; any other type falls back to 1.
	 */
	public static int convertToWatchCallType(int nCallType) {
		
		int nType = 1;
		
		switch(nCallType) {
		case CallLog.Calls.INCOMING_TYPE:
			nType = 1;
			break;
		case CallLog.Calls.OUTGOING_TYPE:
			nType = 0;
			break;
		case CallLog.Calls.MISSED_TYPE:
			nType = 2;
			break;
		}
		
		return nType;
	}
	
	/**
	 * Uses the device's default zone; double quotes are not pattern letters, so they appear in the
	 * output around the date.
	 */
	public static String convertToWatchDate(long nMilliSec) {
		
	    Date date = new Date(nMilliSec);  
	    String strRet = (new SimpleDateFormat("\"yyyy/MM/dd,HH:mm:ss\"")).format(date);    
	    
		return strRet;
	}

	public void setReceiveDataList(ArrayList<ReceiveData> listReceive) {
		mlistReceive = listReceive;
	}
	
	/**
	 * Commands shorter than three characters or not starting with AT+ or AT- get null; arguments
	 * are uppercased too, so "at+cind?" is handled as "AT+CIND?".
	 */
	public String[] processCommand(String strCmd, Context context) {
		
		String[] strResp = null;
		
		if(strCmd.length() >= 3) {
		
			mContext = context;

			strCmd = strCmd.toUpperCase();
			
			if(strCmd.startsWith("AT")) {
				
				if(strCmd.startsWith("AT+")) {
					strResp = processATPlus(strCmd.substring(3, strCmd.length()));
				}
				else if(strCmd.startsWith("AT-")) {
					strResp = processATMinus(strCmd.substring(3, strCmd.length()));
				}
			}
		}
		
		return strResp;
	}
	
	public String[] processATPlus(String strCmd) {
		
		String[] strResp = null;
		
		if(strCmd.startsWith("CLIP")) {
			strResp = processCLIP(strCmd);
		}
		else if(strCmd.startsWith("CIND")) {
			strResp = processCIND(strCmd);
		}
		else if(strCmd.startsWith("CHUP")) {
			strResp = processCHUP(strCmd);
		}
		else if(strCmd.startsWith("BTRH")) {
			strResp = processBTRH(strCmd);
		}
		else if(strCmd.startsWith("MSGR")) {
			strResp = processMSGR(strCmd);
		}
		else {
			String[] strTemp = {"OK"};
			strResp = strTemp;
		}
		
		return strResp;
	}
	
	public String[] processCLIP(String strCmd) {
		
		String[] strResp = {"OK"};
		
		return strResp;
	}
	
	/**
	 * The "=?" test must come first, because "CIND=?" also ends in "?"; "CIND?" gets the fixed
	 * values 1,0,0,0.
	 */
	public String[] processCIND(String strCmd) {
		String[] strResp = null;
		
		if(strCmd.endsWith("=?") == true) {
			String[] strTemp = {"+CIND:(\"service\",(0-1)),(\"callheld\",(0-2)),(\"call\",(0-1)),(\"callsetup\",(0-3))",  "OK"};
			strResp = strTemp;
		}
		else if(strCmd.endsWith("?") == true) {
			String[] strTemp = {"+CIND:1,0,0,0", "OK"};
			strResp = strTemp;
		}
		else {
			String[] strTemp = {"OK"};
			strResp = strTemp;
		}
		
		return strResp;
	}
	
	public String[] processBTRH(String strCmd) {
		String[] strResp = null;
		
		silenceRingTone();
		String[] strTemp = {"+BTRH:0", "OK"};
		strResp = strTemp;
		
		return strResp;
	}
	
	public String[] processCHUP(String strCmd) {
		String[] strResp = null;
		
		// Ends the call through TelecomManager. Failures are ignored, and OK is returned either
		// way.
		rejectCall();
		String[] strTemp = {"OK"};
		strResp = strTemp;
		
		return strResp;
	}

	/**
	 * Expects "MSGR=n"; a missing '=', a non-numeric n or an n outside the list gives null.
	 */
	public String[] processMSGR(String strCmd) {
		
		String[] strResp = null;
		
		int nIndex = strCmd.indexOf('=');
		if(nIndex == -1) {
			return strResp;
		}
		
		try {
			nIndex = Integer.valueOf(strCmd.substring(nIndex + 1));
		} catch (NumberFormatException e) {
			return strResp;
		}
		if(nIndex < 0 || nIndex >= mlistReceive.size()) {
			return strResp;
		}
		
		ReceiveData recvData = mlistReceive.get(nIndex);
		String strText = "-MSGR:" + nIndex + ",\"SMS\",";

		String strNumber = recvData.getNumber();
		String strName = recvData.getName();
		long nDate = recvData.getDate();
		String strData = recvData.getPrefix() + recvData.getData();
		
		strText += "\"" + strNumber + "\",";
		strText += getNumberType(strNumber) + ",";
		strText += "\"" + convertStringToUCS2Code(strName) + "\",";
		strText += convertToWatchDate(nDate) + ",0,0\r\n";
		strText += "\"" + convertStringToUCS2Code(strData, true) + "\"";
		
		// Unlike the other replies, the message block and OK share one element joined by CRLF.
		String[] strTemp = {strText + "\r\nOK"};
		strResp = strTemp;
		
		return strResp;
	}
	
	public String[] processATMinus(String strCmd) {
		
		String[] strResp = null;
		
		if(strCmd.startsWith("CHST")) {
			strResp = processCHST(strCmd);
		}
		else if(strCmd.startsWith("MICL")) {
			strResp = processMICL(strCmd);
		}
		else if(strCmd.startsWith("MSGL")) {
			strResp = processMSGL(strCmd);
		}
		else if(strCmd.startsWith("MSGI")) {
			strResp = processMSGI(strCmd);
		}
		else if(strCmd.startsWith("MSGU")) {
			strResp = processMSGU(strCmd);
		}
		else if(strCmd.startsWith("ALRM")) {
			strResp = processALRM(strCmd);
		}
		else if(strCmd.startsWith("DCLK")) {
			strResp = processDCLK(strCmd);
		}
		else {
			String[] strTemp = {"OK"};
			strResp = strTemp;
		}
		
		return strResp;
	}

	public String[] processCHST(String strCmd) {
		
		String[] strResp = null;
		String[] strProjection = {CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DURATION, CallLog.Calls.DATE};
		
		int nIndex = strCmd.indexOf('=');
		if(nIndex == -1) {
			return null;
		}
		
		int nNum;
		try {
			nNum = Integer.valueOf(strCmd.substring(nIndex + 1));
		} catch (NumberFormatException e) {
			return null;
		}
		
		ContentResolver contentResolver = mContext.getContentResolver();
		Cursor cursorCallHist = contentResolver.query(CallLog.Calls.CONTENT_URI, strProjection, null, null, CallLog.Calls.DATE + " DESC");
		
		int[] nColumn = new int[strProjection.length];
		
		int nCnt = 0;
		for(nCnt = 0; nCnt < strProjection.length; nCnt++) {
			// Positions are used in projection order: 0 number, 1 type, 2 duration, 3 date.
			nColumn[nCnt] = cursorCallHist.getColumnIndex(strProjection[nCnt]);
		}
		
		if(cursorCallHist.getCount() < nNum) {
			nNum = cursorCallHist.getCount();
		}
		
		if(nNum == 0) {
			String[] strTemp = {"OK"};
			strResp = strTemp;
			cursorCallHist.close();
			return strResp;
		}
		
		String strText = "";
		cursorCallHist.moveToFirst();
		for(nCnt = 0; nCnt < nNum; nCnt++) {
			
			String strTemp = "-CHST:" + nCnt + ",";
			
			strTemp += convertToWatchCallType(cursorCallHist.getInt(nColumn[1])) + ",";

			String strNum = cursorCallHist.getString(nColumn[0]);
			// A number starting with '-' is sent empty and skips the name lookup, but its type
			// comes from the raw column, so it is 161.
			if(strNum.startsWith("-")) {
				strNum = "";
			}
			strTemp += "\"" + strNum + "\",";
			
			strTemp += getNumberType(cursorCallHist.getString(nColumn[0])) + ",";

			String strName = null;
			if(strNum.length() > 0) {
				strName = getNameByNumber(mContext, strNum);
			}
			// strName is null only for an empty number; a lookup miss returns "", which encodes to
			// the same empty quoted field.
			if(strName == null) {
				strTemp += "\"\",";
			}
			else {
				strTemp += "\"" + convertStringToUCS2Code(strName) + "\",";
			}
			
			strTemp += convertToWatchDate(cursorCallHist.getLong(nColumn[3])) + ",";
			strTemp += cursorCallHist.getString(nColumn[2]);
			
			strText += strTemp;
			if(nCnt + 1 < nNum) {
				strText += "\r\n";
			}
			
			cursorCallHist.moveToNext();
		}
		
		cursorCallHist.close();
		
		String[] strTemp = {strText, "OK"};
		strResp = strTemp;
		
		return strResp;
	}
	
	public String[] processMICL(String strCmd) {
		
		String[] strResp = null;
		String[] strProjection = {CallLog.Calls.TYPE};
		
		// Only a form ending in "?" counts missed calls; other MICL forms get OK.
		if(strCmd.endsWith("?") == true) {
			ContentResolver contentResolver = mContext.getContentResolver();
			Cursor cursorCallHist = contentResolver.query(CallLog.Calls.CONTENT_URI, strProjection, CallLog.Calls.TYPE + " = " + CallLog.Calls.MISSED_TYPE, null, CallLog.Calls.DATE + " DESC");
			String[] strTemp = {"-MICL:" + cursorCallHist.getCount(),  "OK"};
			strResp = strTemp;
			cursorCallHist.close();
		}
		else {
			String[] strTemp = {"OK"};
			strResp = strTemp;
		}
		
		return strResp;
	}
	
	/**
	 * Expects "MSGL=start,count" and ignores any third comma-separated part; a comma before the
	 * '=' makes the first substring's end precede its start, which is caught and gives null.
	 */
	public String[] processMSGL(String strCmd) {
		
		String[] strResp = null;
		
		int nStart = strCmd.indexOf('=');
		if(nStart == -1) {
			return strResp;
		}
		
		int nSep = strCmd.indexOf(',');
		if(nSep == -1) {
			return strResp;
		}
		
		int nLast = strCmd.indexOf(',', nSep + 1);
		if(nLast == -1) {
			nLast = strCmd.length();
		}
		
		int nIndex;
		int nReqNum;
		try {
			nIndex = Integer.valueOf(strCmd.substring(nStart + 1, nSep));
			nReqNum = Integer.valueOf(strCmd.substring(nSep + 1, nLast));
		} catch (NumberFormatException e) {
			return strResp;
		} catch (IndexOutOfBoundsException e) {
			return strResp;
		}
		
		if(nIndex < 0 || nReqNum < 0) {
			return strResp;
		}
		
		// Adding in long and capping at Integer.MAX_VALUE stops a large count wrapping negative;
		// "MSGL=2,5" on 4 messages gives end min(7,4)=4, sending entries 2 and 3.
		nReqNum = (int)Math.min((long)nReqNum + nIndex, (long)Integer.MAX_VALUE);
		if(nReqNum > mlistReceive.size()) {
			nReqNum = mlistReceive.size();
		}
		
		String strText = "";
		for( ; nIndex < nReqNum; nIndex++) {
			ReceiveData recvData = mlistReceive.get(nIndex);
			boolean bMore = true;
			
			// The more flag is 1 on every entry but the last one sent.
			if((nIndex + 1) == nReqNum) {
				bMore = false;
			}
			
			String strTemp = "-MSGL:" + nIndex + ",\"SMS\",\"REC READ\",";

			String strNumber = recvData.getNumber();
			String strName = recvData.getName();
			long nDate = recvData.getDate();
			String strData = recvData.getPrefix() + recvData.getData();
			
			if(strText.length() != 0) {
				strText += "\r\n";
			}
			
			strTemp += "\"" + strNumber + "\",";
			strTemp += getNumberType(strNumber) + ",";
			strTemp += "\"" + convertStringToUCS2Code(strName) + "\",";
			strTemp += convertToWatchDate(nDate) + ",";
			strTemp += (bMore == true) ? 1 : 0;
			strTemp += ",0\r\n";
			strTemp += "\"" + convertStringToUCS2Code(strData, true) + "\"";
			
			strText += strTemp;
		}
		
		// An empty range, such as a start past the list end, yields only OK.
		if(strText.length() == 0) {
			String[] strTemp = {"OK"};
			strResp = strTemp;
		}
		else {
			String[] strTemp = {strText, "OK"};
			strResp = strTemp;
		}
		
		return strResp;
	}
	
	public String[] processMSGI(String strCmd) {
		
		String[] strResp = null;
		
		String[] strTemp = {"OK"};
		strResp = strTemp;
		
		return strResp;
	}
	
	/**
	 * Only the first three entries are examined, so the count is 0 to 3.
	 */
	public String[] processMSGU(String strCmd) {
		
		String[] strResp = null;
		
		int nCnt = 0;
		int nNum = 0;
		for(ReceiveData recvData : mlistReceive)  {
			
			if(recvData.isRead() == false) {
				nCnt++;
			}
			nNum++;
			
			if(nNum >= 3) {
				break;
			}
		}
		
		if(nCnt > 3) {
			nCnt = 3;
		}
		
		String[] strTemp = {"-MSGU:" + nCnt, "OK"};
		strResp = strTemp;
		
		return strResp;
	}
	
	public String[] processALRM(String strCmd) {
		
		String[] strResp = null;
		
		String[] strTemp = {"OK"};
		strResp = strTemp;
		
		return strResp;
	}
	
	public String[] processDCLK(String strCmd) {
		
		String[] strResp = null;
		
		Calendar calNow = Calendar.getInstance();
		// Month is made 1-based, and the offset is in whole hours with a sign: 32400000 ms gives
		// "+9", while a 5.5-hour zone reports +5.
		String[] strTemp = {String.format("-DCLK:%d,%d,%d,%d,%d,%d,%d,\"%+d\"", calNow.get(Calendar.YEAR), calNow.get(Calendar.MONTH) + 1, calNow.get(Calendar.DAY_OF_MONTH), calNow.get(Calendar.HOUR_OF_DAY), calNow.get(Calendar.MINUTE), calNow.get(Calendar.SECOND), calNow.get(Calendar.MILLISECOND), (calNow.get(Calendar.ZONE_OFFSET) + calNow.get(Calendar.DST_OFFSET))/3600000), "OK"};
		strResp = strTemp;
		
		return strResp;
	}
	
	private void rejectCall() {
		
		try {
		            ((TelecomManager) mContext.getSystemService(Context.TELECOM_SERVICE)).endCall();
		
		        } catch (Exception e) {
		        }
	}
	
	/**
	 * Switches the ringer to silent and then back to the mode read first, leaving the user's
	 * setting unchanged afterwards.
	 */
	private void silenceRingTone() {
		
		AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		int nMode = audioManager.getRingerMode();
		audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		audioManager.setRingerMode(nMode);
	}
}
