/*
 * Runs as a foreground service that keeps a Bluetooth server thread (WatchThread) open to a watch
 * and forwards phone events to it as CRLF-framed text lines. Incoming calls, SMS, KakaoTalk
 * strings passed in by intent, and Facebook and Twitter posts polled on timers become ReceiveData
 * entries in a capped, de-duplicated list. Each newly added entry pushes a "-MSGI" unread count to
 * the watch. Lines sent by the watch come back through mhNotify and are answered by CmdProcessor
 * over the same socket. WatchThread reports connect, finish and error to mhNotify, which restarts
 * the thread while bStarted is set and refreshes the notification icon from bConnected.
 */
package com.norvefen.btlink;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.fendevo.app.twitter.GetCommentAsyncTask;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import twitter4j.Status;

public class WatchLinkService extends Service {
	public static final int NOTIFICATION_ID = 1;
	/**
	 * Set true at the end of a successful onCreate and false first thing in onDestroy; the
	 * THREAD_DONE branch and updateNotification read it to decide whether to restart the thread or
	 * repost the notification.
	 */
	public static boolean bStarted = false;
	public static boolean bConnected = false;
	
	/**
	 * Upper bound on mlistReceive; addReceiveData drops the last entry before inserting once the
	 * list reaches this size.
	 */
	public final static int MAX_RECEIVE_NUM = 10;	
	private BroadcastReceiver mbcRecvTel;
	private String strIncomingNum;
	private String strIncomingName;
	/**
	 * Last known TelephonyManager call state. It is seeded by updateCallState and updated by the
	 * phone receiver, so that repeated RINGING broadcasts are handled only once per call.
	 */
	private int nLastCallState;
	private BroadcastReceiver mbcRecvSMS;
	private final String SMS_EXTRA_NAME = "pdus";
	/**
	 * Time of the latest CONNECT_DONE. Facebook and Twitter items dated earlier than this are
	 * stored but never pushed to the watch as a new-message count.
	 */
	private long nConnectedTime = 0;
	
	/* Timer */
	private SelfTimer mtimerIncoming = null;
	private SelfTimer mtimerFacebook = null;
	private SelfTimer mtimerTwitter = null;
	
	/* Bluetooth server thread */
	private WatchThread mwatchThread = null;
	
	/* receive data list */
	private ArrayList<ReceiveData> mlistReceive = new ArrayList<ReceiveData>();
	
	/**
	 * Guards keep a single Facebook or Twitter request in flight; the runnables set them and the
	 * response handlers clear them.
	 */
	private boolean bFacebookRunning = false;
	private boolean bTwitterRunning = false;
	
	/* messages */
	public final static int THREAD_DONE = 1001;
	public final static int THREAD_ERROR = 1002;
	public final static int RECEIVE_DATA = 1003;
	public final static int CONNECT_DONE =1010;
	
	/* request actions */
	public static final String EXTRA_BT_CMD = "Watchlink.BtCmd";
	public static final String SET_TIMER_REQ = "Watchlink.SetTimerReq";
	public static final String END_SERVICE_REQ = "Watchlink.EndServiceReq";
	public static final String EXTRA_FACEBOOK = "Watchlink.Facebook";
	public static final String REFRESH_SNS_REQ = "Watchlink.RefreshSNSReq";
	public static final String NOTIFY_KAKAO_REQ = "Watchlink.NotifyKakaoReq";
	public static final String KAKAO_STRING = "Watchlink.Kakao";
	
	/* Facebook refresh */
	private Runnable mrunFacebook = new Runnable() {
		
		@Override
		public void run() {
			// Skips the poll when no watch thread exists or a previous request has not answered
			// yet, and also when no auth token is stored.
			if (mwatchThread != null && bFacebookRunning == false) {
				if (ConfigData.strFacebookAuthToken.length() != 0) {
					bFacebookRunning = true;
					FacebookManager facebook = new FacebookManager(WatchLinkService.this, null);
					facebook.setResponseHandler(mhFacebook);
					facebook.requestPage("me/feed");
				}
			}
		}
	};
	
	/* Twitter refresh */
	private Runnable mrunTwitter = new Runnable() {
		
		@Override
		public void run() {
			// Same guard as the Facebook poll, but Twitter needs both the OAuth token and its
			// secret to be non-empty.
			if (mwatchThread != null && bTwitterRunning == false) {
				if (ConfigData.strTwitterOAuthToken.length() != 0 &&
					ConfigData.strTwitterOAuthTokenSecret.length() != 0) {
					bTwitterRunning = true;
					GetCommentAsyncTask getComment = new GetCommentAsyncTask(WatchLinkService.this, mhTwitter);
					getComment.execute(ConfigData.strTwitterOAuthToken, ConfigData.strTwitterOAuthTokenSecret);
				}
			}
		}
	};
	
	/* Facebook message handler */
	private Handler mhFacebook = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Cleared before the result is inspected, so a failed or empty response still lets the
			// next timer tick start a new request.
			bFacebookRunning = false;			
			FacebookManager facebook = (FacebookManager)msg.obj;
			
			if (facebook.getReqResult()) {
				String strData = facebook.getResponse();
				ArrayList<FacebookStatus> listFacebook = FacebookStatus.parseFacebookData(strData, false);
				// Only the single latest status from the parsed feed is considered; older posts in
				// the same response are ignored.
				FacebookStatus fbStatus = FacebookStatus.getLatest(listFacebook);		
				if (fbStatus != null) {
					ReceiveData recvData = new ReceiveData();
					recvData.setDate(fbStatus.getDate());
					// Facebook, Twitter and KakaoTalk entries use "0000" as their number, since
					// they have no phone number.
					recvData.setNumber("0000");
					recvData.setName(fbStatus.getName());
					recvData.setData(fbStatus.getString());
					recvData.setPrefix("Facebook : ");		
					// A duplicate, as judged by ReceiveData.compare, is rejected by
					// addReceiveData, so re-polling the same latest post sends nothing.
					if (addReceiveData(recvData, true)) {
						if (recvData.getDate() >= nConnectedTime) {
							String[] strCmd = new String[1];
							strCmd[0] = "-MSGI:0," + getUnreadCount(mlistReceive);
							BluetoothSocket btSock = mwatchThread.getSocket();
							sendStringData(btSock, strCmd);
						}
					}
				}
			}
		}
	};
	
	/* Twitter message handler */
	private Handler mhTwitter = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			bTwitterRunning = false;
			
			switch (msg.what) {
				// A what of 0 carries the tweet list from GetCommentAsyncTask; any other value is
				// ignored apart from clearing the running flag.
				case 0:
					@SuppressWarnings("unchecked")
					List<Status> listTwitter = (List<Status>) msg.obj;
					if (listTwitter != null && listTwitter.size() != 0) {
						
						Status twitterStatus = listTwitter.get(0);  
						long nDate = twitterStatus.getCreatedAt().getTime();
						String strData = twitterStatus.getText();
						// Uses the in-reply-to screen name when the tweet is a reply, and
						// otherwise falls back to the author's display name.
						String strName = twitterStatus.getInReplyToScreenName();
						
						if (strName == null) {
							strName = twitterStatus.getUser().getName();
						}
						
						ReceiveData recvData = new ReceiveData();
						recvData.setDate(nDate);
						recvData.setData(strData);
						recvData.setNumber("0000");
						recvData.setName(strName);
						recvData.setPrefix("Twitter : ");
						if (addReceiveData(recvData, true) && mwatchThread != null) {
							if (nDate >= nConnectedTime) {
								String[] strCmd = new String[1];
								strCmd[0] = "-MSGI:0," + getUnreadCount(mlistReceive);
								BluetoothSocket btSock = mwatchThread.getSocket();
								sendStringData(btSock, strCmd);
							}
						} 						
					}					
					break;
	
				default:
					break;
			}
		}
	};
	
	/* message handler */
	private Handler mhNotify = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {			
			// For RECEIVE_DATA the payload is an array of the socket and the received command
			// string, in that order.
			Object obj[] = (Object[])msg.obj;
			
			switch (msg.what) {
			
				/* connection done */
				case CONNECT_DONE:
					// Recorded before bConnected is set, so items from SNS polls that finish
					// afterwards can be compared against the moment the watch connected.
					nConnectedTime = System.currentTimeMillis();
					bConnected = true;					
					updateNotification();
					break;
				
				/* thread done. restart thread */
				case THREAD_DONE:
					if (bConnected) {
						Toast.makeText(WatchLinkService.this, getResources().getString(R.string.disconnected), 
													Toast.LENGTH_SHORT).show();
					}
					// The old thread and all timers are torn down first; startServerThread only
					// creates a new thread when mwatchThread is null.
					stopServerThread();
					updateNotification();
					// bStarted is false once onDestroy has begun, so a thread that finishes during
					// shutdown is not restarted.
					if (WatchLinkService.bStarted) {
						startServerThread();
					}
					break;
					
				/* thread error. stop service */
				case THREAD_ERROR:
					// Any thread error ends the whole service and opens BTResetActivity in a new
					// task, because the service has no activity stack of its own.
					stopSelf();
					Intent intent = new Intent(WatchLinkService.this, BTResetActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					break;		

				/* received data from watch */
				case RECEIVE_DATA:
					CmdProcessor cmdProc = new CmdProcessor();
					cmdProc.setReceiveDataList(mlistReceive);
					// CmdProcessor gets the live receive list, so commands from the watch can read
					// or change the same entries the receivers add to.
					String[] strData = cmdProc.processCommand((String)obj[1], WatchLinkService.this);
					// A null result still gets a reply, a single "ERROR" line, so the watch always
					// receives a response.
					if (strData == null) {
						strData = new String[1];
						strData[0] = "ERROR";
					}
					sendStringData((BluetoothSocket)obj[0], strData);
					break;
			}		
			return true;
		}
	});
	
	@Override
	public void onCreate() {		
		
		ConfigData.loadConfigData(this);
		
		// Receivers are registered before the Bluetooth checks. onDestroy unregisters both without
		// checking, and it runs even when the service stops itself right away here.
		registerReceivers();
		
		// Without an adapter, or with Bluetooth off, the service stops itself before going
		// foreground or starting any thread.
		if (BluetoothAdapter.getDefaultAdapter() == null) {
			stopSelf();
			return;
		} else if (BluetoothAdapter.getDefaultAdapter().isEnabled() == false) {
			stopSelf();
			return;
		} else {
			setUpAsForeground();
			// Seeds nLastCallState from the current phone state, so a call already in progress
			// when the service starts is not treated as a new ring.
			updateCallState();
			// Preloads up to three inbox SMS, so the watch has message entries before any new
			// event arrives.
			updateMsgData();
			Toast.makeText(this, getResources().getString(R.string.serviceStarted), 
							Toast.LENGTH_SHORT).show();
			startServerThread();
			
			bStarted = true;
		}
	}
	
	private void registerReceivers() {
		/* Telephony receiver */
		mbcRecvTel = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equalsIgnoreCase("android.intent.action.PHONE_STATE")) {					
					BluetoothSocket btSock;					
					String[] strCmd = null;					
					String strState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
					
					/* ringing */
					if (strState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
						// Only an IDLE-to-RINGING change starts the ring sequence; further RINGING
						// broadcasts for the same call are ignored.
						if (nLastCallState == TelephonyManager.CALL_STATE_IDLE) {
							
							/* set incoming number and name */
							strIncomingNum = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
							// A hidden caller gives a null number. It becomes an empty string and
							// skips the spam check, while a spam number returns here and leaves
							// nLastCallState unchanged.
							if (strIncomingNum == null) {
								strIncomingNum = "";
							} else if (ConfigData.checkSpam(strIncomingNum, null)) {
									return;
							}							
							
							strIncomingName = CmdProcessor.getNameByNumber(WatchLinkService.this, strIncomingNum);
							
							nLastCallState = TelephonyManager.CALL_STATE_RINGING;							

							sendRinging();
							startRingingTimer();
						}						
					
					/* call over */
					} else if (strState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
						// On hang-up both indicators are cleared. Each branch also cancels the
						// repeating ring so that RING lines stop.
						strCmd = new String[2];
						strCmd[0] = "+CIEV:2,0";
						strCmd[1] = "+CIEV:3,0";
						nLastCallState = TelephonyManager.CALL_STATE_IDLE;
						stopRingingTimer();
					
					/* call in progress */
					} else if (strState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
						strCmd = new String[2];
						strCmd[0] = "+CIEV:2,1";
						strCmd[1] = "+CIEV:3,0";
						nLastCallState = TelephonyManager.CALL_STATE_OFFHOOK;
						stopRingingTimer();
					}
					
					// State lines are sent only while a watch thread exists; the state is still
					// tracked when none does.
					if (mwatchThread != null) {
						if (strCmd != null) {
							btSock = mwatchThread.getSocket();
							sendStringData(btSock, strCmd);
						}
					}
				}
			}		
		};
		
		IntentFilter iFilterTel = new IntentFilter();
		iFilterTel.addAction("android.intent.action.PHONE_STATE");
		registerReceiver(mbcRecvTel, iFilterTel);
		
		/* SMS receiver */
		mbcRecvSMS = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The "pdus" extra holds one byte array per SMS part. The first part alone
				// supplies the sender and timestamp.
				Object[] objExtra = (Object[])intent.getExtras().get(SMS_EXTRA_NAME);
				if (objExtra != null && mwatchThread != null) {
					SmsMessage smsNew = SmsMessage.createFromPdu((byte[])objExtra[0]);
					ReceiveData recvData = new ReceiveData();
					recvData.setDate(smsNew.getTimestampMillis());
					
					String strAddr = smsNew.getOriginatingAddress();
					// A missing originating address is stored as an empty number with the fixed
					// name "No Number".
					if (strAddr == null) {
						strAddr = "";
						recvData.setNumber(strAddr);
						recvData.setName("No Number");
					} else {
						recvData.setNumber(strAddr);
						strAddr = smsNew.getOriginatingAddress();
						if (strAddr != null) {
							recvData.setName(CmdProcessor.getNameByNumber(WatchLinkService.this, strAddr));
						}
					}
					
					// A long SMS comes as several PDUs; their bodies are joined in order.
					String strBody = "";
					for (Object objPdu : objExtra) {
						strBody += SmsMessage.createFromPdu((byte[])objPdu).getDisplayMessageBody();
					}
					recvData.setData(strBody);
					// The spam check runs on the joined body, so a filtered word split across
					// parts is still matched.
					if (ConfigData.checkSpam(recvData.getNumber(), recvData.getData())) {
						return;
					}
					// Marked unread before it is added, so the count sent next includes this
					// message.
					recvData.setRead(false);
					if (addReceiveData(recvData, true)) {
						String[] strCmd = new String[1];
						strCmd[0] = "-MSGI:0," + getUnreadCount(mlistReceive);
						BluetoothSocket btSock = mwatchThread.getSocket();
						sendStringData(btSock, strCmd);
					}
				}	
			}			
		};
		
		IntentFilter iFilterSMS = new IntentFilter();
		iFilterSMS.addAction("android.provider.Telephony.SMS_RECEIVED");
		registerReceiver(mbcRecvSMS, iFilterSMS);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onDestroy() {
		
		// Cleared before teardown, so a THREAD_DONE arriving during shutdown does not restart the
		// thread.
		bStarted = false;

		super.onDestroy();
		
		stopServerThread();
		unregisterReceiver(mbcRecvSMS);
		unregisterReceiver(mbcRecvTel);
		
		stopForeground(true);
	}
	
	/**
	 * Each string goes out framed as CRLF + text + CRLF. A null socket sends nothing, and an
	 * IOException is only printed, which drops the remaining lines of that batch.
	 */
	private void sendStringData(BluetoothSocket btSock, String[] strData) {

		if (btSock != null) {
			try {				
				OutputStream outStream = btSock.getOutputStream();
				for (String strSend : strData) {
					strSend = "\r\n" + strSend + "\r\n";
					outStream.write(strSend.getBytes(), 0, strSend.length());
				}
			} catch (IOException e) {				
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			String strAction = intent.getAction();
			if (strAction != null) {
				
				/* request end service */
				if (strAction.equals(WatchLinkService.END_SERVICE_REQ)) {
					if (bConnected) {
						Toast.makeText(this, getResources().getString(R.string.disconnected), 
								Toast.LENGTH_SHORT).show();
					}
					stopSelf();
				
				/* request to set timer */
				} else if (strAction.equals(WatchLinkService.SET_TIMER_REQ)) {
					// The extra defaults to true, so a SET_TIMER_REQ without it restarts the
					// Facebook timer; false restarts the Twitter timer.
					boolean bFacebook = intent.getBooleanExtra(WatchLinkService.EXTRA_FACEBOOK, true);
					if (bFacebook) {
						startFacebookTimer();
					} else {
						startTwitterTimer();
					}
					
				/* request to refresh SNS */
				} else if (strAction.equals(WatchLinkService.REFRESH_SNS_REQ)) {
					// Runs both polls at once on the calling thread. The same guards apply, so
					// nothing happens without a watch thread or tokens.
					mrunFacebook.run();
					mrunTwitter.run();					
					
				/* request to notify kakaotalk */
				} else if (strAction.equals(WatchLinkService.NOTIFY_KAKAO_REQ)) {
					String strKakao = intent.getStringExtra(WatchLinkService.KAKAO_STRING);
					notifyKakaoTalk(strKakao);
				}
			}
		}
		
		// START_STICKY asks the system to recreate the service after it is killed, in which case
		// intent may be null; the checks above handle that.
		return START_STICKY;
	}
	
	/********** TELEPHONY ***********/ 
	
	private void updateCallState() {
		TelephonyManager telManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		nLastCallState = telManager.getCallState();
	}
	
	private void sendRinging() {
		// Sends three lines: indicator 3 set to 1, "RING", then the caller ID with the quoted
		// number, its type from CmdProcessor, and the name converted by convertStringToUCS2Code.
		String[] strCmd = new String[3];
		strCmd[0] = "+CIEV:3,1";
		strCmd[1] = "RING";
		strCmd[2] = "+CLIP:\"" + strIncomingNum + "\"," +
					CmdProcessor.getNumberType(strIncomingNum) + ",,," +
					"\"" + CmdProcessor.convertStringToUCS2Code(strIncomingName) + "\",0"; 
		if (mwatchThread != null) {
			BluetoothSocket btSock = mwatchThread.getSocket();
			sendStringData(btSock, strCmd);
		}
	}
	
	private void startRingingTimer() {
		// Started at most once per call, and cleared by stopRingingTimer. It resends the ring
		// sequence through SelfTimer with a 500 period, in the same millisecond unit the SNS
		// timers use.
		if (mtimerIncoming == null) {
			mtimerIncoming = new SelfTimer(new Runnable() {
				@Override
				public void run() {
					sendRinging();
				}
			});
			mtimerIncoming.startTimer(500, true);
		}
	}
	
	private void stopRingingTimer() {
		if (mtimerIncoming != null) {
			mtimerIncoming.cancelTimer();
			mtimerIncoming = null;
		}
	}
	
	/********** SELF TIMER ***********/
	
	private void startFacebookTimer() {
		// Any existing timer is cancelled first, so repeated SET_TIMER_REQ intents never leave two
		// Facebook timers running.
		stopFacebookTimer();
		int nInterval = ConfigData.nFacebookUpdateInterval;
		// An interval setting of 0 disables polling. Otherwise ConfigData maps the setting to
		// minutes, and the value is multiplied by 60000 to get milliseconds.
		if (nInterval != 0) {
			mtimerFacebook = new SelfTimer(mrunFacebook);
			mtimerFacebook.startTimer(ConfigData.getUpdateTimerMinutes(nInterval) * 1000 * 60, true);
		}
	}
	
	private void stopFacebookTimer() {
		if (mtimerFacebook != null) {
			mtimerFacebook.cancelTimer();
			mtimerFacebook = null;
		}
	}
	
	private void startTwitterTimer() {
		stopTwitterTimer();
		int nInterval = ConfigData.nTwitterUpdateInterval;
		// Mirrors the Facebook timer: setting 0 disables polling, and any other setting is
		// converted from minutes to milliseconds.
		if (nInterval != 0) {
			mtimerTwitter = new SelfTimer(mrunTwitter);
			mtimerTwitter.startTimer(ConfigData.getUpdateTimerMinutes(nInterval) * 1000 * 60, true);
		}
	}
	
	private void stopTwitterTimer() {
		if (mtimerTwitter != null) {
			mtimerTwitter.cancelTimer();
			mtimerTwitter = null;
		}
	}
	
	/********** RECEIVED LIST MANAGEMENT ***********/
	
	private boolean findSameData(ReceiveData recvNew) {
		for (ReceiveData recvData : mlistReceive) {
			if (recvData.compare(recvNew) == true) {
				return true;
			}			
		}
		return false;
	}
	
	/**
	 * Returns true only when the entry was new and inserted. bFront places it at index 0, so the
	 * list stays newest first for live events. For example, with 10 entries and bFront true, index
	 * 9 is removed and the new item becomes index 0, keeping the size at 10.
	 */
	private boolean addReceiveData(ReceiveData recvData, boolean bFront) {
		boolean bRet = false;
		
		if (findSameData(recvData) == false) {
			if (mlistReceive.size() >= WatchLinkService.MAX_RECEIVE_NUM) {
				mlistReceive.remove(WatchLinkService.MAX_RECEIVE_NUM - 1);
			}
			if (bFront) {
				mlistReceive.add(0, recvData);
			} else {
				mlistReceive.add(recvData);
			}
			bRet = true;
		}		
		return bRet;
	}
	
	private void updateMsgData() {
		
		String[] strProjection = {"address", "person", "date", "read", "status", "type", "body"};
	    ContentResolver contentResolver = getContentResolver();
	    // Query sorted unread first, then newest first. The loop below takes at most three rows
	    // and appends each one, so the list keeps that order.
	    Cursor cursor = contentResolver.query(Uri.parse("content://sms/inbox"), strProjection, null, null, "read ASC, date DESC");
		
	    if (cursor != null) {
			int nCnt;
	    	int[] nCols = new int[strProjection.length];
	    	for (int i = 0;i < strProjection.length;i++) {
	    		nCols[i] = cursor.getColumnIndex(strProjection[i]);
	    	}
	
	    	nCnt = 0;
	    	cursor.moveToFirst();
	    	while(!cursor.isAfterLast()) {
	    		if (nCnt >= 3) {
	    			break;
	    		}
	    		ReceiveData recvData = new ReceiveData();
	    		recvData.setNumber(cursor.getString(nCols[0]));
	    		recvData.setName(CmdProcessor.getNameByNumber(this, cursor.getString(nCols[0])));
	    		recvData.setDate(cursor.getLong(nCols[2]));
	    		recvData.setData(cursor.getString(nCols[6]));
	    		// The inbox "read" column is 1 for read messages; any other value is stored as
	    		// unread.
	    		recvData.setRead(cursor.getInt(nCols[3]) == 1);
	
	    		addReceiveData(recvData, false);
	    		cursor.moveToNext();
	    		nCnt++;
	    	}
	    	
	    	cursor.close();
		}
	}
	
	/**
	 * Counts unread entries among only the first three of the list, and the result is at most 3.
	 * For example, unread, read, unread, unread gives 2, because the fourth is never checked.
	 */
	private int getUnreadCount(ArrayList<ReceiveData> listReceive) {
		int nCnt = 0;
		int nNum = 0;
		for (ReceiveData recvData : listReceive) {
			if (recvData.isRead() == false) {
				nCnt++;
			}
			nNum++;
			if (nNum >= 3) {
				break;
			}
		}
		return (nCnt > 3) ? 3 : nCnt;
	}
	/********** THREAD ***********/
	
	private void startServerThread() {
		// Does nothing while a thread exists or Bluetooth is off. Otherwise it starts the thread
		// and both SNS timers together, since polling is useful only with a thread.
		if (mwatchThread == null && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
			WatchThread watchThread = new WatchThread(BluetoothAdapter.getDefaultAdapter(), mhNotify);
			watchThread.start();
			mwatchThread = watchThread;
			startFacebookTimer();
			startTwitterTimer();			
		}
	}
	
	/**
	 * Also clears bConnected and cancels the ring and SNS timers, so no timer fires into a thread
	 * that is gone.
	 */
	private void stopServerThread() {
		bConnected = false;
		stopRingingTimer();
		stopFacebookTimer();
		stopTwitterTimer();
		if (mwatchThread != null) {
			mwatchThread.stopThread();
			mwatchThread = null;
		}
	}
	
	private void setUpAsForeground() {
		String strText = getResources().getString(R.string.serviceNotification);
		PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, 
									new Intent(getApplicationContext(), StartActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 
									0);
		Notification notiWatchLink = new Notification();
		notiWatchLink.tickerText = strText;
	    // The icon reflects bConnected at call time; updateNotification later reposts under the
	    // same NOTIFICATION_ID to switch icons.
	    notiWatchLink.icon = (bConnected) ? R.drawable.conn_icon : R.drawable.discon_icon;
	    notiWatchLink.flags |= Notification.FLAG_FOREGROUND_SERVICE;
	    notiWatchLink.setLatestEventInfo(getApplicationContext(), getResources().getString(R.string.app_name), strText, pi);
		
	    startForeground(NOTIFICATION_ID, notiWatchLink);
	}
	
	private void updateNotification() {
		// Runs only while bStarted, so the notification is not reposted after onDestroy has
		// removed it.
		if (bStarted) {
			String strText = getResources().getString(R.string.serviceNotification);
			NotificationManager notiMngr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	
			Notification notiWatchLink = new Notification();
			notiWatchLink.tickerText = strText;
			notiWatchLink.icon = (bConnected) ? R.drawable.conn_icon : R.drawable.discon_icon;
			notiWatchLink.flags |= Notification.FLAG_FOREGROUND_SERVICE;
			notiWatchLink.when = System.currentTimeMillis();
	
			PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, 
					new Intent(getApplicationContext(), StartActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 
					0);
	
			notiWatchLink.setLatestEventInfo(getApplicationContext(), getResources().getString(R.string.app_name), strText, pi);
			notiMngr.notify(NOTIFICATION_ID, notiWatchLink);
		}
	}
	
	/********** KAKAO TALK ***********/
	
	private void notifyKakaoTalk(String strKakao) {		
		// When the lights-off option is set, KakaoTalk messages are forwarded only while the
		// screen is off.
		if (ConfigData.bLightOffNoti) {
			PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
			if (pm.isScreenOn()) {
				return;
			}
		}
		if (strKakao != null) {
			/* remove bracket to parse Kakao String */
			if (strKakao.startsWith("[") && strKakao.endsWith("]")) {
				strKakao = strKakao.substring(1, strKakao.length() - 1);
			}
			/* parse Kakao String to get name and msg */
			int nColon = strKakao.indexOf(':');
			ReceiveData recvData = new ReceiveData();
			if (nColon != -1) {
				// Expects the form "Name : message". For "Alice : hi" the colon is at 6, so the
				// name is the substring from 0 to 5 ("Alice") and the data starts at index 8
				// ("hi").
				String strName = strKakao.substring(0, nColon - 1);
				recvData.setDate(System.currentTimeMillis());
				recvData.setNumber("0000");
				recvData.setName(strName);
				recvData.setData(strKakao.substring(nColon + 2, strKakao.length()));
			} else {
				// Without a colon, the whole string becomes the message and the name is the
				// KakaoTalk label resource.
				String strName = getString(R.string.kakaoTalk);
				recvData.setDate(System.currentTimeMillis());
				recvData.setNumber("0000");
				recvData.setName(strName);
				recvData.setData(strKakao);			
			}
			if (ConfigData.checkSpam(null, recvData.getData())) {
				return;
			}
			if (addReceiveData(recvData, true)) {
				// The object is already in the list, so marking it unread here is seen by the
				// unread count computed on the next line.
				recvData.setRead(false);
				String[] strCmd = new String[1];
				strCmd[0] = "-MSGI:0," + getUnreadCount(mlistReceive);
				BluetoothSocket btSock = mwatchThread.getSocket();
				sendStringData(btSock, strCmd);
			}
		}
	}
}
