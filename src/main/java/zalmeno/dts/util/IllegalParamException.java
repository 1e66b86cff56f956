package zalmeno.dts.util;

import zalmeno.dts.CapiDtsException;

public class IllegalParamException extends CapiDtsException {
    public IllegalParamException(String message) {
        super(message, 1002);
    }

    public IllegalParamException(String param, String value) {
        super("Parameter " + param + ": illegal value " + value, 1002);
    }
}
