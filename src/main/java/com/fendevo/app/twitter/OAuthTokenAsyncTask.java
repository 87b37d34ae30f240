package com.fendevo.app.twitter;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Trades the request token and the PIN for an access token off the UI thread. mHandler gets
 * message what 2 with the AccessToken, or what 0 when the exchange fails.
 */
public class OAuthTokenAsyncTask extends AsyncTask<String, Void, Boolean> {
    Context context;
    Handler mHandler;
    Twitter twitter;

    public OAuthTokenAsyncTask(Context context, Twitter twitter, Handler mHandler) {
        this.context = context;
        this.twitter = twitter;
        this.mHandler = mHandler;
    }

    //배경작업.
    @Override
    protected Boolean doInBackground(String... params) {
        Message sendMsg = Message.obtain();
        sendMsg.what = 0;

        try {
            // params[0] is the request token, params[1] its secret and params[2] the PIN.
            RequestToken requestToken = new RequestToken(params[0], params[1]);
            AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, params[2]);

            sendMsg.what = 2;
            sendMsg.obj = accessToken;
        } catch (TwitterException e) {
            e.printStackTrace();
        }

        mHandler.sendMessage(sendMsg);
        return sendMsg.what == 2;
    }
}
