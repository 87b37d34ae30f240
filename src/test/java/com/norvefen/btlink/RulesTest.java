/*
 * Checks static helpers that need no service and no link. These cover spam matching in ConfigData,
 * Graph error parsing in FacebookStatus, and the text, number and call-type encodings in
 * CmdProcessor and ReceiveData. Each test builds its inputs inline and asserts the result.
 */
package com.norvefen.btlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.CallLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the link's jobs rest on: spam matching, Facebook session errors, watch encodings. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void spamEntriesMatchOnlyTheirOwnType() {
		// marrSpam is static, so it is cleared first to keep entries left by other tests out of
		// the match.
		ConfigData.marrSpam.clear();
		ConfigData.addSpamData(ConfigData.SPAM_TYPE_NUMBER, "0601");
		ConfigData.addSpamData(ConfigData.SPAM_TYPE_TEXT, "loan");
		assertTrue(ConfigData.checkSpam("+82-0601-2222", null));
		assertTrue(ConfigData.checkSpam(null, "cheap loans"));
		// Number entries match only inside the number and text entries only inside the text. So
		// 0601 in the text misses, and so does loan given as a number.
		assertFalse(ConfigData.checkSpam("010", "call 0601 now"));
		assertFalse(ConfigData.checkSpam("loan", null));
		assertFalse(ConfigData.checkSpam(null, null));
	}

	/**
	 * Builds a Graph error body of the form {error:{message,type,code}}, so each case can vary one
	 * field.
	 */
	private static String graphError(String strType, int nCode, String strMessage) {
		return "{\"error\":{\"message\":\"" + strMessage + "\",\"type\":\"" + strType + "\",\"code\":" + nCode + "}}";
	}

	@Test
	public void onlyOAuthSessionErrorsEndTheFacebookSession() {
		assertEquals(FacebookStatus.ERROR_CODE.OAUTHORITY_ERROR_TOKEN_EXPIRED,
				FacebookStatus.parseFacebookError(graphError("OAuthException", 190, "Error validating access token: Session has expired at unix time 1.")));
		// With type Other and code 190, the invalidated-session message still gives
		// TOKEN_INVALIDATED, so the type is not required here.
		assertEquals(FacebookStatus.ERROR_CODE.OAUTHORITY_ERROR_TOKEN_INVALIDATED,
				FacebookStatus.parseFacebookError(graphError("Other", 190, "The session was invalidated explicitly using an API call.")));
		assertEquals(FacebookStatus.ERROR_CODE.OAUTHORITY_ERROR_APP_DEAUTHORIZED,
				FacebookStatus.parseFacebookError(graphError("OAuthException", 200, "User has not authorized application 1.")));
		// A GraphMethodException with code 100 gives UNDEFINED, even though its message mentions
		// an expired session.
		assertEquals(FacebookStatus.ERROR_CODE.OAUTHORITY_ERROR_UNDEFINED,
				FacebookStatus.parseFacebookError(graphError("GraphMethodException", 100, "Session has expired")));
		// A body with no error object and text that is not JSON both give UNDEFINED instead of
		// throwing.
		assertEquals(FacebookStatus.ERROR_CODE.OAUTHORITY_ERROR_UNDEFINED, FacebookStatus.parseFacebookError("{\"data\":[]}"));
		assertEquals(FacebookStatus.ERROR_CODE.OAUTHORITY_ERROR_UNDEFINED, FacebookStatus.parseFacebookError("not json"));
	}

	@Test
	public void watchEncodingsFollowTheProtocol() {
		// Each char becomes four lowercase hex digits: H is 0048, i is 0069 and U+AC00 is ac00.
		assertEquals("00480069ac00", CmdProcessor.convertStringToUCS2Code("Hi\uac00"));
		// 150 chars would give 600 digits, yet the result has 400, so the encoding stops after 100
		// chars.
		assertEquals(400, CmdProcessor.convertStringToUCS2Code(new String(new char[150]).replace('\0', 'a')).length());
		assertEquals(0x91, CmdProcessor.getNumberType("+8210"));
		assertEquals(0xA1, CmdProcessor.getNumberType("010"));
		assertEquals(0xA1, CmdProcessor.getNumberType(null));
		assertEquals(1, CmdProcessor.convertToWatchCallType(CallLog.Calls.INCOMING_TYPE));
		assertEquals(0, CmdProcessor.convertToWatchCallType(CallLog.Calls.OUTGOING_TYPE));
		assertEquals(2, CmdProcessor.convertToWatchCallType(CallLog.Calls.MISSED_TYPE));
		// Rejected calls map to 1, the same as incoming calls.
		assertEquals(1, CmdProcessor.convertToWatchCallType(CallLog.Calls.REJECTED_TYPE));
		assertNull(new CmdProcessor().processCommand("AT", null));
		assertNull(new CmdProcessor().processCommand("ATD123", null));

		ReceiveData data = new ReceiveData();
		// 600 chars are cut to 500: 497 of the original chars followed by three dots.
		data.setData(new String(new char[600]).replace('\0', 'x'));
		assertEquals(500, data.getData().length());
		assertTrue(data.getData().endsWith("xx..."));
		ReceiveData noText = new ReceiveData();
		noText.setData(null);
		// A null text compares equal to itself but not to an entry holding text.
		assertTrue(noText.compare(noText));
		assertFalse(data.compare(noText));
	}
}
