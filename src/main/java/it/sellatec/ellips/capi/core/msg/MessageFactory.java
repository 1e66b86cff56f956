/*
 * Looks up localized message text for ZalmenoMessage keys and fills in its arguments with
 * MessageFormat. A constructor picks one resource bundle by language once. getMessage then reads
 * the message's code from that bundle and falls back to the message's built-in default text when
 * the lookup fails.
 */
package it.sellatec.ellips.capi.core.msg;

import it.sellatec.vol.exception.VolException;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class MessageFactory {

    /**
     * Null until initLang succeeds; every constructor calls initLang, so a constructed factory
     * always has a bundle here.
     */
    private ResourceBundle dictionary  = null;
    private LanguagesCode  selectedLanguage = LanguagesCode.EN;


    public MessageFactory(LanguagesCode language) throws VolException {
    	initLang(language, "VOLNGDictionary");
    }
    
    public MessageFactory(LanguagesCode language, String bundleName) throws VolException {
    	initLang(language, bundleName);
    }
    
    public MessageFactory(LanguagesCode language, String bundleName, ClassLoader classLoader) throws VolException {
    	// fall back to this class's loader when none is given
    	initLang(language, bundleName, classLoader != null ? classLoader : MessageFactory.class.getClassLoader());
    }


	private void initLang(LanguagesCode language, String bundleName) throws VolException {
		initLang(language, bundleName, MessageFactory.class.getClassLoader());
	}
	
	/**
	 * The language suffix is part of the base name, so for IT the bundle requested is named
	 * bundleName + "_it_IT". Any other value, including null, throws VolException before either
	 * field changes.
	 */
	private void initLang(LanguagesCode language, String bundleName, ClassLoader classLoader) throws VolException {
		if (language == LanguagesCode.IT) {
    		dictionary = ResourceBundle.getBundle(bundleName + "_it_IT", Locale.ITALY, classLoader);                                            
        } else if (language == LanguagesCode.EN) {
            dictionary = ResourceBundle.getBundle(bundleName + "_en_GB", Locale.UK, classLoader);
        } else if (language == LanguagesCode.DE) {
            dictionary = ResourceBundle.getBundle(bundleName + "_de_DE", Locale.GERMAN, classLoader);
        } else {
            throw new VolException("Unsupported language");
        }
        selectedLanguage = language;
	}

    public String getMessage(ZalmenoMessage message, Object... args)
    {
    	String base_message=null;
        // Any failure in the lookup, such as a code missing from the bundle, falls back to the
        // default text, so a partial dictionary still yields a message.
        try {
        	base_message = dictionary.getString(message.getCode());
        } catch (Exception ex) {
        	base_message = message.getDefaultMessage();
        }
        // Placeholders such as {0} are replaced by args in order; with no args they stay in the
        // text as written.
        return MessageFormat.format(base_message, args);
    }
}
