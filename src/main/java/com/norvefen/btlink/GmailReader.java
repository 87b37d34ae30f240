package com.norvefen.btlink;

import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.search.FlagTerm;

//==================================================================
// Name    : GmailReader
// Summary : read gmail account with IMAP
//==================================================================
public class GmailReader {
	//--------------------------------------------------------------
	//test version : read INBOX & return latest unread msg
	static ReceiveData getLatestUnreadMail(String strUser, String strPassword) {
		// Unset properties fall back to the JVM's (mail.imaps.host, mail.imaps.port, ...).
		Properties prop = new Properties(System.getProperties());
		prop.setProperty("mail.store.protocol", "imaps");
		Session session = Session.getDefaultInstance(prop, null);
		Store store = null;
		
		try {
			store = session.getStore("imaps");
			store.connect(prop.getProperty("mail.imaps.host", "imap.gmail.com"), strUser, strPassword);
			Folder inbox = store.getFolder("Inbox");
			inbox.open(Folder.READ_ONLY); //read only
		
			FlagTerm flagTerm = new FlagTerm(new Flags(Flags.Flag.SEEN), false); //not seen
			Message[] msgInbox = inbox.search(flagTerm);
			if (msgInbox.length > 0) { //not-read mail exists
				Message msgLatest = msgInbox[msgInbox.length-1];
				ReceiveData data = new ReceiveData();
				data.setDate(msgLatest.getReceivedDate().getTime());
				data.setName("0000"); //dummy!!
				data.setNumber(msgLatest.getFrom()[0].toString());
				data.setPrefix("Email : ");
				data.setData(msgLatest.getSubject());
				
				return data;
			}
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		} catch (MessagingException e) {
			e.printStackTrace();
		} finally {
			// Closing the store closes the inbox too.
			try {
				if (store != null) store.close();
			} catch (MessagingException e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}
}
