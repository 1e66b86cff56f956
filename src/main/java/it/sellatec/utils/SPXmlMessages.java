/*
 * Exception that carries an internal error code and a display message. One constructor takes them
 * as given; the other maps a pair of XML error codes onto an SPPostMessages code and its text.
 * getMsg returns that text, with an optional context line set through setCtx placed in front.
 */
package it.sellatec.utils;

public class SPXmlMessages extends Exception {
	private int xmlCode=0;
	private String xmlMsg=null;
	private int postErrorCode=0;
	private String postMsg=null;
	private String ctx=null;

	/**
	 * With ctx "Login" and postMsg "Bad PIN", the result is "Login\nBad PIN".
	 */
	public String getMsg(){
		if (ctx==null)
		  return postMsg;
		else
		  return ctx+"\n"+postMsg;
	}
	public int getPostErrCode() { return postErrorCode; }

	public void setCtx(String thectx) { ctx=thectx; }

	public SPXmlMessages(int code,String msg){
		super(msg);
		postErrorCode= code;
		postMsg=msg;
	}

	public SPXmlMessages(int xmlErrorCode, String xmlMsg,
			             int xmlErrorCodeExt, String xmlMsgExt) {
		// The superclass message is the extended XML text, while getMsg returns the mapped text.
		super(xmlMsgExt);
		this.xmlCode = xmlErrorCodeExt;
		this.xmlMsg =  xmlMsg;
		//		Converto in codice personale
		switch (xmlErrorCode){
		case 10999:
			postErrorCode = SPPostMessages.ERROR_CA_10999;
			postMsg=SPPostMessages.errorString(postErrorCode,true);
			break;
		default:
			switch (xmlErrorCodeExt){
			case 3:
				postErrorCode = SPPostMessages.ERROR_CA_00003;
				postMsg=SPPostMessages.errorString(postErrorCode,true);
				break;
			case 11:
				postErrorCode = SPPostMessages.ERROR_CA_00011;
				postMsg=SPPostMessages.errorString(postErrorCode,true);
				break;
			case 10100:
				postErrorCode = SPPostMessages.ERROR_CA_10100;
				postMsg=SPPostMessages.errorString(postErrorCode,true);
				break;
			case 10420:
				postErrorCode = SPPostMessages.ERROR_CA_10420;
				postMsg = SPPostMessages.errorString(postErrorCode,true);
				break;
			// Codes with no mapping, such as 500 and 7, get the generic text followed by " 500-7".
			default:
				postErrorCode=SPPostMessages.ERROR_CA_OTHER;
				postMsg=SPPostMessages.errorString(postErrorCode,true)+
						" "+Integer.toString(xmlErrorCode)+"-"+Integer.toString(xmlErrorCodeExt);
			break;
			}
			break;
		}
	}
}
