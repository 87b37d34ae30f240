package com.norvefen.btlink;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class WatchThread extends Thread
{
	private Handler mhNotify;
	
	private BluetoothServerSocket mbtServer = null;
	private BluetoothSocket mbtSock = null;

	// 스마트 장치 접속을 위한 블루투스 명칭과 UUID 번호 
	private static final String SERVER_NAME = "Prada Link";
	private static final String SERVER_UUID = "00001319-0000-1000-8000-00805F9B34FB"; 

	// 접속 대기 쓰레드의 초기화
	public WatchThread(BluetoothAdapter btAdapter, Handler hNotify)
	{
		mhNotify = hNotify;
		mbtServer = null;
		
		try {
			// On failure mbtServer stays null and run() reports THREAD_ERROR.
			mbtServer = btAdapter.listenUsingRfcommWithServiceRecord(SERVER_NAME, UUID.fromString(SERVER_UUID));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	// 접속 대기 쓰레드의 종료
	public void stopThread()
	{
		boolean bLoop = true;
		
		if ( mbtServer != null ) {
			try {
				mbtServer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			mbtServer = null;
		}
		
		if ( mbtSock != null ) {
			try {
				mbtSock.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			mbtSock = null;
		}
		
		// Sockets are closed first so a blocked accept() or read() throws and run() can end;
		// join() is retried until it completes, even if interrupted.
		while (bLoop) {
			try {
				join();
				bLoop = false;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	// 스마트 장치가 접속되었을 때 데이터를 수신하기 위한 과정
	// 상태 코드: 1001 오류, 1002 서버 소켓 없음, 1003 데이터 수신, 1010 수신 대기
	public void run()
	{
		// 서버 소켓 탐색 결과에 오류가 발생하면 종료
		if ( mbtServer != null ) {
			try {
				mbtSock = mbtServer.accept();
			} catch (IOException e1) {
				e1.printStackTrace();
				notifyStatus( WatchLinkService.THREAD_DONE, this );
				
				return;
			}
		}
		else {
			notifyStatus( WatchLinkService.THREAD_ERROR, this );
			return;
		}

		// 소켓 정보를 이용하여 통신용 데이터 입력버퍼를 생성하는데 오류가 발생하면 종료
		// 오류가 없다면 데이터 수신을 위한 대기 체제에 진입
		InputStream inStream;
		try {
			inStream = mbtSock.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
			notifyStatus( WatchLinkService.THREAD_DONE, this );
			
			return;
		}
	
		notifyStatus( WatchLinkService.CONNECT_DONE );

		// 독립 쓰레드를 개체를 이용하여 데이터를 무한 대기
		byte [] btRead = new byte [ 160 ];
		while ( mbtSock != null ) {
			try {
				int nCount;

				nCount = inStream.read( btRead );
				// 스트림이 끝나면 수신 종료
				if ( nCount < 0 ) break;
				// Only the nCount bytes of this read are converted.
				notifyStatus(WatchLinkService.RECEIVE_DATA, mbtSock, convertDataToString(btRead, nCount));
			} catch (IOException e) {
				e.printStackTrace();
				break;
			}
		}
		
		notifyStatus( WatchLinkService.THREAD_DONE, this );
	}
	
	/**
	 * The varargs arrive as one Object[] in msg.obj, so CONNECT_DONE carries an empty array.
	 */
	public void notifyStatus(int nStatus, Object... obj)
	{
		// 핸들러를 이용하여 수신된 데이터를 상위 개체로 전달
		Message msg = Message.obtain(mhNotify, nStatus, obj);		
		mhNotify.sendMessage(msg);			
	}
	
	// 수신된 데이터를 이용한 문자열 생성
	private String convertDataToString(byte [] btData, int nCount)
	{
		int nCnt=0;
		for ( nCnt=0; nCnt<nCount; nCnt++) if ( btData[nCnt] == 13 ) break;

		// Text ends at the first byte 13 (carriage return); with none, all nCount bytes read are
		// decoded.
		return new String(btData, 0, nCnt);
	}
	
	public BluetoothSocket getSocket() { return mbtSock; }
}
