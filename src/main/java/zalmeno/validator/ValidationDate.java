package zalmeno.validator;

import java.util.Date;

/**
 * The date a validation refers to, with its source.
 */
public class ValidationDate {

	private Date date;

	private DateSource dateSource;

	public ValidationDate(Date date, DateSource dateSource) {
		this.date = date;
		this.dateSource = dateSource;
	}

	public Date getDate() {
		return date;
	}

	public DateSource getDateSource() {
		return dateSource;
	}

}
