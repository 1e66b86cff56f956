/*
 * Describes a PKCS#11 native library by a display name plus one file name per desktop OS, and
 * offers a fixed set of shared predefined instances. getDrive picks the file name for the running
 * OS using JNA's Platform checks. It returns null on any other OS, or where an instance leaves
 * that OS unset. CustomCardLibrary reuses one user-supplied name for all three systems. The fields
 * have public setters, so calling a setter on one of the static constants changes it for every
 * caller that holds it.
 */
package it.ralvanex.ca.pkcs11.card;

import com.sun.jna.Platform;

public class CardLibrary {
    public static final CardLibrary bit4IdUniversal = new CardLibrary("Bit4Id middleware for Incard Oberthur and Athena",
                                                                      "bit4xpki",
                                                                      "libbit4xpki.dylib",
                                                                      "libbit4xpki.so");
    /**
     * Differs from the entry above only by the "driver/" prefix on each file name.
     */
    public static final CardLibrary bit4IdUniversalEmbedded = new CardLibrary("Bit4Id middleware for Incard Oberthur and Athena|embedded",
                                                                              "driver/bit4xpki",
                                                                              "driver/libbit4xpki.dylib",
                                                                              "driver/libbit4xpki.so");
    public static final CardLibrary incardBit4id = new CardLibrary("Incard Bit4Id middleware", "bit4ipki", "libbit4ipki.dylib", "libbit4ipki.so");
    public static final CardLibrary oberthurBit4id = new CardLibrary("Oberthur Bit4Id middleware", "bit4opki", "libbit4opki.dylib", "libbit4opki.so");
    public static final CardLibrary incard = new CardLibrary("Incard Pkcs11", "stPKCS11", "libstPKCS11.dylib", "libstpkcs11.so");
    public static final CardLibrary incardold = new CardLibrary("Incard Pkcs11 Old", "inp11lib", "libSafeDiveP11.dylib", "libSafeDiveP11.so");
    /**
     * This constant and the others built with two nulls resolve only on Windows; getDrive returns
     * null on macOS and Linux.
     */
    public static final CardLibrary eToken = new CardLibrary("eToken Pkcs11", "eTPKCS11", null, null);
    public static final CardLibrary athena = new CardLibrary("Athena Pkcs11", "asepkcs", "libASEP11.dylib", "libASEP11.so");
    public static final CardLibrary eutron = new CardLibrary("Eutron Pkcs11", "cmP11", null, null);
    public static final CardLibrary siemens = new CardLibrary("Siemens Pkcs11", "SI_PKCS11", null, null);
    public static final CardLibrary cardos = new CardLibrary("Siemens Cardos", "cardos11", "libcardos11.dylib", "libcardos11.so");
    public static final CardLibrary cardos64 = new CardLibrary("Siemens Cardos 64bit", "cardos11_64", "libcardos11_64.dylib", "libcardos11_64.so");
    public static final CardLibrary cardosCarige = new CardLibrary("Siemens Cardos Carige", "siecap11", null, null);
    public static final CardLibrary cardosCarige2 = new CardLibrary("Siemens Cardos Carige2", "gclib", null, null);
    public static final CardLibrary gemalto = new CardLibrary("Gemalto Pkcs11", "eToken", null, null);
    /**
     * Has a macOS file but no Linux one, so getDrive returns null on Linux.
     */
    public static final CardLibrary cie = new CardLibrary("Italian Electronic Identity Card Pkcs11", "CIEPKI", "libcie-pkcs11.dylib", null);
    /**
     * Human-readable label, compared first in equals and printed first by toString.
     */
    private String driveName;
    private String windowsDrive = null;
    private String osxDrive = null;
    private String linuxDrive = null;

    /**
     * Parameter order is label, Windows, macOS, Linux, and every constant above passes its
     * arguments in that order.
     */
    private CardLibrary(String driveName,
                        String windowsDrive,
                        String osxDrive,
                        String linuxDrive) {
        this.driveName = driveName;
        this.windowsDrive = windowsDrive;
        this.linuxDrive = linuxDrive;
        this.osxDrive = osxDrive;
    }

    /**
     * Checked in order Windows, macOS, Linux. For example, on Linux bit4IdUniversal yields
     * "libbit4xpki.so" while eToken yields null, so callers must handle null.
     */
    public String getDrive() {
        if (Platform.isWindows()) {
            return this.windowsDrive;
        } else if (Platform.isMac()) {
            return this.osxDrive;
        } else if (Platform.isLinux()) {
            return this.linuxDrive;
        } else {
            return null;
        }
    }

    public String getDriveName() {
        return this.driveName;
    }

    public void setDriveName(String driveName) {
        this.driveName = driveName;
    }

    public String getWindowsDrive() {
        return this.windowsDrive;
    }

    public void setWindowsDrive(String windowsDrive) {
        this.windowsDrive = windowsDrive;
    }

    public String getOsxDrive() {
        return this.osxDrive;
    }

    public void setOsxDrive(String osxDrive) {
        this.osxDrive = osxDrive;
    }

    public String getLinuxDrive() {
        return this.linuxDrive;
    }

    public void setLinuxDrive(String linuxDrive) {
        this.linuxDrive = linuxDrive;
    }

    /**
     * Emits one "key value" line for each non-null field, with Linux before macOS. If every field
     * is null the result is an empty string.
     */
    public String toString() {
        String ret = "";
        if (this.driveName != null) {
            ret = ret + "driveName " + this.driveName + "\n";
        }

        if (this.windowsDrive != null) {
            ret = ret + "windowsDrive " + this.windowsDrive + "\n";
        }

        if (this.linuxDrive != null) {
            ret = ret + "linuxDrive " + this.linuxDrive + "\n";
        }

        if (this.osxDrive != null) {
            ret = ret + "osxDrive " + this.osxDrive + "\n";
        }

        return ret;
    }

    /**
     * Since the same name fills all three OS slots, getDrive returns it unchanged on Windows,
     * macOS and Linux; only the label gets the "Custom Library -> " prefix.
     */
    public static class CustomCardLibrary extends CardLibrary {
        public CustomCardLibrary(String libraryName) {
            super("Custom Library -> " + libraryName, libraryName, libraryName, libraryName);
        }
    }

    /**
     * Compares the label, then each OS file pair in turn; a pair matches only when both are null
     * or both are equal strings. Throws NullPointerException if lib or its label is null. For
     * example, eToken and gemalto differ in label and fail at the first check.
     */
    public boolean equals(CardLibrary lib) {
        if (!lib.getDriveName().equals(this.driveName)) {
            return false;
        } else if ((lib.getWindowsDrive() == null || this.windowsDrive != null) && (lib.getWindowsDrive() != null || this.windowsDrive == null)) {
            if (this.windowsDrive != null && !lib.getWindowsDrive().equals(this.windowsDrive)) {
                return false;
            } else if ((lib.getOsxDrive() == null || this.osxDrive != null) && (lib.getOsxDrive() != null || this.osxDrive == null)) {
                if (this.osxDrive != null && !lib.getOsxDrive().equals(this.osxDrive)) {
                    return false;
                } else if ((lib.getLinuxDrive() == null || this.linuxDrive != null) && (lib.getLinuxDrive() != null || this.linuxDrive == null)) {
                    return this.linuxDrive == null || lib.getLinuxDrive().equals(this.linuxDrive);
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
}
