/*
 * Error type that only passes its message to CapiDtsException.
 */
package zalmeno.dts.util;

import zalmeno.dts.CapiDtsException;

public class DTMProtocolException extends CapiDtsException {

    public DTMProtocolException(String value) {
        super(value);
    }
}
