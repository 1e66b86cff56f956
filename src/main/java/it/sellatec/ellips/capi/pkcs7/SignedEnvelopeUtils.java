/*
 * Reads data out of CMS signer information: it finds the signer's certificate in a list by
 * matching the hash held in the ESS signing-certificate attribute, reads the signature time-stamp
 * token from an attribute table, and builds the byte string covered by an ArchiveTimeStampV3.
 * searchSigningCertificate reads the V1 attribute first and falls back to V2. It then digests each
 * candidate certificate's encoding with the matching algorithm and compares the result.
 * getArchiveTimeStampV3SignedData concatenates signer fields in a fixed order, each DER-encoded
 * through encodeDer except the message digest, which is written as raw octets.
 */
package it.sellatec.ellips.capi.pkcs7;

import zalmeno.dts.ATSHashIndexV3;
import zalmeno.dts.ArchiveTimeStampV3;
import zalmeno.dts.TimeStampToken;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.LinkedList;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.SignerInformation;
import org.slf4j.Logger;

public class SignedEnvelopeUtils {
    private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    /**
     * Once a V1 attribute is found the result is final: a V1 hash that matches no certificate
     * returns null without consulting V2. For V2 the hash algorithm's OID string is passed as the
     * algorithm name, so the provider must resolve OIDs. Null is also returned when neither
     * attribute exists, and a V2 attribute that cannot be parsed surfaces as CapiException.
     */
    public static X509Certificate searchSigningCertificate(SignerInformation signerInformation, LinkedList<X509Certificate> certList) throws CapiException {

        ESSCertID essSignignCertificateV1;
        if ((essSignignCertificateV1 = getSignignCertificateV1(signerInformation)) != null) {
            byte[] hash = essSignignCertificateV1.getCertHash();
            return findCertificateByHash(hash, "SHA-1", certList);
        }

        ESSCertIDv2 essSignignCertificateV2;
        if ((essSignignCertificateV2 = getSigningCertificateV2(signerInformation)) != null) {
            byte[] hash = essSignignCertificateV2.getCertHash();
            return findCertificateByHash(hash, essSignignCertificateV2.getHashAlgorithm().getAlgorithm().getId(), certList);

        } else {
            logger.debug("Missing signing certificate attribute");
            return null;
        }

    }
    /**
     * Returns the first certificate, in list order, whose encoded-form digest equals the stored
     * hash. digest() resets the MessageDigest after each call, so one instance serves the whole
     * loop. A certificate that cannot be encoded is logged and skipped, and an unknown algorithm
     * yields null instead of an exception.
     */
    private static X509Certificate findCertificateByHash(byte[] hash, String hashAlgo, LinkedList<X509Certificate> certList){

        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(hashAlgo, ProvUtils.bcProvider);
        } catch (NoSuchAlgorithmException e) {
            logger.error(e.getMessage(), e);
            return null;
        }

        for (X509Certificate cert : certList) {
            try {
                byte[] currentDigest = digest.digest(cert.getEncoded());
                if (MessageDigest.isEqual(hash, currentDigest))
                    return cert;
            } catch (CertificateEncodingException e) {
                logger.error(e.getMessage(), e);
            }
        }
        return null;
    }
    /**
     * Only the first attribute value and the first ESSCertID inside it are read, so any further
     * certificate references are ignored. Null means either no signed attributes or no V1
     * attribute.
     */
    public static ESSCertID getSignignCertificateV1(SignerInformation signerInformation) {

        AttributeTable attributeTable = signerInformation.getSignedAttributes();

        if (attributeTable == null) {
            logger.debug("No signed attribute table found.");
            return null;
        }

        Attribute essSignignCertificate;
        if ((essSignignCertificate = attributeTable.get(PKCSObjectIdentifiers.id_aa_signingCertificate)) == null){
            logger.debug("No signing certificate attribute found.");
            return null;
        }
        logger.debug("Found signing certificate attribute V1");
        SigningCertificate attrValue = SigningCertificate.getInstance(essSignignCertificate.getAttrValues().getObjectAt(0));

        return ESSCertID.getInstance(attrValue.getCerts()[0]);
    }

    /**
     * Null is returned for the same two absent cases as V1; parsing problems beyond that go to the
     * fallback below or raise CapiException.
     */
    public static ESSCertIDv2 getSigningCertificateV2(SignerInformation signerInformation) throws CapiException {

        AttributeTable attributeTable = signerInformation.getSignedAttributes();

        if (attributeTable == null) {
            logger.debug("No signed attribute table found.");
            return null;
        }

        Attribute essSignignCertificate;
        if ((essSignignCertificate = attributeTable.get(PKCSObjectIdentifiers.id_aa_signingCertificateV2)) == null){
            logger.debug("No signing certificate attribute V2 found.");
            return null;
        }

        logger.debug("Found signing certificate attribute V2.");
        ASN1Sequence attrValueSequence = (ASN1Sequence) essSignignCertificate.getAttrValues().getObjectAt(0);
        SigningCertificateV2 attrValue = SigningCertificateV2.getInstance(attrValueSequence);

        // If the standard parse of the first certificate reference throws, the raw structure is
        // walked by hand: the first element of SigningCertificateV2 (the certs sequence), then its
        // first entry.
        try {
            return attrValue.getCerts()[0];
        } catch (Exception e) {
            logger.debug("Cannot instantiate ESSCertIDv2: Exception " + e.getMessage() + ". Retrying...");
            // the ESSCertIDv2 could contain only the SHA256 digest

            ASN1Sequence essSequence = ASN1Sequence.getInstance(attrValueSequence.getObjectAt(0));

            if (essSequence.size() > 0){

                ASN1Sequence essCertIdSequence = ASN1Sequence.getInstance(essSequence.getObjectAt(0));

                // An entry of exactly one element is taken as a bare hash octet string and wrapped
                // with a SHA-256 identifier. Any other size goes back to ESSCertIDv2.getInstance
                // and may still throw.
                if (essCertIdSequence.size() == 1) {
                    logger.debug("ESSCertIDv2 contains only SHA256 Hash");
                    ASN1OctetString derOctet = ASN1OctetString.getInstance(essCertIdSequence.getObjectAt(0).toASN1Primitive());
                    byte[] data = derOctet.getOctets();
                    return new ESSCertIDv2(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256), data);
                } else {
                    return ESSCertIDv2.getInstance(essCertIdSequence);
                }

            } else { // bad essSequence
                // An empty certs sequence leaves nothing to match, so parsing fails with error
                // code 3010.
                throw new CapiException("Cannot parse ESSCertIDv2", 3010);
            }
        }

    }

    /**
     * attributeTable must not be null. Only the first attribute value is used, re-encoded as DER
     * so that TimeStampToken receives canonical bytes. Null means no signature time-stamp
     * attribute.
     */
    public static TimeStampToken getTimeStampToken(AttributeTable attributeTable) throws CapiException, IOException {

        Attribute timeStampAttribute;

        if ((timeStampAttribute = attributeTable.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken)) == null){
            return null;
        }

        ContentInfo timeStampInfo = ContentInfo.getInstance( timeStampAttribute.getAttrValues().getObjectAt(0).toASN1Primitive());

        return new TimeStampToken(timeStampInfo.getEncoded(ASN1Encoding.DER));
    }

    /**
     * Precondition: the signer has signed attributes that include messageDigest. Otherwise the
     * lookups below fail. The write order is content type, digest, version, SID, digest algorithm,
     * signed attributes, signature algorithm, signature and hash index, and any change alters the
     * bytes covered by the archive time-stamp.
     */
    public static byte[] getArchiveTimeStampV3SignedData(SignerInformation signerInformation, ArchiveTimeStampV3 archiveTimeStampV3) throws IOException {

        if (archiveTimeStampV3 == null)
            return null;

        ByteArrayOutputStream output = new ByteArrayOutputStream();

        output.write(SignedEnvelopeUtils.encodeDer(signerInformation.getContentType()));

        Attribute messageDigestAttr = signerInformation.getSignedAttributes().get(CMSAttributes.messageDigest);
        ASN1OctetString messageDigestAttrValue = (ASN1OctetString) messageDigestAttr.getAttrValues().getObjectAt(0).toASN1Primitive();
        output.write(messageDigestAttrValue.getOctets());

        output.write(SignedEnvelopeUtils.encodeDer(signerInformation.toASN1Structure().getVersion()));
        output.write(SignedEnvelopeUtils.encodeDer(signerInformation.toASN1Structure().getSID()));
        output.write(SignedEnvelopeUtils.encodeDer(signerInformation.toASN1Structure().getDigestAlgorithm()));

        // re-parse the encoded signed attributes
        ASN1Set derSignedAttributes = (ASN1Set) ASN1Primitive.fromByteArray(signerInformation.getEncodedSignedAttributes());
        // The attributes are re-tagged with implicit [0], as they appear inside SignerInfo,
        // instead of the plain SET form that getEncodedSignedAttributes returns.
        DERTaggedObject taggedSignedAttributes = new DERTaggedObject(false, 0, derSignedAttributes);
        output.write(SignedEnvelopeUtils.encodeDer(taggedSignedAttributes));

        output.write(SignedEnvelopeUtils.encodeDer(signerInformation.toASN1Structure().getDigestEncryptionAlgorithm()));
        output.write(SignedEnvelopeUtils.encodeDer(signerInformation.toASN1Structure().getEncryptedDigest()));

        ATSHashIndexV3 atsHashIndexV3 = archiveTimeStampV3.getAtsHashIndexV3();
        // Only the first value of the hash-index attribute is appended.
        output.write(SignedEnvelopeUtils.encodeDer(atsHashIndexV3.getAttrValues().getObjectAt(0)));

        return output.toByteArray();
    }
    /**
     * Re-encodes in DER no matter how the object was originally encoded, so the concatenated bytes
     * do not depend on the input's encoding choices.
     */
    private static byte[] encodeDer(ASN1Encodable object) throws IOException {
        return object.toASN1Primitive().getEncoded(ASN1Encoding.DER);
    }
}
