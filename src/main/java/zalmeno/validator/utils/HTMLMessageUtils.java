/*
 * Builds an HTML fragment that summarizes one signer's validation result: a bold title, then a
 * table with an icon-and-message status row for the signature or timestamp and another for its
 * certificate, each followed by rows for the validator messages and their nested notes.
 * retrieveHtmlSummary is the entry point. It fills in default icons and language, loads a
 * MessageFactory over the "reportDictionary" bundle, and joins the private builders' output in a
 * fixed order: title, signature rows, certificate rows. Icons go straight into img src attributes,
 * so callers may pass URLs or data URIs. Validator message text is escaped through escapeHtml,
 * while localized dictionary text is inserted unchanged.
 */
package zalmeno.validator.utils;

import zalmeno.validator.ValidationDate;
import zalmeno.validator.bean.ValidatedCertificate;
import zalmeno.validator.bean.ValidatedSigner;
import zalmeno.validator.constants.SignatureFormat;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.msg.LanguagesCode;
import it.sellatec.ellips.capi.core.msg.MessageFactory;
import it.sellatec.ellips.capi.core.msg.ReportMessageEnum;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;
import it.sellatec.vol.exception.VolException;
import it.sellatec.vol.utils.Constants;

import java.text.SimpleDateFormat;
import java.util.LinkedList;

import org.slf4j.Logger;

public class HTMLMessageUtils {
	
	/**
	 * PNG data URI used as img_ok when the caller passes null or an empty string; the two fields
	 * below play the same role for img_warn and img_ko.
	 */
	public static String SUCCESS_BASE64 = "data:image/png;base64," + "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAYAAAAf8/9hAAAABGdBTUEAAK/INwWK6QAAABl0RVh0U29mdHdhcmUAQWRvYmUgSW1hZ2VSZWFkeXHJZTwAAAJKSURBVHjapFNNaBNREJ63b1+ymzbbJqJoEtCWHAIiVow1oCIigtCDqAfFVjwLJnjw4tGTiMfGiwdz9ODPpWcPHrQgBUGlHqINSEyr0fxs/vbnvX3OJtgaqCJk2N3hDTPfm++bWSKlhFFMgRFN9T+nrxOQHgDT8YBecPQEHzKcLFyAUES5yG2vYrVgmQb+0YHPzEMwTwxepwegG+zq2WtHnx4/v/8JUWHGj/8XBY43j0XVhVOXDjzSNQNiexPxY+eSz1mQzNLl5h2gKgFCCUEaisqIlNi6T2mzeJLOn7iQKoSNCOuYXYwJ0MZZZL307YsySJLxaCx4d+qQ8Uy48uAQ5wll/sjcvoKmh5hZbwL3bGi1avBq6f0Ds8rv+SLO7Z7WL6cy8YVAUAPG1pPFlZ83uQ0vQhFyZeZMrBAM6qxZN7E9BdyuDR9fl/O1r05WRRHJjccTdiisY60Ori3AV9astjdK7+oPk7PRW2HDCNkWB0oJcORTXKnmGxWeZcFBl3Q6AxkhvAhVvTFuu+BYDjCNju9IBE4qQJnVsVAPDlavB2tva4vmhsipbGvEdNe0WOo2nDVJ3DTVvUnXQRDbAdcRfS88F2wELa+2860fMkfZoHATYCoNDvL90Gt5q5icpprY6XKOwnIQuFFOj8P3TzzfbUCWqluj/ROgf8CxfXY68Ma14DCOZg9ejIIBNMqwaLchp6jDuzEE0A/4A5VQwW5ecgsSUkCqW4M8AubINuv2G0DdZoVLCHIb17SI2t1XlMFa/83IqL/zLwEGAFLLD6jFbLX/AAAAAElFTkSuQmCC";
	
	public static String WARNING_BASE64 = "data:image/png;base64," + "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAYAAAAf8/9hAAACgUlEQVR42pWST0gUURzHv297/7S7rpuhlroW/kFdobQ8qBgdxItWB6NDkVAdukREWdShEr3YHyiicwQlJRJJEP2hOoVmapq1qbEuaWq7Cu6s6+7OjLuz7zU7I1aYZXP5vWHm++Hzvu8R/OURJ15YGZWZJXePsNo/ZLUPYc9jS0ykQ0yWKKen2+1bG8T/AoS+tLf4J4UmeVFEaqaueX3Z8ZY1AxZGbm+e9y2OJttDFqoAeB+N2NMNRWm7mqbXBOAHb7YHJkMHHPnzYDEJYwNMsdA/yKi7deifgOCnqzu9I+E3jnyeuH0S5KiEApsE9wBYdpGlKrO+rWdVwMLHZl2El/pEPliWlRfAjYdALCbiTG0QnveA2Wbqs9qNFVkHn7A/Avjes0fH+4N3nBVz0FEB1zoAWQGcqwtCDkvoeUZQXLnh8JZjb++tAPi7T9v8EwG3ycRvSncEwaR5NN8NKR2EcGmvABbX4duoEYJg86bnpBXmnugP/waYfXnkytd+//mSqilQYQosGsHlTgPMBuBkjWIcJ6CyDl3PzXCWp7XmN7ouLANmnzbkTrrmhrMcnnW2pO8AUwKUoMtDYOKAsgxOMSCqBT/DYdxtlnJKHMV5p96Nq4CJttrO6aGx+m2VXk0nUREjGJll6rooRa8aJABMJhjoNsJRkPrIefHzfuLt2F3teuV5XVrpJWYrU7NY6rixnVPn9X3QwgokARLDBIO9RuYsz64mrtaSD8Kct7Rwx6KyHy3JmFZNnFDVRBfVa2GasNBg7mEOJmvyIBlqyuOn3ZGUFVeK/TqJOjU7srRFICPTwBPf/ZokvSV5I8D9PJPlMFH7VN/p0poSDRKniIYCMz8A9QcpP1oZxJMAAAAASUVORK5CYII=";
	
	public static String ERROR_BASE64 = "data:image/png;base64," + "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAYAAAAf8/9hAAAABGdBTUEAAK/INwWK6QAAABl0RVh0U29mdHdhcmUAQWRvYmUgSW1hZ2VSZWFkeXHJZTwAAAKdSURBVHjajFNLaxRBEK5+zYyzm4eZJG58kOxBQjwoIgSM+BN8blSMejIHFbx4VCNEvOViBFG8iCAeJGfN3UNEiQrRg5foaQMu2WSz2d3Z6Z5uq2fyxoMNtVNbX1fN91XVgDEGtlr17MCNnbEt2MTOGAc8s34AShqvq9d73X0oe3ou6HTqVf2EcgIEcaM0ZNvIvd6h4M58355cqShHGYemxagtEMdmV9DjvMofzhSyrhIHB9snfZ/e1rEBrQ1ks+Quxh75Iqb5o61Xg27+Qivj2lxiaczv73qbP5K9oJshgIqBeQ6EEYefs9WbnJps/7GWCcoV6FACFQyI8GD+S+XN0pK+n0igRB9Qy1UwGunifxWGIFwG/QPOM2YlRCHI1RisHh3hJZBAiOkiYPykQKkEhVjKqZ4cOW7wEpIC2VBAGQF7XTdMkkwshoFi0bxfWWUjiC+nDBgUyxVeMEpOBR16yDbnX0djcqnM3q3U2QhjULF0eQoZoBQWyjVxhunwc1tG9cUmnUCKAjD8XVoV3ytNPsyYaaTRtSmgFqRq4H/OYGOxEa+V3Rjj+mmlajTQUS6qKZA1ucMUdJoo/8Nvu7U1J5FgG9Wi1VgO6g9XmhpU2rMN+taPbO+Jzuw18dMiyYiQsknLPCngx3K8XdUf/MH2x7CZvK3Cmhvi6zpI7fEi93lE+cukgFHxtVJMMJluSzaON00MZHCmJ9erNNEaVj/V14GRD0kPmo57JWLeQoSEmiDQGGjhTRvhDWvXK2jhz4QYw/VCKQwkdX9J4V5CCZ/SKRAyQz33HDCxgDuGD2cahLiMHGq4VSXiOOc5dz4qxCgTv/HuKXTnNr6Fr5nd6FG7gidQzkXC6Thi5SS2KWgfSDUGnD9H/1u6lgb+CjAAEaBRdKFbm0EAAAAASUVORK5CYII=";
	
	/**
	 * Returns "" only when the dictionary cannot be loaded; otherwise it returns the title
	 * followed by a table. A null logger just suppresses error logging, and a null language falls
	 * back to English.
	 */
	public static String retrieveHtmlSummary(ValidatedSigner validatedSigner, String img_ok, String img_ko, String img_warn, LanguagesCode language, Logger logger) throws CapiException {
		
		if (img_ok == null || img_ok.isEmpty())
			img_ok = SUCCESS_BASE64;	
		
		if (img_ko == null || img_ko.isEmpty())
			img_ko = ERROR_BASE64;
		
		if (img_warn == null || img_warn.isEmpty())
			img_warn = WARNING_BASE64;
		
		if (language == null)
			language = LanguagesCode.EN;
		
		MessageFactory msgFactory = null;
		
		// Without a factory no message can be resolved, so nothing is rendered at all rather than
		// a half-built table.
		try {
			msgFactory = new MessageFactory(language, "reportDictionary");
		} catch (VolException ex) {
			if (logger != null)
				logger.error(ex.getMessage());
			return "";
		}
		String html = addTitle(validatedSigner, msgFactory);
		html += "<table>";
		
		try {
		        
			html += addSignatureInfo(validatedSigner, msgFactory, img_ok, img_ko, img_warn);
			
			html += addCertificateInfo(validatedSigner.getCert(), msgFactory, validatedSigner.getVerificationDate(), img_ok, img_ko, img_warn);
			
		} catch (CapiException e) {
			if (logger != null)
				logger.error(e.getMessage(), e);
	        // The return value is evaluated before the finally block runs, so the finally block's
	        // later append to the local html is not seen by the caller. This path therefore
	        // returns the rows built so far plus exactly one closing tag.
	        html += "</table>";
			return html;
		} finally {
	        // On the normal path this adds the only closing tag before the final return.
	        html += "</table>";
		}
		
		return html;
	}

	/**
	 * The opening bold tag is shared, and each branch closes it. Only timestamps (format TST) also
	 * get a paragraph with their date, and only when a signature date is present.
	 */
	private static String addTitle(ValidatedSigner validatedSigner, MessageFactory msgFactory) {
		StringBuilder html = new StringBuilder();
		
		html.append("<b>");
		if (!validatedSigner.getFormat().equals(SignatureFormat.TST)) {
			html.append(msgFactory.getMessage(ReportMessageEnum.R0043_SIGNATURE_TITLE));
			html.append("</b>");
		} else {
			html.append(msgFactory.getMessage(ReportMessageEnum.R0044_TIMESTAMP_TITLE));
			html.append("</b>");

			if (validatedSigner.getSignatureDate() != null) {
				// Formats the date as day/month/year, 24-hour time and zone abbreviation, always
				// rendered in Constants.DEFAULT_TIMEZONE rather than the JVM default.
				SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
				df.setTimeZone(Constants.DEFAULT_TIMEZONE);
				
				html.append(String.format("<p>%s: %s</p>", msgFactory.getMessage(ReportMessageEnum.R0045_TIMESTAMP_DATE), df.format(validatedSigner.getSignatureDate())));
			}
			
		}
		
		
		return html.toString();
	}

	/**
	 * Picks one icon and one headline from the signer's validity, bean warnings and certificate
	 * presence, then appends one block per validator message. The headline is passed as the title
	 * so that messages repeating it are not printed twice.
	 */
	private static String addSignatureInfo(ValidatedSigner validatedSigner, MessageFactory msgFactory, String img_ok, String img_ko, String img_warn) {
		
		// True unless the signer carries the WS0013 message. This flag only matters for a fully
		// valid non-timestamp signature, where it downgrades the icon to a warning but keeps the
		// "valid" headline.
		boolean hasRFC5652_SignedAttrDER = !validatedSigner.hasMessage(ValidatorMessageEnum.WS0013_NO_RFC5652_SIGNEDATTRIBUTES);
		
		StringBuilder html = new StringBuilder();
		
		String selImage = "";
		String displayedMessage = "";
		if (validatedSigner.getFormat().equals(SignatureFormat.TST)) {
			if (validatedSigner.isValid() && !validatedSigner.hasBeanWarnings()) {
				selImage = img_ok;
				displayedMessage = msgFactory.getMessage(ReportMessageEnum.R0046_TIMESTAMP_VALID);
			} else if (validatedSigner.hasBeanWarnings()) {
				selImage = img_warn;
				displayedMessage = msgFactory.getMessage(ReportMessageEnum.R0046_TIMESTAMP_VALID);
			} else {
				// Reaching here means not valid and no warnings, so only the presence of a
				// certificate decides between "not valid" and "without certificate".
				if (!validatedSigner.isValid() && validatedSigner.getCert() != null) {
					selImage = img_ko;
					displayedMessage = msgFactory.getMessage(ReportMessageEnum.R0047_TIMESTAMP_NOT_VALID);
				} else {     
					selImage = img_ko;
					displayedMessage = msgFactory.getMessage(ReportMessageEnum.R0048_TIMESTAMP_WITHOUT_CERTIFICATE);
				}
			}
		} else {
			if (validatedSigner.isValid() && !validatedSigner.hasBeanWarnings()) {
				displayedMessage = msgFactory.getMessage(ReportMessageEnum.R0049_SIGNATURE_VALID);
				if (!hasRFC5652_SignedAttrDER)
					selImage = img_warn;
				else
					selImage = img_ok;
				
			} else {
				// Same precedence as the timestamp branch: warnings first, then certificate
				// presence for invalid signers.
				if (validatedSigner.hasBeanWarnings()) {
					selImage = img_warn;
					displayedMessage = msgFactory.getMessage(ReportMessageEnum.R0049_SIGNATURE_VALID);
				} else if (!validatedSigner.isValid() && validatedSigner.getCert() != null) {
					selImage = img_ko;
					displayedMessage = msgFactory.getMessage(ReportMessageEnum.R0050_SIGNATURE_NOT_VALID);
				} else {
					selImage = img_ko;
					displayedMessage = msgFactory.getMessage(ReportMessageEnum.R0051_SIGNATURE_WITHOUT_CERTIFICATE);
				}
			}
		}
		
		html.append(String.format("<tr><td><img src=%s></img></td><td><b>%s</b></td></tr>", selImage, displayedMessage));
		
		LinkedList<ValidatorMessage> lstMessages = validatedSigner.getMessages();
		for (int iMsg = 0; iMsg < lstMessages.size(); iMsg++)
			html.append(addStepMessage(lstMessages.get(iMsg), displayedMessage, 0));
		
		return html.toString();
	}

	/**
	 * Returns "" for a null certificate, so the summary then has no certificate rows. Otherwise it
	 * uses three states in order: valid without warnings, any warnings (even if invalid), then not
	 * valid.
	 */
	private static String addCertificateInfo(ValidatedCertificate validatedCertificate, MessageFactory msgFactory, ValidationDate verificationDate, String img_ok, String img_ko, String img_warn) throws CapiException {
		
		if (validatedCertificate == null)
			return "";
		
		StringBuilder html = new StringBuilder();
		
		String selImage = "";
		String displayedMessage = "";
		if (validatedCertificate.isValid() && !validatedCertificate.hasBeanWarnings()) {
			selImage = img_ok;
			displayedMessage = msgFactory.getMessage(ReportMessageEnum.R0052_CERTIFICATE_VALID);
		} else if (validatedCertificate.hasBeanWarnings()){
			selImage = img_warn;
			displayedMessage = msgFactory.getMessage(ReportMessageEnum.R0053_CERTIFICATE_VALID_WITH_WARNS);
		} else {
			selImage = img_ko;
			displayedMessage = msgFactory.getMessage(ReportMessageEnum.R0054_CERTIFICATE_NOT_VALID);
		}
		
		html.append(String.format("<tr><td><img src=%s></img></td><td><b>%s</b></td></tr>", selImage, displayedMessage));
		
		LinkedList<ValidatorMessage> lstNotes = validatedCertificate.getMessages();
		for (int iNote = 0; iNote < lstNotes.size(); iNote++)
			html.append(addStepMessage(lstNotes.get(iNote), displayedMessage, 0));
		
		return html.toString();
	}

	/**
	 * Renders one message as a spacer row, an optional message row and one row per note. Each
	 * note's sub-notes are handled by recursing with level + 1, so only level 0 is bold and the
	 * depth of recursion follows the depth of note nesting.
	 */
	private static String addStepMessage(ValidatorMessage msg, String msgTitle, int level) {
		
		String boldStart = "";
		String boldEnd = "";
		if (level == 0) {
			boldStart = "<b>";
			boldEnd = "</b>";
		}
		
		// An empty two-cell row that visually separates each message block, including nested ones.
		StringBuilder html = new StringBuilder(String.format("<tr><td></td><td></td></tr>"));
		
		//Discard some duplicate messages
		if (!msg.getMessage().equalsIgnoreCase(msgTitle))
			html.append(String.format("<tr><td></td><td>%s%s%s</td></tr>", boldStart, escapeHtml(msg.getMessage()), boldEnd));
		// Example: a level-0 message M with note N, where N has sub-note S, renders a spacer, bold
		// M, a row with N, then S's own block at level 1 (spacer, plain S, S's notes). The same
		// msgTitle is passed down, so the duplicate check applies at every depth.
		LinkedList<ValidatorMessage> lstNotes = msg.getNotes();
		for (int iNote = 0; iNote < lstNotes.size(); iNote++) {
			ValidatorMessage note = lstNotes.get(iNote);
			html.append("<tr><td></td><td>");
			// The note is shown through String.valueOf, i.e. its toString, not getMessage, and is
			// escaped like the message text.
			html.append(escapeHtml(String.valueOf(note)));
			html.append("</td></tr>");
			
			for (int iSub = 0; iSub < note.getNotes().size(); iSub++)
				html.append(addStepMessage(note.getNotes().get(iSub), msgTitle, level + 1));
		}
			
		return html.toString();
	}

	/**
	 * Null becomes an empty string. The five HTML-special characters become entities, e.g. "a<b &
	 * 'c'" becomes "a&lt;b &amp; &#39;c&#39;".
	 */
	private static String escapeHtml(String text) {
		if (text == null)
			return "";
		// The initial capacity fits unchanged text exactly; each entity substitution makes the
		// builder grow past it.
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
