/*
 * Checked error that only passes its message to CapiDtsException.
 */
package zalmeno.dts.util;

import zalmeno.dts.CapiDtsException;

public class ApiGeneralException extends CapiDtsException {

    public ApiGeneralException(String msg) {
        super(msg);
    }
}
