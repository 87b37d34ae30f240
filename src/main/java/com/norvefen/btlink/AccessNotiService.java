/*
 * Accessibility service that watches notification events and forwards KakaoTalk notification text
 * to WatchLinkService. When connected, it stores itself in a static field, subscribes to
 * notification state changes and runs in the foreground. Its notification shows the watch link
 * state and opens StartActivity. The static timer's task and onInterrupt both stop the service
 * through stopService, which clears the static instance, so a later timer run finds nothing to
 * stop.
 */
package com.norvefen.btlink;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

public class AccessNotiService extends AccessibilityService {

    private static AccessNotiService mserviceInst = null;

	public static SelfTimer mtimerEnd = new SelfTimer(new Runnable() {
		
		public void run() {
			if(mserviceInst != null) {
				mserviceInst.stopService();
			}
			mtimerEnd.cancelTimer();
		}
	});
	
	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {

		// Only events from the KakaoTalk package are forwarded, and only while WatchLinkService
		// reports itself started; the text sent is the event's text list in its bracketed toString
		// form.
		if(event.getPackageName().equals("com.kakao.talk") && WatchLinkService.bStarted == true) {
			
			Intent intent = new Intent(this, WatchLinkService.class);
			intent.setAction(WatchLinkService.NOTIFY_KAKAO_REQ);
			intent.putExtra(WatchLinkService.KAKAO_STRING, event.getText().toString());
			startService(intent);
		}
	}

	@Override
	public void onInterrupt() {
		stopService();
	}
	
	@Override  
	protected void onServiceConnected() {
		
		mserviceInst = this;
		
        AccessibilityServiceInfo accessServInfo =  new AccessibilityServiceInfo();

        accessServInfo.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
        accessServInfo.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        accessServInfo.notificationTimeout = 100;
        
        setServiceInfo(accessServInfo);
    	String strText = getResources().getString(R.string.serviceNotification);
		PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getApplicationContext(), StartActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);
        Notification notiWatchLink = new Notification();
        notiWatchLink.tickerText = strText;
        // The icon is chosen once, when the service connects, so it shows the connection state at
        // that moment.
        notiWatchLink.icon = (WatchLinkService.bConnected == true) ? R.drawable.conn_icon : R.drawable.discon_icon;
        notiWatchLink.flags |= Notification.FLAG_FOREGROUND_SERVICE;
        notiWatchLink.setLatestEventInfo(getApplicationContext(), getResources().getString(R.string.app_name), strText, pi);
        startForeground(WatchLinkService.NOTIFICATION_ID, notiWatchLink);
    }
	
	private void stopService() {
		mserviceInst = null;
		stopForeground(true);
		stopSelf();
	}
}
