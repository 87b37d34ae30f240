package com.norvefen.btlink;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookStatus {
	public enum ERROR_CODE {
		OAUTHORITY_ERROR_TOKEN_EXPIRED, //Session has expired
		OAUTHORITY_ERROR_TOKEN_INVALIDATED, //Session was invalidated
		OAUTHORITY_ERROR_APP_DEAUTHORIZED, //not authorized application
		OAUTHORITY_ERROR_UNDEFINED
	}
	
	private ArrayList<FacebookStatus> mlistComments = new ArrayList<FacebookStatus>();		
	private String 	strPost = null;
	private String 	strName= null;
	private long 	nDate = 0;
	private String 	strId = "";
	
	public static ERROR_CODE parseFacebookError(String strErrorData) {
		ERROR_CODE eResult = ERROR_CODE.OAUTHORITY_ERROR_UNDEFINED;// error
		try{
			String strErrorMsg, strErrorType;
			int nErrorCode;
			JSONObject jsonObj = new JSONObject(strErrorData);
			if (jsonObj.has("error")) {
				JSONObject jsonErr = jsonObj.getJSONObject("error");
				strErrorMsg = jsonErr.getString("message");
				strErrorType = jsonErr.getString("type");
				nErrorCode = Integer.parseInt(jsonErr.getString("code"));
				
				if ("OAuthException".equals(strErrorType) || (nErrorCode == 190)) {
					if (strErrorMsg.indexOf("Session has expired") != -1)
						eResult = ERROR_CODE.OAUTHORITY_ERROR_TOKEN_EXPIRED; 
					else if (strErrorMsg.indexOf("session was invalidated") != -1)
						eResult = ERROR_CODE.OAUTHORITY_ERROR_TOKEN_INVALIDATED; 
					else if (strErrorMsg.indexOf("not authorized") != -1)
						eResult = ERROR_CODE.OAUTHORITY_ERROR_APP_DEAUTHORIZED; 
				}
			}
		} catch (Exception e) {}
		return eResult;			
	}
	
	public static ArrayList<FacebookStatus> parseFacebookData(String strData, boolean bComment) {
		ArrayList<FacebookStatus> listFB = new ArrayList<FacebookStatus>();
		try {
			JSONObject jsonObj = new JSONObject(strData);
			if (jsonObj.has("data") == true) {
				
				JSONArray jsonArr = jsonObj.getJSONArray("data");
				SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss+SSSS");

				for (int nCnt = 0; nCnt < jsonArr.length(); nCnt++) {
					jsonObj = jsonArr.getJSONObject(nCnt);
					if (jsonObj.has("message") == true) {
						FacebookStatus fbStatus = new FacebookStatus();														
						fbStatus.strPost = jsonObj.getString("message");

						String strDate = jsonObj.getString("created_time");						
						String strFrom = jsonObj.getString("from");
						JSONObject jsonFrom = new JSONObject(strFrom);
						fbStatus.strName = jsonFrom.getString("name");
						fbStatus.strId = jsonFrom.getString("id");
						
						if (bComment == false) { 
							fbStatus.mlistComments = parseFacebookData(jsonObj.optString("comments", "{}"), true);													
						}
						listFB.add(fbStatus);
						Date date = simpleDate.parse(strDate);
						fbStatus.nDate = date.getTime() + 
								Calendar.getInstance().getTimeZone().getOffset(date.getTime());
					}
				}				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return listFB;
	}
	
	public static FacebookStatus getLatest(ArrayList<FacebookStatus> arrFacebook) {
		FacebookStatus fbResult = null;
		
		if ((arrFacebook != null) && (arrFacebook.size() != 0)) {
			fbResult = arrFacebook.get(0);
			for (FacebookStatus fbTemp : arrFacebook) {			
				if (fbResult.nDate < fbTemp.nDate) {
					fbResult = fbTemp;
				}
				
				fbTemp = getLatest(fbTemp.mlistComments);
				if ((fbTemp != null) && (fbResult.nDate < fbTemp.nDate)) {
					fbResult = fbTemp;
				}
			} 
		}
		return fbResult;
	}
	
	public String getString() { return strPost; }
	public String getName() { return strName; }
	public long   getDate() { return nDate; }
	public String getId() { return strId; }
}
