package it.sellatec.vol.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * One line of a verification's outcome: its grade (the dictionary's VALID, WARNING, NOTVALID or
 * NOTVERIFICABLE text), its message and notes, for the signature of the given id.
 */
public class MessageBean {

	private final String id;
	private String sigValidation;
	private final String sigValidationMessage;
	private final List<String> notes = new ArrayList<String>();

	public MessageBean(String id, String sigValidation, String sigValidationMessage) {
		this.id = id;
		this.sigValidation = sigValidation;
		this.sigValidationMessage = sigValidationMessage;
	}

	public String getId() {
		return id;
	}

	public String getSigValidation() {
		return sigValidation;
	}

	public void setSigValidation(String sigValidation) {
		this.sigValidation = sigValidation;
	}

	public String getSigValidationMessage() {
		return sigValidationMessage;
	}

	public List<String> getNotes() {
		return notes;
	}
}
