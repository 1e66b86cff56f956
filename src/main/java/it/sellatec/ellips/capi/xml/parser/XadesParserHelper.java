/*
 * Turns a SignedXMLEnvelope into entries of a TransientDocument. For each signature it builds a
 * SignatureInformation with the signer name, raw signature, signing date, corrupted flag and
 * referenced documents. It also adds the signature's certificates, CRLs, OCSP responses and
 * timestamps to the document. Counter-signatures are walked recursively through
 * parseCounterSigner, and each one is attached to its parent's entry. The DateFormat passed in
 * formats every date, so its time zone decides how the dates read.
 */
package it.sellatec.ellips.capi.xml.parser;

import zalmeno.validator.bean.RefCertificate;
import zalmeno.validator.bean.RefOcsp;
import zalmeno.validator.bean.ReferenceDoc;
import zalmeno.validator.bean.SignatureInformation;
import zalmeno.validator.bean.TransientDocument;
import zalmeno.validator.constants.ContainerFormat;
import zalmeno.validator.constants.SignatureFormat;
import zalmeno.validator.parser.utils.CRLUtils;
import zalmeno.validator.parser.utils.EventHandlerSelector;
import zalmeno.validator.parser.utils.ParserUtils;
import zalmeno.validator.parser.utils.TSTUtils;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.datahandlers.inputs.StreamInputHandler;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;
import it.sellatec.vol.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedList;

import javax.xml.crypto.dsig.Reference;
import javax.xml.datatype.DatatypeFactory;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;

public class XadesParserHelper {

	
	private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	
	
	/**
	 * Scans the signatures already in the document in order and compares raw signature bytes for
	 * equality. It returns the first match, or null when nothing matches or the list is empty.
	 */
	private static SignatureInformation checkDuplicateSigner(final TransientDocument doc, final byte [] signerInfo) {
		for (final SignatureInformation info : doc.getSignerInfo()) {
			if(Arrays.areEqual(info.getSignatureInfo(), signerInfo)){
				return info;
			}
		}
		
		return null;
	}
	
	/**
	 * When checkDuplicated is true, a signature already present in doc is reused and only its
	 * references are added. The hashValid value is copied into every ReferenceDoc created here. If
	 * the envelope lists no signers, the method does nothing and leaves doc as it was.
	 */
	public static void parseXadesEnvelope(final TransientDocument doc,final SignedXMLEnvelope env, final DateFormat df, boolean checkDuplicated, boolean hashValid,EventHandlerSelector fileSelector,NetworkConfig config) throws Exception{
		
		
		
		
		String[] signers = env.listSigners();
		if (signers != null && signers.length > 0) {
			
			doc.setSigned(true);

			for (int iSig = 0; iSig < signers.length; iSig++) {
								
				SignatureInformation info = null;
				
				// A signature the envelope could not parse gets a minimal entry flagged as
				// corrupted. The entry holds the raw bytes, the format and, when certificates are
				// present, the signer name and certificate digest. It has no references, dates,
				// timestamps or revocation data.
				if(!env.isSignatureParsed(iSig)){
					// signature is corrupted and need to extract the name from the certificate
					info = new SignatureInformation();
					info.setSignatureInfo(env.getRawSignature(iSig));
					info.setFormat(SignatureFormat.XADES);
					info.setContainerFormat(ContainerFormat.SELF);
					info.setCorrupted(true);
					
					LinkedList<X509Certificate> certs=env.getCertificates(iSig);
					
					if(certs!=null){
						for (X509Certificate cert:certs) {
							// Each embedded certificate is registered under the SHA-256 digest of
							// its DER encoding, which serves as its id.
							String id = Utils.calculateDigest(new ByteArrayInputStream(cert.getEncoded()), Constants.SHA256);
							RefCertificate refCert = new RefCertificate();
							refCert.setId(id);
							refCert.setContent(cert.getEncoded());
							refCert.setCapiCertificate(new Certificate(cert));
							doc.addCert(refCert);
						}
						
						// The signer certificate comes back Base64 encoded, so it is decoded once
						// to build the name and again to compute refsCertId. That id is computed
						// the same way as the certificate ids above.
						Certificate ellipsCert= new Certificate(Base64.decode(env.getSignerCertificate(iSig)));
						info.setSignerName(ellipsCert.getName());
						
						String refsCertId=Utils.calculateDigest(new ByteArrayInputStream(Base64.decode(env.getSignerCertificate(iSig))), Constants.SHA256);
						info.setRefsCertId(refsCertId);
						
					}else{
						info.setSignerName("NO_CERT_FOUND_INSIDE_SIGNATURE");
					}
					
					doc.addSignerInfo(info);
				} else {
				
					// With checkDuplicated set, a signature whose raw bytes equal an existing
					// entry reuses that entry. Only the final else branch then runs, and it adds
					// this envelope's references.
					if(checkDuplicated){
						info = checkDuplicateSigner(doc, env.getRawSignature(iSig));
					}
					
					if(info==null){
						
						info=new SignatureInformation();
						
						LinkedList<X509Certificate> certs=env.getCertificates(iSig);
						if(certs!=null){
							for (X509Certificate cert:certs) {
								String id = Utils.calculateDigest(new ByteArrayInputStream(cert.getEncoded()), Constants.SHA256);
								RefCertificate refCert = new RefCertificate();
								refCert.setId(id);
								refCert.setContent(cert.getEncoded());
								refCert.setCapiCertificate(new Certificate(cert));
								doc.addCert(refCert);
							}
							
							Certificate ellipsCert= new Certificate(Base64.decode(env.getSignerCertificate(iSig)));
							info.setSignerName(ellipsCert.getName());
							
							String refsCertId=Utils.calculateDigest(new ByteArrayInputStream(Base64.decode(env.getSignerCertificate(iSig))), Constants.SHA256);
							info.setRefsCertId(refsCertId);
							
						}else{
							info.setSignerName("NO_CERT_FOUND_INSIDE_SIGNATURE");
						}
						info.setSignatureInfo(env.getRawSignature(iSig));
						info.setFormat(SignatureFormat.XADES);
						info.setContainerFormat(ContainerFormat.SELF);
						info.setContainsGraphometricInfo(false);
						
						// Each XML Signature Reference is read from its digest input stream and
						// parsed as a document of its own. That document is added to doc and
						// linked to this signature through its id.
						for(int iRef=0;iRef<env.getNumReference(iSig);iRef++){
							Reference ref=env.getReferenceInfo(iSig, iRef);
							StreamInputHandler sih= new StreamInputHandler(ref.getDigestInputStream(), ref.getURI());
							TransientDocument refDoc = ParserUtils.parseDoc(sih,fileSelector,config);							
							doc.addRefDoc(refDoc);
							info.addRefDoc(new ReferenceDoc(refDoc.getId(), hashValid));
						}
						
						if(env.getSigningTime(iSig)!=null){
							// A signing time that cannot be parsed or formatted is only logged,
							// and the signature is left without a date.
							try {
								// xsd:dateTime: its offset or Z is applied; a time without one is
								// read in the JVM default zone.
								Date sigDate = DatatypeFactory.newInstance().newXMLGregorianCalendar(env.getSigningTime(iSig)).toGregorianCalendar().getTime();
								info.setSignatureDate(df.format(sigDate));
							} catch (Exception ex) {
								logger.error(ex.getMessage(), ex);
							}
						}
						
						try {
							
							// Any exception from verification, not only a CapiException, marks the
							// signature as corrupted. The entry is still added to the document.
							env.verify(iSig);
							info.setCorrupted(false);
						} catch (Exception e) {
							info.setCorrupted(true);
						}
						
						doc.addSignerInfo(info);
						
						CounterSignedXMLEnvelope csenv=null;
						// Counter-signature parsing is skipped in two cases: when
						// getCounterSignature throws a CapiException, and when listSigners on the
						// counter-signature throws one.
						try {
							csenv=env.getCounterSignature(iSig);
							csenv.listSigners();
						} catch (CapiException ex) {
							csenv=null;
						}
						if(csenv!=null && (csenv.listSigners()!=null && csenv.listSigners().length>0)){
							parseCounterSigner(doc, csenv, info, df);
						}
						

						
						// Each timestamp is converted against this signature's bytes. A
						// CapiException for one token skips only that token and does not stop the
						// loop.
						int numTimeStamps = env.getNumSignatureTimeStamp(iSig);
						for (int j = 0; j < numTimeStamps; j++) {
							try {
								byte[] tstByte = env.getTimeStamp(iSig, j);								
								byte [] signByte = env.getSignature(iSig);
								if(tstByte!=null){
									InputHandler signatureInputHandler = DataHandlerBuilder.get().setBytes(signByte).buildInput();
									info.addTimeStampToken(TSTUtils.tstToVol(doc, tstByte, signatureInputHandler, "", df));									
								}
							} catch (CapiException e) {
								
							}
						}

						
						// certs becomes the list of candidate issuers for the CRLs. It is extended
						// with every certificate registered in doc so far, including those from
						// earlier signatures, and entries already contained by equals are skipped.
						if (certs == null) {
							certs = new LinkedList<X509Certificate>();
						}
						for(RefCertificate rcert : doc.getCerts()) {
							if (!certs.contains(rcert.getCapiCertificate().getInternalCert())) {
								certs.add(rcert.getCapiCertificate().getInternalCert());
							}
						}
						
						if(env.getCRLS(iSig)!=null){
							for (CRL crl:env.getCRLS(iSig)) {
								// Each embedded CRL is handed to CRLUtils together with the
								// candidate certificates, and it is added to the document's CRL
								// collection there.
								CRLUtils.addRefCrl(doc.getCrls(),crl,certs);
							}
						}

						if(env.getBasicOCSPResponses(iSig)!=null){
							for (BasicOCSPResp ocsp:env.getBasicOCSPResponses(iSig)) {
								// OCSP responses are keyed like certificates, by the SHA-256
								// digest of their encoding. They are added to doc without being
								// tied to this signature.
								String id = Utils.calculateDigest(new ByteArrayInputStream(ocsp.getEncoded()), Constants.SHA256);
								RefOcsp refOcsp = new RefOcsp();
								refOcsp.setId(id);
								refOcsp.setContent(ocsp.getEncoded());
								doc.addOcspresp(refOcsp);
							}
						}
					} else {
						// For a duplicate signature, only the references are parsed and attached
						// to the existing entry. Its certificates, dates, timestamps and
						// revocation data are not added again.
						for(int iRef=0; iRef<env.getNumReference(iSig);iRef++) {
							Reference ref=env.getReferenceInfo(iSig, iRef);
							StreamInputHandler sih= new StreamInputHandler(ref.getDigestInputStream(),ref.getURI());
							TransientDocument refDoc = ParserUtils.parseDoc(sih,fileSelector,config);							
							doc.addRefDoc(refDoc);
							info.addRefDoc(new ReferenceDoc(refDoc.getId(), hashValid));
						}
					}
				}
			}
		}
	}

	
	/**
	 * Handles one level of counter-signatures. Each signer gets its own SignatureInformation
	 * flagged as a counter-signature and attached to info, and deeper counter-signatures hang
	 * beneath that new entry. Unlike the top-level loop, this method does no duplicate check,
	 * parses no references and has no branch for signatures that failed to parse.
	 */
	private static void parseCounterSigner(final TransientDocument doc,final CounterSignedXMLEnvelope env, SignatureInformation info, DateFormat df) throws CapiException,
	CMSException, IOException, NoSuchAlgorithmException, FileNotFoundException, MalformedURLException, KeyStoreException,
	UnrecoverableKeyException, KeyManagementException, URISyntaxException, Exception{

		String[] signers = env.listSigners();
		if (signers != null && signers.length > 0) {
			
			SignatureInformation newInfo=new SignatureInformation();

			for (int i = 0; i < signers.length; i++) {	
				
				newInfo=new SignatureInformation();
				LinkedList<X509Certificate> certs=env.getCertificates(i);
				if(certs!=null){
					for (X509Certificate cert:certs) {
						String id = Utils.calculateDigest(new ByteArrayInputStream(cert.getEncoded()), Constants.SHA256);
						RefCertificate refCert = new RefCertificate();
						refCert.setId(id);
						refCert.setContent(cert.getEncoded());
						refCert.setCapiCertificate(new Certificate(cert));
						doc.addCert(refCert);
					}
					
					Certificate ellipsCert= new Certificate(Base64.decode(env.getSignerCertificate(i)));
					newInfo.setSignerName(ellipsCert.getName());
					String refsCertId=Utils.calculateDigest(new ByteArrayInputStream(Base64.decode(env.getSignerCertificate(i))), Constants.SHA256);
					newInfo.setRefsCertId(refsCertId);
				}else{
					newInfo.setSignerName("NO_CERT_FOUND_INSIDE_SIGNATURE");
				}
				
				newInfo.setSignatureInfo(env.getRawSignature(i));
				newInfo.setCounterSignature(true);
				newInfo.setFormat(SignatureFormat.XADES);
				newInfo.setContainerFormat(ContainerFormat.SELF);
				newInfo.setContainsGraphometricInfo(false);
				if(env.getSigningTime(i)!=null){
					try {
						Date sigDate = DatatypeFactory.newInstance().newXMLGregorianCalendar(env.getSigningTime(i)).toGregorianCalendar().getTime();
						newInfo.setSignatureDate(df.format(sigDate));
					} catch (Exception ex) {
						logger.error(ex.getMessage(), ex);
					}
				}
				
				// The null case has to be replaced here, because the CRL step below adds the
				// document's certificates to this list.
				if (certs == null) {
					certs = new LinkedList<X509Certificate>();
				}
				
				try {			
					env.verify(i);
					newInfo.setCorrupted(false);
				} catch (Exception e) {
					newInfo.setCorrupted(true);
				}
				
				// The entry is attached before recursing, so that nested counter-signatures are
				// added beneath it.
				info.addCounterSignaturesInformation(newInfo);			
				
				CounterSignedXMLEnvelope csenv=null;
				try {
					csenv=env.getCounterSignature(i);
					csenv.listSigners();
				} catch (CapiException ex) {
					csenv=null;
				}
				if(csenv!=null && (csenv.listSigners()!=null && csenv.listSigners().length>0)){
					parseCounterSigner(doc, csenv, newInfo, df);
				}
				
				int numTimeStamps = env.getNumSignatureTimeStamp(i);
				// Unlike the top-level loop, a CapiException from one timestamp here is not
				// caught. It propagates out of parseXadesEnvelope and ends the whole parse.
				for (int j = 0; j < numTimeStamps; j++) {
					byte[] tstByte = env.getTimeStamp(i, j);
					if(tstByte!=null){
						byte [] signByte = env.getSignature(i);
						InputHandler signatureInputHandler = DataHandlerBuilder.get().setBytes(signByte).buildInput();
						newInfo.addTimeStampToken(TSTUtils.tstToVol(doc, tstByte, signatureInputHandler, "", df));					
					}
				}
	
				
				for(RefCertificate rcert : doc.getCerts()) {
					if (!certs.contains(rcert.getCapiCertificate().getInternalCert())) {
						certs.add(rcert.getCapiCertificate().getInternalCert());
					}
				}
				
				if(env.getCRLS(i)!=null){
					for (CRL crl:env.getCRLS(i)) {
						CRLUtils.addRefCrl(doc.getCrls(),crl,certs);
					}
				}

				if(env.getBasicOCSPResponses(i)!=null){
					for (BasicOCSPResp ocsp:env.getBasicOCSPResponses(i)) {
						String id = Utils.calculateDigest(new ByteArrayInputStream(ocsp.getEncoded()), Constants.SHA256);
						RefOcsp refOcsp = new RefOcsp();
						refOcsp.setId(id);
						refOcsp.setContent(ocsp.getEncoded());
						doc.addOcspresp(refOcsp);
					}
				}
			}

		}
	}
	
}
