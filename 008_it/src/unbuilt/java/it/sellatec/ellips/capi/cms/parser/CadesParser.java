/*
 * Turns a CMS signed envelope into a TransientDocument: the envelope is streamed once, its signed
 * content is written to a temp file, and the embedded certificates, CRLs and OCSP responses are
 * gathered into the document with no duplicates. Each signer then gets a SignatureInformation with
 * its verification result, counter-signatures (walked recursively by parseCounterSigner) and
 * timestamp token. Last, the extracted content is read back from the temp file and parsed again by
 * whatever parser recognises it, so nested envelopes become nested documents.
 */
package it.sellatec.ellips.capi.cms.parser;

import zalmeno.validator.bean.RefCRL;
import zalmeno.validator.bean.RefCertificate;
import zalmeno.validator.bean.RefOcsp;
import zalmeno.validator.bean.SignatureInformation;
import zalmeno.validator.bean.TransientDocument;
import zalmeno.validator.constants.ContainerFormat;
import zalmeno.validator.constants.SignatureFormat;
import zalmeno.validator.parser.SignatureParser;
import zalmeno.validator.parser.SignatureParserBuilder;
import zalmeno.validator.parser.utils.CRLUtils;
import zalmeno.validator.parser.utils.TSTUtils;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.OutputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.TempFileOutputHandler;
import it.sellatec.ellips.capi.pkcs7.CounterSignedEnvelope;
import it.sellatec.ellips.capi.pkcs7.StreamSignedEnvelope;
import it.sellatec.ellips.capi.util.m7m.Base64;
import it.sellatec.vol.exception.ParsingException;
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
import java.util.LinkedList;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cms.CMSException;

/**
 * The Class CadesParser.
 */
public class CadesParser extends SignatureParser {

  /**
   * Instantiates a new cades parser.
   * 
   * @param builder
   *          the builder
   */
  public CadesParser(SignatureParserBuilder builder) {
    super(builder);
  }

  @Override
  public TransientDocument parse(InputHandler source) throws ParsingException {
    TransientDocument doc = new TransientDocument();
    doc.setId(source.getName());

    OutputHandler oh = null;
    try {
      
      // The sub-document name is the source name minus its last extension, e.g. "contract.pdf.p7m"
      // gives "contract.pdf", which becomes the temp file suffix.
      String id_sub_doc = calculateSubDoc(doc.getId());

      oh = DataHandlerBuilder.get().setTemp("sub_", "_" + id_sub_doc).buildOutput();
      // The real temp file name replaces the computed one, so signers' docsIds and the later
      // InputHandler refer to the same file.
      id_sub_doc = oh.getName();
      ((TempFileOutputHandler) oh).setDeleteOnClose(false);

      StreamSignedEnvelope env = new StreamSignedEnvelope(source.getInputAsNewStream(),
          oh.getAsOutputStream());

      LinkedList<X509Certificate> certs = env.getSignedDataProxy().getCertificates();
      for (X509Certificate cert : certs) {
        // Certificates are keyed by the SHA-256 of their DER encoding, the same digest later used
        // for each signer's refsCertId, so the two can be matched.
        String id = Utils.calculateDigest(new ByteArrayInputStream(cert.getEncoded()), "SHA256");
        RefCertificate refCert = new RefCertificate();
        refCert.setId(id);
        refCert.setContent(cert.getEncoded());
        refCert.setCapiCertificate(new Certificate(cert));

        // Duplicates are skipped by the list's contains check, which relies on how RefCertificate
        // defines equality; the CRL and OCSP loops do the same.
        if (!doc.getCerts().contains(refCert)) {
          doc.getCerts().add(refCert);
        }
      }

      for (CRL crl : env.getSignedDataProxy().getCRLS()) {
        RefCRL refCrl = CRLUtils.genRefCrl(crl, env.getSignedDataProxy().getCertificates());
        if (!doc.getCrls().contains(refCrl)) {
          doc.getCrls().add(refCrl);
        }
      }

      for (BasicOCSPResp ocsp : env.getSignedDataProxy().getBasicOCSPResponses()) {
        String id = Utils.calculateDigest(new ByteArrayInputStream(ocsp.getEncoded()), "SHA256");
        RefOcsp refOcsp = new RefOcsp();
        refOcsp.setId(id);
        refOcsp.setContent(ocsp.getEncoded());
        if (!doc.getOcspresps().contains(refOcsp)) {
          doc.getOcspresps().add(refOcsp);
        }
      }

      // The index i is passed to every per-signer call (raw signature, certificate, verify,
      // counter-signature, timestamp), so these all rely on the order of listSigners.
      String[] signers = env.listSigners();
      if (signers != null && signers.length > 0) {
        doc.setSigned(true);
        for (int i = 0; i < signers.length; i++) {
          SignatureInformation info = new SignatureInformation();
          info.setSignatureInfo(env.getSignedDataProxy().getRawSignature(i));
          info.setFormat(SignatureFormat.CADES);
          info.setContainerFormat(ContainerFormat.SELF);
          info.setContainsGraphometricInfo(false);
          info.getDocsIds().add(id_sub_doc);
          String refsCertId = Utils.calculateDigest(
              new ByteArrayInputStream(Base64.decode(env.getSignerCertificate(i))), "SHA256");
          info.setRefsCertId(refsCertId);

          // A failed verification of any kind marks only this signer corrupted; parsing continues
          // with the other signers.
          try {
            env.verify(i);
            info.setCorrupted(false);
          } catch (Exception e) {
            info.setCorrupted(true);
          }
          doc.getSignerInfo().add(info);

          CounterSignedEnvelope csenv = env.getCounterSignature(i);
          if (csenv != null && csenv.listSigners() != null && csenv.listSigners().length > 0) {
            parseCounterSigner(doc, csenv, info);
          }

          byte[] tstByte = env.getSignatureTimeStampToken(i);
          byte[] signByte = env.getSignature(i);
          // The timestamp token is handed over together with the signature bytes it covers,
          // wrapped as an input handler.
          if (tstByte != null) {
            InputHandler signatureInputHandler = DataHandlerBuilder.get().setBytes(signByte).buildInput();
            info.getTimeStampTokens().add(TSTUtils.tstToVol(doc, tstByte, signatureInputHandler, ""));
          }

        }
      }
      InputHandler ih = DataHandlerBuilder.get().setTemp(((TempFileOutputHandler) oh).getFile()).buildInput();
      doc.addDocument(ih.getName(), ih);
      SignatureParser parser = SignatureParserBuilder.findParser(ih);
      // With no matching parser, the content is still listed as a bare sub-document holding only
      // its name.
      if (parser != null) {
        doc.getRefsDocs().add(parser.parse(ih));
      } else {
        TransientDocument subDoc = new TransientDocument();
        subDoc.setId(ih.getName());
        doc.getRefsDocs().add(subDoc);
      }
    } catch (Exception ex) {
      // Every failure, checked or unchecked, reaches the caller as one ParsingException with the
      // cause attached.
      throw new ParsingException("Unable to parse file", ex);
    } finally {
      // oh is still null if the failure happened before the temp output was built.
      Util.closeQuietly(oh);
    }

    return doc;
  }

  /**
   * Handles counter-signers the same way as the top-level signers, but adds their entries under
   * the parent's counter-signature list and adds no document ids. It calls itself for deeper
   * counter-signatures, so the nesting of the result follows the nesting of the envelope.
   */
  private void parseCounterSigner(TransientDocument doc, CounterSignedEnvelope env,
      SignatureInformation info) throws CapiException, CMSException, IOException,
          NoSuchAlgorithmException, FileNotFoundException, MalformedURLException, KeyStoreException,
          UnrecoverableKeyException, KeyManagementException, URISyntaxException {

    String[] signers = env.listSigners();
    if (signers != null && signers.length > 0) {
      for (int i = 0; i < signers.length; i++) {
        SignatureInformation newInfo = new SignatureInformation();
        newInfo.setSignatureInfo(env.getSignedDataProxy().getRawSignature(i));
        newInfo.setFormat(SignatureFormat.CADES);
        newInfo.setContainerFormat(ContainerFormat.SELF);
        newInfo.setContainsGraphometricInfo(false);
        String refsCertId = Utils.calculateDigest(
            new ByteArrayInputStream(Base64.decode(env.getSignerCertificate(i))), "SHA256");
        newInfo.setRefsCertId(refsCertId);

        try {
          env.verify(i);
          newInfo.setCorrupted(false);
        } catch (Exception e) {
          newInfo.setCorrupted(true);
        }
        info.getCounterSignaturesInformation().add(newInfo);

        CounterSignedEnvelope csenv = env.getCounterSignature(i);
        if (csenv != null && csenv.listSigners().length > 0) {
          parseCounterSigner(doc, csenv, newInfo);
        }

        byte[] tstByte = env.getSignatureTimeStampToken(i);
        byte[] signByte = env.getSignature(i);

        if (tstByte != null) {
          InputHandler signatureInputHandler = DataHandlerBuilder.get().setBytes(signByte).buildInput();
          newInfo.getTimeStampTokens().add(TSTUtils.tstToVol(doc, tstByte, signatureInputHandler, ""));
        }

      }

    }

  }

  /**
   * Calculate sub doc.
   * 
   * @param doc
   *          the doc
   * @return the string
   */
  private String calculateSubDoc(String doc) {
    // The last dot is used, so "a.tar.p7m" gives "a.tar" and only one extension is removed.
    int dot = doc.lastIndexOf(".");
    // names without an extension are kept as they are
    return dot < 0 ? doc : doc.substring(0, dot);
  }

}
