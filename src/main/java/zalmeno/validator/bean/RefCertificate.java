/*
 * Holds a certificate by id and encoded bytes, parsing the bytes into a Certificate only when
 * first asked.
 */
package zalmeno.validator.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import org.slf4j.Logger;

public class RefCertificate {
	private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	
	private String id;
    
    private byte[] content;

    private Certificate capiCertificate=null;
    
    public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	@JsonIgnore
	public Certificate getCapiCertificate() {
		// A failed parse is logged and leaves the cache null, so each later call tries to parse
		// again; content changed after a successful parse is not reparsed.
		if(capiCertificate==null && content!=null){
			try {
				capiCertificate = new Certificate(content);
			} catch (CapiException ex) {
				logger.error("Certificato non parsabile.");
			}
		}
		return capiCertificate;
	}

	public void setCapiCertificate(Certificate capiCertificate) {
		this.capiCertificate = capiCertificate;
	}

    /**
     * Equality is by id only, the rule TransientDocument.addCert uses to skip duplicates.
     */
    @Override
    @JsonIgnore
	public boolean equals(Object obj){
		if(obj instanceof RefCertificate){
			RefCertificate refObj = (RefCertificate)obj;
			return refObj.getId().equals(this.getId());
		}
		return false;
	}
}
