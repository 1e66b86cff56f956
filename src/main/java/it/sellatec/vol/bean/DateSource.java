package it.sellatec.vol.bean;

/**
 * Where the date a verification refers to comes from.
 */
public enum DateSource {
    NONE,
    SYSTEM,
    SIGNINGTIME,
    TIMESTAMP,
    CUSTOM
}
