package com.linuxnet.jpcsc;

/**
 * Stand-in for the jpcsc PC/SC wrapper (not on Maven Central): the constants its callers use.
 * Written for this project from its callers; see Context.
 */
public class PCSC {

    /** PC/SC SCARD_SCOPE_USER. */
    public static final int SCOPE_USER = 0;
}
