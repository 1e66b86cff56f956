package it.sellatec.ellips.capi.report.info;

/**
 * One line of a report: its text, an optional second text, and its outcome (0 ok, 1 failure,
 * 9 a descriptive line with no outcome, any other value a warning).
 */
public class MessageBean {

	/**
	 * Starts as 9, so a line whose outcome is never set is drawn without a status icon.
	 */
	private int valid = 9;
	private String text = null;
	private String secondaryText = null;

	public int getValid() {
		return valid;
	}

	public void setValid(int valid) {
		this.valid = valid;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getSecondaryText() {
		return secondaryText;
	}

	public void setSecondaryText(String secondaryText) {
		this.secondaryText = secondaryText;
	}
}
