/*
 * Adds nothing to HsmUtilsReturn, so it carries only the inherited code and msg.
 */
package zalmeno.capi.hsmservice.beans;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HsmSignReturn extends HsmUtilsReturn {
}
