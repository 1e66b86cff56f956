package it.sellatec.ellips.fp;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Manage API error/general messages according to the F@cile language.
 * It read data from a set of properties files depending on the language.
 * If an API error code is not found in the internal dictionary, the default
 * message is returned. Same for missing language: the default message is used.
 */

public class ApiMessages {

    /**
     * Resource file according to the user preferred language
     */
    private static ResourceBundle errDict;

    /**
     * Set language type
     * @param apiLan String containing two-character code for internal language
     * (EN, IT, DE, etc.)
     */
    public static void setLan(String apiLan) {
        try {
            // Only the first two letters matter, in any case, so "it_IT" and "en-US" both match.
            if (apiLan.toUpperCase().startsWith("IT"))
                errDict = ResourceBundle.getBundle("it.sellatec.ellips.fp.apimsg-IT");
            else if (apiLan.toUpperCase().startsWith("EN"))
                errDict = ResourceBundle.getBundle("it.sellatec.ellips.fp.apimsg-EN");
            else if (apiLan.toUpperCase().startsWith("DE"))
                errDict = ResourceBundle.getBundle("it.sellatec.ellips.fp.apimsg-DE");
            else {
                // Any other language falls back to the Italian bundle.
                errDict = ResourceBundle.getBundle("it.sellatec.ellips.fp.apimsg-IT");
                SaveOutput.println("[ApiMessages]User LANGUAGE not supported, using default Language");
            }
        } catch (MissingResourceException e) {
            SaveOutput.println("[ApiMessages]User LANGUAGE not found, using default Language");
            // Try to use Italian messages anyway
            try {
                 // If even the Italian bundle cannot be loaded, errDict stays null and getMsg
                 // falls back to the API message or the generic text.
                 errDict = ResourceBundle.getBundle("it.sellatec.ellips.fp.apimsg-IT");
            } catch (Exception e1) {
                errDict = null;
            }
        }
    }

    /**
     * Print API error code according to current language
     * @param apiErrorCode API error code
     * @param apiMsg API error message
     * @return String containing API message
     */
    public static String getMsg(int apiErrorCode, String apiMsg) {
        String msg = null;

        // Code 0 means no error, so no message is produced.
        if (apiErrorCode == 0) {
            return null;
        }

        // Try to get message from dictionary
        try {
            // Bundle keys are the decimal code, e.g. code -12 looks up "-12".
            msg = errDict.getString(Integer.toString(apiErrorCode));
        } catch (MissingResourceException e) {
            // Missing API message in dictionary
            // Use the default code plus API's if available
            if (apiMsg != null) {
                msg = apiMsg;
            } else {
                msg = "General CAPI error: " + apiErrorCode;
            }
        } catch (NullPointerException e) {
            // Missing F@cile dictionary: no internationalized messages can be used
             if (apiMsg != null) {
                // Reached when setLan was never called or no bundle could be loaded.
                msg = apiMsg;
            } else {
                msg = "General CAPI error: " + apiErrorCode;
            }
        }
        return msg;
    }
}
