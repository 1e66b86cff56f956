/*
 * Base reply of the service calls, holding a code and a message. HsmDecryptReturn and
 * HsmSignReturn extend it, and unknown JSON properties are ignored.
 */
package zalmeno.capi.hsmservice.beans;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HsmUtilsReturn {
	private String code;
	private String msg;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
