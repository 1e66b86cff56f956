package com.linuxnet.jpcsc;

import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

/**
 * Stand-in for the jpcsc PC/SC context (com.linuxnet.jpcsc is served by no Maven repository),
 * written for this project from its callers over the JDK's javax.smartcardio: list the readers and
 * wait for a card to read its ATR. Errors come as RuntimeException, as jpcsc's own are unchecked.
 * With no PC/SC service or no reader, ListReaders throws or returns an empty list.
 */
public class Context {

    private CardTerminals terminals;

    public void EstablishContext(int scope, String reserved1, String reserved2) {
        terminals = TerminalFactory.getDefault().terminals();
    }

    public void ReleaseContext() {
        terminals = null;
    }

    public String[] ListReaders() {
        List<String> names = new ArrayList<String>();
        for (CardTerminal t : list()) {
            names.add(t.getName());
        }
        return names.toArray(new String[0]);
    }

    /** The state of the first reader holding a card within timeout ms (0: now), else null. */
    public State WaitForCard(int timeout) {
        return WaitForCard(null, timeout);
    }

    /** As WaitForCard(int), for the named reader only (null: any reader). */
    public State WaitForCard(String reader, int timeout) {
        try {
            State state = present(reader);
            if (state == null && timeout > 0) {
                terminals.waitForChange(timeout);
                state = present(reader);
            }
            return state;
        } catch (CardException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    private State present(String reader) throws CardException {
        for (CardTerminal t : list()) {
            if ((reader == null || reader.equals(t.getName())) && t.isCardPresent()) {
                Card card = t.connect("*");
                try {
                    return new State(t.getName(), card.getATR().getBytes());
                } finally {
                    card.disconnect(false);
                }
            }
        }
        return null;
    }

    private List<CardTerminal> list() {
        if (terminals == null) {
            throw new IllegalStateException("no context");
        }
        try {
            return terminals.list();
        } catch (CardException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
