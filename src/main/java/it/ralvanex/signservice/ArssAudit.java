/*
 * Declares no properties, so any JSON object maps to an empty instance.
 */
package it.ralvanex.signservice;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ArssAudit {
}
