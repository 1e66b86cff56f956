package it.sellatec.ellips.capi.report.info;

import java.util.ArrayList;
import java.util.List;

/**
 * A certificate as the report shows it: the lines describing it and its checks.
 */
public class CertBean {

	private List<MessageBean> messages = new ArrayList<MessageBean>();

	public List<MessageBean> getMessages() {
		return messages;
	}

	public void setMessages(List<MessageBean> messages) {
		this.messages = messages;
	}
}
