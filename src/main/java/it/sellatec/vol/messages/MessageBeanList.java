/*
 * Holds one signature's messages: the signature messages followed by the certificate ones, with a
 * second list of the certificate messages alone. Each list gets a summary MessageBean that carries
 * the worst grade found in it. MessageFactory.getValidationInterpreter builds it through the
 * package-private constructor.
 */
package it.sellatec.vol.messages;

import it.sellatec.vol.bean.MessageBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages of one verified signature, with the overall grade of the signature and that of its
 * certificate: the worst grade among the messages.
 */
public class MessageBeanList {

	private final List<MessageBean> messages = new ArrayList<MessageBean>();
	private final List<MessageBean> certMessages = new ArrayList<MessageBean>();
	private final MessageBean summary;
	private final MessageBean summaryForCert;

	MessageBeanList(MessageFactory mf, String id, List<MessageBean> signatureMessages, List<MessageBean> certificateMessages) {
		messages.addAll(signatureMessages);
		messages.addAll(certificateMessages);
		certMessages.addAll(certificateMessages);
		summary = summarize(mf, id, messages, "frmVerify.Firma_Valida", "frmVerify.Firma_Non_Valida", "frmVerify.Firma_non_verificabile");
		summaryForCert = summarize(mf, id, certMessages, "frmVerify.Il_certificato_e_attendibile", "frmVerify.Il_certificato_non_e_attendibile", "frmVerify.Firma_non_verificabile");
	}

	private static MessageBean summarize(MessageFactory mf, String id, List<MessageBean> list, String valid, String notValid, String notVerifiable) {
		// Starting at index 0 (VALID) means an empty list summarizes as valid. For example, a
		// VALID and a WARNING message give index 1, so WARNING.
		int worst = 0;
		for (MessageBean m : list)
			worst = Math.max(worst, MessageFactory.GRADES.indexOf(mf.gradeKey(m.getSigValidation())));
		String grade = MessageFactory.GRADES.get(worst);
		// WARNING gets the valid text, so only NOTVALID and NOTVERIFICABLE change the headline.
		String text = grade.equals("NOTVALID") ? notValid : grade.equals("NOTVERIFICABLE") ? notVerifiable : valid;
		return new MessageBean(id, mf.getMessage(grade), mf.getMessage(text));
	}

	public List<MessageBean> getBeanMessageList() {
		return messages;
	}

	public MessageBean getSummary() {
		return summary;
	}

	public MessageBean getSummaryForCert() {
		return summaryForCert;
	}
}
