package com.norvefen.btlink;

//==================================================================
// Name    : ReceiveData
// Summary : received message information
//==================================================================
public class ReceiveData {
	private String	strData = "";
	private String	strName = "";
	private String 	strNum = "";
	private long 	nDate = 0;
	private boolean bRead = false;
	private String 	strPrefix = "";
	
	public void setData(String strData) {
		this.strData = strData; // message
		
		//limit input data length to 500
		if (this.strData != null) {
			if (this.strData.length() > 500) {
				this.strData = this.strData.substring(0, 497);
				this.strData += "...";
			}
		}
	}
	public String	getData() { bRead = true; return strData == null ? "" : strData; }
	
	public void setName(String strName) { this.strName = strName; } // name of sender
	public String	getName() { return strName == null ? "" : strName; }
	
	public void setNumber(String strNumber) { strNum = strNumber; } // phone number of sender
	public String	getNumber() { return strNum == null ? "" : strNum; }
	
	public void setDate(long nDate) { this.nDate = nDate; } // received date
	public long		getDate() { return nDate; }
	
	public void	   setRead(boolean bRead) { this.bRead = bRead; } // read status
	
	public void		setPrefix(String strPrefix) { this.strPrefix = strPrefix;}
	public String	getPrefix() { return strPrefix; }
	
	public boolean	isRead() { return bRead; }
			
	public boolean	compare(ReceiveData recvData) {
		return recvData.nDate == nDate && (recvData.strData == null ? strData == null : recvData.strData.equals(strData));
	}
}
