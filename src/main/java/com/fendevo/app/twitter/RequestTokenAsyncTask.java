package com.fendevo.app.twitter;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.RequestToken;

/**
 * Sets the consumer on the Twitter client and fetches a request token off the UI thread. mHandler
 * gets message what 1 with the RequestToken, or what 0 when the request fails.
 */
public class RequestTokenAsyncTask extends AsyncTask<String, Void, Boolean> {
    Context context;
    Handler mHandler;
    Twitter twitter;

    public RequestTokenAsyncTask(Context context, Twitter twitter, Handler mHandler) {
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
            // params[0] is the consumer key and params[1] its secret.
            twitter.setOAuthConsumer(params[0], params[1]);
            RequestToken requestToken = twitter.getOAuthRequestToken();

            sendMsg.what = 1;
            sendMsg.obj = requestToken;
        } catch (TwitterException e) {
            e.printStackTrace();
        }

        mHandler.sendMessage(sendMsg);
        return sendMsg.what == 1;
    }
}
