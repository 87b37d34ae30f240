package com.norvefen.btlink;

import android.os.Handler;

//==================================================================
// Name    : SelfTimer
// Summary : simple repeating timer based on android handler
//==================================================================
public class SelfTimer extends Handler {
	
	private boolean mRunning = false;
	
	private Runnable mRunnable = null;
	private int mInterval = 0;
	private boolean mRepeat = false;
	
	
	public SelfTimer() { }
	
	public SelfTimer(Runnable runnable) {
		setRunnable(runnable); 
	}
	
	public boolean setRunnable(Runnable runnable) {
		if (mRunnable != null) removeCallbacks(mRunnable); // delete previous runnable
		mRunnable = runnable;
		return true;
	}
	
	public boolean startTimer(int nInterval, boolean bRepeat) {
		boolean bStarted = false;
		if ((mRunnable != null) && !testRunning()) {
			mInterval = nInterval;
			mRepeat = bRepeat;
			
			postDelayed(mRunnable, mInterval); // start runnable
			postDelayed(mRunRepeat, mInterval); // start repeat
			
			mRunning = true;
			bStarted = true;
		}
		return bStarted;
	}
	
	public void cancelTimer() {
		if (mRunnable != null) removeCallbacks(mRunnable);
		removeCallbacks(mRunRepeat);
		mInterval=0;
		mRepeat=false;
		mRunning=false;
	}
	
	public boolean testRunning() {
		return mRunning;
	}	
	
	private Runnable mRunRepeat = new Runnable() {
		@Override
		public void run() {
			if (mRepeat) {
				postDelayed(mRunnable, mInterval);
				postDelayed(mRunRepeat, mInterval);
			}
			else {
				mRunning = false;
			}
		}
	};
}
