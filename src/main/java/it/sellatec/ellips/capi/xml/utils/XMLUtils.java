/*
 * Builds a DOM XMLSignatureFactory. When the useJSR105ProviderClass system property is set, it
 * takes the provider from the class named there; otherwise it uses the platform's default provider
 * lookup.
 */
package it.sellatec.ellips.capi.xml.utils;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.security.Provider;

import javax.xml.crypto.dsig.XMLSignatureFactory;

import org.slf4j.Logger;

public class XMLUtils {
  
  private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    public static XMLSignatureFactory getXMLSignatureFactoryInstance() {
        XMLSignatureFactory fac = null;

        String useJSR105ProviderClass = System.getProperty("useJSR105ProviderClass");

        if (useJSR105ProviderClass != null) {
            try {
                // The named class is instantiated through its no-argument constructor. Any of the
                // failures caught below is logged and leaves fac null for the fallback.
                Provider prov = (Provider) Class.forName(useJSR105ProviderClass).newInstance();
                fac = XMLSignatureFactory.getInstance("DOM", prov);
            } catch (ClassNotFoundException ex) {
                logger.error(ex.getMessage(), ex);
            } catch (InstantiationException ex) {
                logger.error(ex.getMessage(), ex);
            } catch (IllegalAccessException ex) {
                logger.error(ex.getMessage(), ex);
            } catch (Error e) {
                logger.error(e.getMessage(), e);
            }
        }

        if (fac == null) {
            // Reached when the property is unset or the custom provider could not be loaded.
            fac = XMLSignatureFactory.getInstance("DOM");
        }

        return fac;
    }
    

}
