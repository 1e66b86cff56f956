/*
 * Represents a document under validation with its referenced documents, certificates, signer
 * information, CRLs and OCSP responses. Each list is created empty and never replaced. The set
 * methods feed every element through the matching add method, which appends only items not already
 * present, so setting merges into what is there. Closing releases the referenced documents and
 * then the input handler, and finalization closes too.
 */
package zalmeno.validator.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;

import java.io.Closeable;
import java.util.LinkedList;

public class TransientDocument implements Closeable{
	    private String id;
	    private String shortName = "";    
	    private boolean signed = false;
	    private LinkedList<TransientDocument> refsDocs = new LinkedList<TransientDocument>();
		private LinkedList<RefCertificate> certs = new LinkedList<RefCertificate>();
	    private LinkedList<SignatureInformation> signerInfo = new LinkedList<SignatureInformation>();
	    private LinkedList<RefCRL> crls = new LinkedList<RefCRL>();
	    private LinkedList<RefOcsp> ocspresps = new LinkedList<RefOcsp>();
	    
	    protected InputHandler inputHandler = null;
		
	    public String getId() {
			return id;
		}
		public void setId(String id) {
			this.id = id;
		}
		public boolean isSigned() {
			return signed;
		}
		public void setSigned(boolean signed) {
			this.signed = signed;
		}
		public LinkedList<TransientDocument> getRefsDocs() {
			return refsDocs;
		}

		/**
		 * The argument must be non-null, and each listed document's id must be non-null too, since
		 * ids are compared as strings.
		 */
		public void setRefsDocs(LinkedList<TransientDocument> refDocs){
			for (int i = 0; i < refDocs.size(); i++) {
				addRefDoc(refDocs.get(i));
			}
		}
		
		@JsonIgnore
		public void addRefDoc(TransientDocument refDoc) {
			boolean found = false;
			for (TransientDocument ref : refsDocs) {
				// Documents with equal ids count as the same even when they are different objects;
				// for example, adding two parsed copies of the same named file keeps only the
				// first.
				if(ref.getId().equals(refDoc.getId())){
					found = true;
					break;
				}
			}
			if(!found)
				refsDocs.add(refDoc);
		}

		
		public LinkedList<RefCertificate> getCerts() {
			return certs;
		}
		
		public void setCerts(LinkedList<RefCertificate> refCerts){
			for (int i = 0; i < refCerts.size(); i++) {
				addCert(refCerts.get(i));
			}
		}
		@JsonIgnore
		public void addCert(RefCertificate cert) {
			// contains uses RefCertificate.equals, so a certificate with an id already listed is
			// skipped.
			if(!certs.contains(cert))
				certs.add(cert);
		}

		public LinkedList<RefCRL> getCrls() {
			return crls;
		}

		public void setCrls(LinkedList<RefCRL> crls){
			for (int i = 0; i < crls.size(); i++) {
				addCrl(crls.get(i));
			}
		}
		@JsonIgnore
		public void addCrl(RefCRL crl) {
			if(!crls.contains(crl))
				crls.add(crl);
		}

		public LinkedList<RefOcsp> getOcspresps() {
			return ocspresps;
		}

		public void setOcspresps(LinkedList<RefOcsp> ocspresps) {
			for (int i = 0; i < ocspresps.size(); i++) {
				addOcspresp(ocspresps.get(i));
			}
		}
		@JsonIgnore
		public void addOcspresp(RefOcsp ocspresp) {
			if(!ocspresps.contains(ocspresp))
				ocspresps.add(ocspresp);
		}

		public LinkedList<SignatureInformation> getSignerInfo() {
			return signerInfo;
		}
		public void setSignerInfo(LinkedList<SignatureInformation> signerInfo) {
			for (int i = 0; i < signerInfo.size(); i++) {
				addSignerInfo(signerInfo.get(i));
			}
		}
		@JsonIgnore
		public void addSignerInfo(SignatureInformation signerInfo) {
			if(!this.signerInfo.contains(signerInfo))
				this.signerInfo.add(signerInfo);
		}
		
		public String getShortName() {
			return shortName;
		}

		public void setShortName(String shortName) {
			this.shortName = shortName;
		}

		/**
		* Chiude tutte le risorse relative al documento.
		*/
		@Override
		@JsonIgnore
		public void close() {
			// Each referenced document closes its own references and handler in turn, so closing
			// the top document cascades through the whole tree of references.
			for (TransientDocument doc : refsDocs) {
				Util.closeQuietly(doc);
			}
			if (inputHandler != null) Util.closeQuietly(inputHandler);
		}
		
		/**
		* Finalizza l'oggetto.
		*/
		@Override
		@JsonIgnore
		public void finalize() throws Throwable {
			// Closes through the same path as close, so a document that was never closed still has
			// its handler released when finalized.
			Util.closeQuietly(this);
			super.finalize();
		}
}
