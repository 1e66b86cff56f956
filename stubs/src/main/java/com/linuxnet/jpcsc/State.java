package com.linuxnet.jpcsc;

/**
 * Stand-in for the jpcsc reader state (not on Maven Central): the reader and the ATR of its card.
 * Written for this project from its callers; see Context.
 */
public class State {

    /** The reader's name. */
    public String szReader;

    /** The ATR of the card in the reader. */
    public byte[] rgbAtr;

    State(String reader, byte[] atr) {
        this.szReader = reader;
        this.rgbAtr = atr;
    }
}
