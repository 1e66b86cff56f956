/*
 * Three strings: return_code, status and description. The class interprets none of them, so
 * callers decide what counts as success.
 */
package it.ralvanex.signservice;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GWReturn {
	/**
	 * Snake case is kept on the wire through getReturn_code and setReturn_code.
	 */
	private String return_code;
	private String status;
	private String description;

	public String getReturn_code() {
		return return_code;
	}

	public void setReturn_code(String return_code) {
		this.return_code = return_code;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
