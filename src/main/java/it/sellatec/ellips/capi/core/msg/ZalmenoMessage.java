package it.sellatec.ellips.capi.core.msg;

/**
 * A message MessageFactory can render: its code is the dictionary key, the default message the
 * text used when the dictionary has no entry for it.
 */
public interface ZalmenoMessage {

	String getCode();

	String getShortName();

	String getDefaultMessage();
}
