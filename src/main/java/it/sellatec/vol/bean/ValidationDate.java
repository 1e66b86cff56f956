package it.sellatec.vol.bean;

/**
 * The date a verification refers to, as text in the validator's date format, with its source.
 */
public class ValidationDate {

    private String date;
    private DateSource dateSource;

    public ValidationDate(String date, DateSource dateSource) {
        this.date = date;
        this.dateSource = dateSource;
    }

    public String getDate() {
        return date;
    }

    public DateSource getDateSource() {
        return dateSource;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDateSource(DateSource dateSource) {
        this.dateSource = dateSource;
    }
}
