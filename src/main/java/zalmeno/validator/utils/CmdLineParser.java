/*
 * Holds the application's command-line settings as protected fields that a concrete subclass fills
 * in its parse implementation, then exposes them through getters and a few setters. A single
 * static instance, readable through getCmdLineparser, is the shared access point once a subclass
 * assigns it. getParamValue is a helper for reading the token that follows a flag, and decryptRC2
 * turns a hex-encoded RC2 ciphertext back into text.
 */
package zalmeno.validator.utils;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.msg.LanguagesCode;
import it.sellatec.ellips.capi.logging.EllipsLogger;
import it.sellatec.ellips.capi.logging.LoggerLevel;

import java.io.File;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;
import org.bouncycastle.util.encoders.Hex;

/**
 * This abstract class collects the command line values of the application.
 *
 */
public abstract class CmdLineParser {
    /**
     * Returned by getCmdLineparser; nothing in this class assigns it, so it stays null until a
     * subclass does.
     */
    protected static CmdLineParser instance=null;
    
    //TSL Parameters
    protected File TSLFolder=null;

    protected File tslLogFile=null;

    protected boolean bForceTSLUpdate=false;
    
    //Logger
    protected File logFolder=null;
    protected File logFile=null;
    
    protected File baseFolder=null;
    protected File workFolder=null;
    
    protected LoggerLevel logLevel=null;
    
    //Files
    protected File defaultConfAK=null;
    protected File guiConf=null;
    protected File blobAK=null; 
    protected File langAK=null;
    protected String cdbPassword=null;
    /**
     * Defaults to true and has no getter here, so only subclasses read it.
     */
    protected boolean bVerbose=true;
    
    //Time zone 
    protected String timeZone=null;
    /**
     * Defaults to true and is read through isTimeZoneUTC unless parse changes it.
     */
    protected boolean useTimeZoneUTC=true;
    
    //Proxy   
    protected boolean bNoProxy=true;    
    /**
     * The proxy fields stay null unless parse fills them, while bNoProxy defaults to true.
     */
    protected String proxyType=null;
    protected String proxyAddressAndPort=null;
    protected String proxyUsername=null;
    protected String proxyPassword="password";
    
    protected File cdbFile=null;
    
    //Config file
    protected File configFile=null;
    
    //Documentation Images
    protected String tutorialImagesPath=null;
    
    //Show Wizard
    protected boolean showWizard=false;
    
    //Language
    protected LanguagesCode languageCode=null;
    
    /**
     * Key used by the one-argument decryptRC2; like any key passed there, it is read as a hex
     * string.
     */
    protected final String defaultPreSharedKey="0000000000";   
    
    //New documents to be loaded
    protected List<File> newDocument=new ArrayList<File>();
    
    //================== Abstract Methods ====================
    
    public abstract void parse(String[] args) throws CapiException;
    
    /**
     * Implemented by the subclass that defines the accepted flags.
     */
    public abstract void printHelp() ;
    
    public abstract void logParsedValues(EllipsLogger logger);
    
    /**
     * Returns args[iVal] trimmed, after rejecting a null or empty array, an index outside
     * 0..args.length-1, and a token starting with "--", which means the flag's value was omitted
     * and the next flag followed it. For example, with args {"--log","--verbose"},
     * getParamValue(args,1) throws "missing value". The "--" check runs before trimming, so " --x"
     * passes and is returned as "--x".
     */
    protected String getParamValue(String[] args,int iVal) throws CapiException{
        if ((args == null)||(args.length == 0)) {
              throw new CapiException("empty command line param",
                              CapiException.INTERNAL_ERR);
        }
        if ((iVal >= 0)&&(iVal < args.length)) {
              String value = args[iVal];
              if (value.startsWith("--")) {
                    throw new CapiException("missing value: another parameter found",
                                    CapiException.INTERNAL_ERR);
              }
              return value.trim();
        }
        throw new CapiException("command line value out of bound",
                        CapiException.INTERNAL_ERR);
    }

    /**
     * Hex-decodes both key and ciphertext, decrypts with RC2 in ECB mode without cipher padding,
     * then removes ISO 7816-4 padding (a 0x80 byte followed by zero bytes) by hand. The ciphertext
     * length must be a multiple of the 8-byte RC2 block, otherwise doFinal throws
     * IllegalBlockSizeException.
     */
    public String decryptRC2(String encryptedHex,String sharedKey) throws CapiException {

        // Every path either assigns this or throws, so the empty start value is never returned.
        String decrypted = "";

        try {
            SecretKeySpec keySpec = new SecretKeySpec(Hex.decode(sharedKey), "RC2");

            Cipher cipher = Cipher.getInstance("RC2/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE,keySpec);

            ISO7816d4Padding padding = new ISO7816d4Padding();

            byte[] cryptedByte = Hex.decode(encryptedHex);
            byte[] decryptedByte = cipher.doFinal(cryptedByte);

            // padCount throws InvalidCipherTextException if no 0x80 marker is found. For example,
            // plaintext bytes "abc" followed by 0x80 and four 0x00 give a count of 5, and the
            // substring leaves "abc".
            int pCount = padding.padCount(decryptedByte);

            // Decoded with the platform default charset, and the byte count from padCount is then
            // removed as a count of characters.
            String padded = new String(decryptedByte);
            decrypted = padded.substring(0,padded.length()-pCount);

        } catch (NoSuchAlgorithmException ex) {
            // Each checked JCE or BouncyCastle exception is rethrown as a CapiException with
            // CIPH_ERROR, keeping only its message.
            throw new CapiException(ex.getMessage(),CapiException.CIPH_ERROR);
        } catch (NoSuchPaddingException ex) {
            throw new CapiException(ex.getMessage(),CapiException.CIPH_ERROR);
        } catch (InvalidKeyException ex) {
            throw new CapiException(ex.getMessage(),CapiException.CIPH_ERROR);
        } catch (IllegalBlockSizeException ex) {
            throw new CapiException(ex.getMessage(),CapiException.CIPH_ERROR);
        } catch (BadPaddingException ex) {
            throw new CapiException(ex.getMessage(),CapiException.CIPH_ERROR);
        } catch (InvalidCipherTextException ex) {
            throw new CapiException(ex.getMessage(),CapiException.CIPH_ERROR);
        }

        return decrypted;
    }
    
    /**
     * Same as the two-argument form, using defaultPreSharedKey as the key.
     */
    public String decryptRC2(String encryptedHex) throws CapiException {
        return decryptRC2(encryptedHex,defaultPreSharedKey);
    }
    
    public File getLogFolder() {
        return logFolder;
    }

    public File getLogFile() {
        return logFile;
    }
    
     public File getBaseFolder() {
        return baseFolder;
    }
    
    public File getWorkFolder() {
        return workFolder;
    }


    public LoggerLevel getLogLevel() {
        return logLevel;
    }

    public File getDefaultConf() {
        return defaultConfAK;
    }
    
    public File getGuiConf() {
        return guiConf;
    }

    public String getCdbPassword() {
        return cdbPassword;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public boolean isTimeZoneUTC() {
        return useTimeZoneUTC;
    }

    public static CmdLineParser getCmdLineparser() {
        return instance;
    }

    public boolean isNoProxy() {
        return bNoProxy;
    }

    public String getProxyType() {
        return proxyType;
    }

    public String getProxyAddressAndPort() {
        return proxyAddressAndPort;
    }

    public String getProxyUsername() {
        return proxyUsername;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public File getCdbFile() {
        return cdbFile;
    }

    public File getConfigFile() {
        return configFile;
    }

    public LanguagesCode getLanguage() {
        return languageCode;
    }
    
    /**
     * Lets callers override the language after parsing.
     */
    public void setLanguage(LanguagesCode code) {
        languageCode=code;
    }

    public boolean isForceTSLUpdate() {
        return bForceTSLUpdate;
    }

    public File getTSLLogFile() {
        return tslLogFile;
    }

    public File getTSLFolder() {
        return TSLFolder;
    }
    
    public String getTutorialImagesPath() {
        return tutorialImagesPath;
    }

    public void setTutorialImagesPath(String tutorialImagesPath) {
        this.tutorialImagesPath=tutorialImagesPath;
    }

    public boolean isShowWizard() {
        return showWizard;
    }

    public void setShowWizard(boolean showWizard) {
        this.showWizard=showWizard;
    }

    /**
     * Returns the field itself, so callers that add files change the list this parser holds.
     */
    public List<File> getNewDocument() {
        return newDocument;
    }
}
