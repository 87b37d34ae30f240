/*
 * Fetches the signed-in user's friends timeline on a background thread and hands it to a Handler.
 * doInBackground builds a Twitter client from the consumer key and secret in STATICVALUES and from
 * the access token and secret passed as its first two parameters. It then sends the status list to
 * the Handler as message what 0. It returns true after sending, or false when the Twitter call
 * throws TwitterException; the other lifecycle methods only call their superclass.
 */
package com.fendevo.app.twitter;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.util.List;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

public class GetCommentAsyncTask extends AsyncTask<String, Void, Boolean> {
    Context context;
    Handler mHandler;
    Twitter twitter;

    public GetCommentAsyncTask(Context context, Handler mHandler) {
        this.context = context;
        this.mHandler = mHandler;
    }

    //작업전.
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onCancelled() {
        // 작업 취소시
        super.onCancelled();
    }

    //배경작업.
    @Override
    protected Boolean doInBackground(String... params) {
        Boolean getCommentResult = false;

        try {
            String consumerKey = STATICVALUES.consumerKey;
            String consumerSecret = STATICVALUES.consumerSecret;

            twitter = new TwitterFactory().getInstance();
            twitter.setOAuthConsumer(consumerKey, consumerSecret);

            // params must hold the token at index 0 and the secret at index 1; fewer values throw
            // ArrayIndexOutOfBoundsException, which is not caught here.
            AccessToken accessToken = new AccessToken(params[0], params[1]);
            twitter.setOAuthAccessToken(accessToken);

            List<twitter4j.Status> messages = twitter.getFriendsTimeline();

            // 타임라인을 핸들러로 전달
            Message sendMsg = Message.obtain();
            sendMsg.what = 0;
            sendMsg.obj = messages;
            // sendMessage only queues the message, so the list is received on the Handler's own
            // thread, not on this background thread.
            mHandler.sendMessage(sendMsg);

            getCommentResult = true;

        } catch (TwitterException e) {
            getCommentResult = false;
            e.printStackTrace();
        }

        return getCommentResult;
    }

    //배경작업후 메인 작업
    @Override
    protected void onPostExecute(Boolean isSuccess) {
        super.onPostExecute(isSuccess);
    }

}
