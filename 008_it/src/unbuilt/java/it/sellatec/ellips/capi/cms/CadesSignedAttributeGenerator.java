/*
 * Builds the CMS signed-attribute table for one CAdES signer, and BouncyCastle calls getAttributes
 * while it generates a SignerInfo. The table holds a signing-certificate attribute that identifies
 * the certificate by hash and by issuer/serial, an optional content-type attribute, an optional
 * signing time and the message digest. The digest comes from the parameters map, except in
 * detached mode with detached content set in the options, where it is recomputed from that
 * content. Every checked failure is logged and rethrown as CMSAttributeTableGenerationException,
 * which is the only checked type the interface allows.
 */
package it.sellatec.ellips.capi.cms;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.signature.SignatureMode;
import it.sellatec.vol.utils.Utils;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cert.jcajce.JcaX500NameUtil;
import org.bouncycastle.cms.CMSAttributeTableGenerationException;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.slf4j.Logger;

/**
 * Keeps only the options and signer certificate passed at construction, and each getAttributes
 * call builds a new table from them.
 */
public class CadesSignedAttributeGenerator implements CMSAttributeTableGenerator {

    private static final Logger logger = Trace.getLogger(
            "StreamSignedEnvelope");

    private CadesSignatureOptions options;

    private X509Certificate cert;

    public CadesSignedAttributeGenerator(CadesSignatureOptions options,
            X509Certificate cert) {
        this.options = options;
        this.cert = cert;
    }

    /**
     * Attributes go into the vector in a fixed order: signing certificate, then content type, then
     * signing time, then message digest; a digest algorithm other than SHA-1 or SHA-256 stops the
     * call before anything is returned.
     */
    @SuppressWarnings("rawtypes")
    public AttributeTable getAttributes(Map parameters)
    throws org.bouncycastle.cms.CMSAttributeTableGenerationException {
        AttributeTable objReturn = null;
        try {
            // BouncyCastle passes the content hash it computed under the "digest" key; this value
            // is used unless detached content replaces it below.
            byte[] digest = (byte[]) (byte[]) parameters.get("digest");
            byte[] detachedBytes = null;
            // Both conditions must hold, so detached content in a non-detached mode is ignored;
            // the whole content stream is read into memory here.
            if (options.getDetachedContent() != null &&
                options.getSignatureMode().equals(SignatureMode.DETACHED)) {
                detachedBytes = Utils.toByteArray(
                        options.getDetachedContent().getInputAsNewStream());
            }

            ASN1EncodableVector hashtable_attributes =
                    new ASN1EncodableVector();

            // The issuer DN and serial number of the signer certificate form the IssuerSerial that
            // both certificate-ID variants below embed.
            IssuerSerial is = new IssuerSerial(
                    new GeneralNames(
                            new GeneralName(JcaX500NameUtil
                                    .getIssuer(cert))),
                  new ASN1Integer(cert.getSerialNumber()));

            // The algorithm OID string is compared case-insensitively with the SHA-1 and SHA-256
            // OIDs; any other value reaches the CapiException branch, which is wrapped into
            // CMSAttributeTableGenerationException in the catch below.
            if (options.getDigestAlgorithm().getId().compareToIgnoreCase(
                    CMSSignedDataGenerator.DIGEST_SHA1) == 0) {
                logger.debug("using SHA1 digest ...");

                // The hash covers the whole encoded certificate, and the "BC" provider must be
                // registered or NoSuchProviderException is raised.
                MessageDigest digester = MessageDigest.getInstance("SHA1",
                        "BC");

                ESSCertID essCertid =
                    new ESSCertID(digester.digest(cert.getEncoded()), is);

                Attribute attr = new Attribute(
                        SignedData.id_aa_signingCertificate,
                        new DERSet(
                                new SigningCertificate(essCertid)));

                hashtable_attributes.add(attr);
            }
            else if (options.getDigestAlgorithm().
                    getId().compareToIgnoreCase(CMSSignedDataGenerator.DIGEST_SHA256) == 0) {
                logger.debug("using SHA256 digest ...");

                MessageDigest digester = MessageDigest.getInstance("SHA256",
                        "BC");

                // Unlike the SHA-1 form, ESSCertIDv2 carries the hash algorithm identifier beside
                // the certificate hash.
                ESSCertIDv2 essCertidv2 = new ESSCertIDv2(
                        new AlgorithmIdentifier(
                        new ASN1ObjectIdentifier(
                                CMSSignedDataGenerator.DIGEST_SHA256)),
                                digester.digest(cert.getEncoded()), is);

                // SigningCertificateV2 takes an array, and here it always holds the single signer
                // certificate.
                ESSCertIDv2[] essCertArray = new ESSCertIDv2[1];
                essCertArray[0] = essCertidv2;

                Attribute attr = new Attribute(
                        SignedData.id_aa_signingCertificateV2,
                        new DERSet(new SigningCertificateV2(essCertArray)));
                hashtable_attributes.add(attr);

            }
            else {
                throw new CapiException("Invalid digest algorithm",
                        1002);
            }

            // Detached content supplied in the options is hashed with the configured digest
            // algorithm, and that hash goes into the messageDigest attribute.
            if (detachedBytes != null) {
                // The algorithm OID string itself is passed as the JCA algorithm name to the "BC"
                // provider.
                digest = MessageDigest.getInstance(
                        options.getDigestAlgorithm().getId(), "BC").digest(detachedBytes);
            }

            // The content-type attribute is added only when no signature path is set and the
            // options do not mark a countersignature.
            if (options.getSignaturePath() == null &&
                (!(options instanceof CadesSignatureOptions)
                        || !options.isConuterSignature())) {

                Attribute attr = new Attribute(CMSAttributes.contentType,
                        new DERSet(
                                new ASN1ObjectIdentifier("1.2.840.113549.1.7.1")));
                hashtable_attributes.add(attr);

                }

            if (options.isIncludeSigningTime()) {
                logger.debug(
                        "time is always true, including SigningTime!!");
                // A signing time given in the options wins; otherwise the clock is read at the
                // moment the table is generated.
                if (options.getSigningTime() != null) {
                    Attribute attr = new Attribute(CMSAttributes.signingTime,

                    new DERSet(new Time(options.getSigningTime())));

                    hashtable_attributes.add(attr);

                }
                else {
                    Date d = new Date();

                    Attribute attr = new Attribute(CMSAttributes.signingTime,
                            new DERSet(new Time(d)));
                    hashtable_attributes.add(attr);

                }
            }

            // The message digest is always added, holding either the hash passed in by
            // BouncyCastle or the one recomputed from detached content.
            Attribute attr = new Attribute(CMSAttributes.messageDigest,
                    new DERSet(new DEROctetString(digest)));

            hashtable_attributes.add(attr);

            objReturn = new AttributeTable(hashtable_attributes);

            return objReturn;
        } catch (CapiException ex) {
            // Each catch block logs the same message and keeps the original exception as the
            // cause.
            logger.error("Unable to generate signed attribute");
            throw new CMSAttributeTableGenerationException(
                    "Unable to generate signed attribute", ex);
        } catch (NoSuchAlgorithmException ex) {
            logger.error("Unable to generate signed attribute");
            throw new CMSAttributeTableGenerationException(
                    "Unable to generate signed attribute", ex);
        } catch (NoSuchProviderException ex) {
            logger.error("Unable to generate signed attribute");
            throw new CMSAttributeTableGenerationException(
                    "Unable to generate signed attribute", ex);
        } catch (CertificateEncodingException ex) {
            logger.error("Unable to generate signed attribute");
            throw new CMSAttributeTableGenerationException(
                    "Unable to generate signed attribute", ex);
        } catch (IOException ex) {
            logger.error("Unable to generate signed attribute");
            throw new CMSAttributeTableGenerationException(
                    "Unable to generate signed attribute", ex);

        }
    }


}
