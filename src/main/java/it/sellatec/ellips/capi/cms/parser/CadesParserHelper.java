/*
 * Copies a parsed CMS signed envelope into a TransientDocument. It records every embedded
 * certificate and one SignatureInformation per signer, each linked to the signed sub-document,
 * plus nested counter-signatures, signature timestamps, CRLs and OCSP responses. Certificates and
 * OCSP responses get the SHA-256 digest of their encoding as their id, and signers point to their
 * certificate by that same digest. With checkDuplicated set, a signer whose raw bytes already
 * appear in the document is reused and only re-verified rather than rebuilt.
 */
package it.sellatec.ellips.capi.cms.parser;

import zalmeno.validator.bean.RefCertificate;
import zalmeno.validator.bean.RefOcsp;
import zalmeno.validator.bean.ReferenceDoc;
import zalmeno.validator.bean.SignatureInformation;
import zalmeno.validator.bean.TransientDocument;
import zalmeno.validator.constants.ContainerFormat;
import zalmeno.validator.constants.SignatureFormat;
import zalmeno.validator.parser.utils.CRLUtils;
import zalmeno.validator.parser.utils.EventHandlerSelector;
import zalmeno.validator.parser.utils.TSTUtils;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.pkcs7.CounterSignedEnvelope;
import it.sellatec.ellips.capi.pkcs7.StreamSignedEnvelope;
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
import java.util.LinkedList;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.util.Arrays;

public class CadesParserHelper {
	
	public static void parseCadesEnvelope(TransientDocument doc, TransientDocument subDoc, StreamSignedEnvelope env, EventHandlerSelector fileSelector ,DateFormat df, boolean checkDuplicated) throws Exception{
		// At the end this list is extended with the document's other certificates before it is
		// handed to CRL processing.
		LinkedList<X509Certificate> certs = env.getSignedDataProxy().getCertificates();
		
		for(X509Certificate cert : certs){
			String id = Utils.calculateDigest(new ByteArrayInputStream(cert.getEncoded()), Constants.SHA256);
			RefCertificate refCert = new RefCertificate();
			refCert.setId(id);
			refCert.setContent(cert.getEncoded());
			refCert.setCapiCertificate(new Certificate(cert));
			doc.addCert(refCert);
		}
		
		String[] signers = env.listSigners();
		// With no signers, the document is not marked signed, but its certificates, CRLs and OCSP
		// responses are still collected.
		if(signers!= null && signers.length > 0){
			doc.setSigned(true);
			for(int iSigner = 0; iSigner < signers.length; iSigner++){
				SignatureInformation info = null;
				
				if(checkDuplicated){
					//Riusa la firma gia' presente nel documento se i byte coincidono
					info = checkDuplicateSigner(doc, env.getSignedDataProxy().getRawSignature(iSigner));
				}
				
				// Stays true unless verification fails and the content digest also differs, so a
				// broken signature over intact content can be told apart from altered content.
				boolean hashValid = true;
				if (info==null){
					info = new SignatureInformation();
					info.setSignatureInfo(env.getSignedDataProxy().getRawSignature(iSigner));
					info.setFormat(SignatureFormat.CADES);			
					info.setContainerFormat(ContainerFormat.SELF);
					info.setContainsGraphometricInfo(false);
					
					if(env.getSignedDataProxy().getSigningTime(iSigner)!=null){
						info.setSignatureDate(df.format(env.getSignedDataProxy().getSigningTime(iSigner)));
					}
					
					// Without a signer certificate no verification runs, so the corrupted flag is
					// never set by this method.
					Certificate signerCert = env.getSignerCertificate(iSigner);
					if(signerCert!=null) {
						byte[] signerCertDecoded = signerCert.getInternalCert().getEncoded();
						
						//Imposto il subject distinguished name
						info.setSignerName(signerCert.getName());
						String refsCertId = Utils.calculateDigest(new ByteArrayInputStream(signerCertDecoded), Constants.SHA256);
						info.setRefsCertId(refsCertId);
						try {
							// verify throws on failure; the stored verification result then tells
							// whether the message digest still matched.
							env.verify(iSigner);
							info.setCorrupted(false);
						} catch(Exception ex) {
							info.setCorrupted(true);
							hashValid = env.getSignatureVerificationResult(iSigner).isMessageDigestMatchCalculatedValue();
						}
					} else {
						info.setSignerName("NO_CERT_FOUND_INSIDE_SIGNATURE");
					}
					
					//Controllo l'eventuale presenza di controfirme
					CounterSignedEnvelope csenv = env.getCounterSignature(iSigner);					
					// Counter-signatures are attached under this signer's information, not added
					// directly to the document.
					if(csenv!=null && csenv.listSigners()!=null && csenv.listSigners().length>0){
						parseCounterSigner(doc, csenv, info, df);
					}
					
					byte[] tstByte = env.getSignatureTimeStampToken(iSigner);
					byte[] signByte = env.getSignature(iSigner);
					if (tstByte != null) {
						InputHandler signatureInputHandler =  DataHandlerBuilder.get().setBytes(signByte).buildInput();
						// The timestamp token is given the signature value bytes, not the document
						// content, as its input.
						info.addTimeStampToken(TSTUtils.tstToVol(doc, tstByte, signatureInputHandler, "", df));
					} 
				} else {
					// A reused signer is only re-verified against this envelope; its corrupted
					// flag can be set here but never cleared.
					if(env.getSignerCertificate(iSigner)!=null) {
						try {
							env.verify(iSigner);
						} catch(Exception ex) {
							info.setCorrupted(true);
							hashValid = env.getSignatureVerificationResult(iSigner).isMessageDigestMatchCalculatedValue();
						}
					}
				}
				
				// Links the signer to the sub-document, with hashValid showing whether the content
				// digest matched.
				info.addRefDoc(new ReferenceDoc(subDoc.getId(), hashValid));
				doc.addSignerInfo(info);
			}
		}
		
		// Adds certificates already known to the document, for example from earlier envelopes or
		// timestamps, so that each addRefCrl call below receives them too.
		for(RefCertificate rcert : doc.getCerts()){
			if(!certs.contains(rcert.getCapiCertificate().getInternalCert())){
				certs.add(rcert.getCapiCertificate().getInternalCert());
			}
		}
		
		for(CRL crl : env.getSignedDataProxy().getCRLS()){
			CRLUtils.addRefCrl(doc.getCrls(), crl, certs);
		}
		
		for(BasicOCSPResp ocsp : env.getSignedDataProxy().getBasicOCSPResponses()){
			String id = Utils.calculateDigest(new ByteArrayInputStream(ocsp.getEncoded()), Constants.SHA256);
			RefOcsp refOcsp = new RefOcsp();
			refOcsp.setId(id);
			refOcsp.setContent(ocsp.getEncoded());
			doc.addOcspresp(refOcsp);
		}	
	}
	
	/**
	 * Returns the first signer whose raw SignerInfo bytes are identical to signerInfo, or null if
	 * none matches.
	 */
	private static SignatureInformation checkDuplicateSigner(TransientDocument doc, byte[] signerInfo){
		for(SignatureInformation info : doc.getSignerInfo()){
			if (Arrays.areEqual(info.getSignatureInfo(), signerInfo)){
				return info;
			}
		}
		return null;
	}
	
	/**
	 * Builds one SignatureInformation per counter-signer and nests it under parentInfo, recursing
	 * to any depth. Unlike top-level signers, these get no reference doc and no digest-match flag.
	 */
	private static void parseCounterSigner(TransientDocument doc, CounterSignedEnvelope csEnv, SignatureInformation parentInfo, DateFormat df) throws CapiException, CMSException, IOException, NoSuchAlgorithmException, FileNotFoundException, MalformedURLException, KeyStoreException, UnrecoverableKeyException, KeyManagementException, URISyntaxException {
		String[] signers = csEnv.listSigners();
		if(signers==null) return;
		for(int iSigner=0; iSigner<signers.length; iSigner++){			
			SignatureInformation csInfo = new SignatureInformation();
			csInfo.setSignatureInfo(csEnv.getSignedDataProxy().getRawSignature(iSigner));
			csInfo.setCounterSignature(true);
			csInfo.setFormat(SignatureFormat.CADES);
			csInfo.setContainerFormat(ContainerFormat.SELF);
			csInfo.setContainsGraphometricInfo(false);
			
			if(csEnv.getSignedDataProxy().getSigningTime(iSigner)!=null) {
				csInfo.setSignatureDate(df.format(csEnv.getSignedDataProxy().getSigningTime(iSigner)));
			}
			
			Certificate signerCert = csEnv.getSignerCertificate(iSigner);
			if(signerCert!=null) {
				// Uses the certificate's DER encoding so that refsCertId matches the ids given to
				// embedded certificates.
				byte[] signerCertDecoded = signerCert.getDerEncoded();
				csInfo.setSignerName(signerCert.getName());
				String refsCertId = Utils.calculateDigest(new ByteArrayInputStream(signerCertDecoded), Constants.SHA256);
				csInfo.setRefsCertId(refsCertId);
				try {
					csEnv.verify(iSigner);
					csInfo.setCorrupted(false);
				} catch(Exception ex) {
					csInfo.setCorrupted(true);
				}
			} else {
				csInfo.setSignerName("NO_CERT_FOUND_INSIDE_SIGNATURE");
			}
			
			parentInfo.addCounterSignaturesInformation(csInfo);
			
			//Controllo l'eventuale presenza di ulteriori controfirme
			CounterSignedEnvelope csenv = csEnv.getCounterSignature(iSigner);					
			// Recurses into counter-signatures of this counter-signature, with csInfo as the new
			// parent.
			if(csenv!=null && csenv.listSigners().length>0){
				parseCounterSigner(doc, csenv, csInfo, df);
			}
			
			//Tentiamo ora di estrarre un'eventuale marca temporale
			byte[] tstByte = csEnv.getSignatureTimeStampToken(iSigner);
			byte[] signByte = csEnv.getSignature(iSigner);
			if (tstByte != null) {
				InputHandler signatureInputHandler =  DataHandlerBuilder.get().setBytes(signByte).buildInput();
				csInfo.addTimeStampToken(TSTUtils.tstToVol(doc, tstByte, signatureInputHandler, "", df));
			} 
		}	
	}

}
