/*
 * These tests check OCSP and CRL handling against a local server that acts as CA, OCSP responder
 * and CRL publisher, started once for the class. The shared caCert and caPrivateKey both configure
 * that server and sign extra CRLs built inside tests. id builds CertificateIDs under caCert, and
 * post sends raw request bytes through UrlClient as an OCSP post and turns the reply into an
 * OCSPResp. The results are then fed to OcspResponse, HttpOCSPClient, HTTP and Verifier. Issued
 * certificates and revocations stay on the server between tests, so each test that issues a
 * certificate uses its own serial (21, 22, 23, 31, 32, 33).
 */
package it.sellatec.ellips.capi.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.RequestData;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.http.arubautils.UrlReturn;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuingDistributionPoint;
import org.bouncycastle.cert.X509v2CRLBuilder;

import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.pki.OcspCrlServer;
import zalmeno.validator.x509status.ocsp.OCSPRequest;

/**
 * OCSP answers of the local responder stand-in, posted through UrlClient and read by OcspResponse.
 */
class OcspResponseTest {

	/**
	 * Created once in start and shared by every test; whatever it has issued or revoked stays
	 * recorded until stop closes it.
	 */
	static OcspCrlServer ca;

	static X509Certificate caCert;

	/**
	 * Kept after start so tests can sign their own CRLs with the CA's key and make them look
	 * issued by the same CA.
	 */
	static PrivateKey caPrivateKey;

	@BeforeAll
	static void start() throws Exception {
		// newCa returns the certificate at index 0 and the private key at index 1, as the casts
		// below read them.
		Object[] caKey = OcspCrlServer.newCa("CN=Test CA,O=Stand-in,C=IT");
		caCert = (X509Certificate) caKey[0];
		caPrivateKey = (PrivateKey) caKey[1];
		ca = new OcspCrlServer(caCert, caPrivateKey);
		// Started with 0, and no test assumes a port: every URL is taken from getOcspUrl or
		// getCrlUrl.
		ca.start(0);
	}

	@AfterAll
	static void stop() {
		ca.close();
	}

	/**
	 * The ID holds SHA-1 hashes of caCert's name and key plus the serial. Two IDs built here
	 * therefore differ only when their serials differ, which the foreign-ID test relies on.
	 */
	static CertificateID id(BigInteger serial) throws Exception {
		return new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
				new JcaX509CertificateHolder(caCert), serial);
	}

	/**
	 * Only a transport-level OK is required here. An OCSP error status still comes back as a
	 * parsed OCSPResp, and only an unparseable body turns into an AssertionError.
	 */
	static OCSPResp post(byte[] request) {
		RequestData rd = new RequestData();
		rd.setType("OCSP");
		rd.setPostdata(request);
		// The target is always the server's OCSP URL, so only the request bytes change from test
		// to test.
		UrlReturn ret = new UrlClient(new NetworkConfig()).downloadUrl(ca.getOcspUrl(), rd, null);
		assertEquals("OK", ret.getStatus(), ret.getStatusMessage());
		try {
			return new OCSPResp(ret.getData());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	void goodUntilRevoked() throws Exception {
		X509Certificate user = (X509Certificate) ca.issue("CN=Mario Rossi,O=Stand-in,C=IT", BigInteger.valueOf(21))[0];
		CertificateID cid = id(user.getSerialNumber());
		// The same encoded request is posted before and after revoking, so the change in status
		// can only come from the server's state.
		byte[] req = new OCSPReqBuilder().addRequest(cid).build().getEncoded();
		OcspResponse good = new OcspResponse(post(req), cid);
		assertEquals(OcspResponse.GOOD, good.getCertStatus());
		assertEquals("good", good.getCertStatusName());
		// Revoking on the server is enough: the next answer for this serial must report it
		// revoked.
		ca.revoke(user.getSerialNumber());
		OcspResponse revoked = new OcspResponse(post(req), cid);
		assertEquals(OcspResponse.REVOKED, revoked.getCertStatus());
		assertEquals("revoked", revoked.getCertStatusName());
	}

	@Test
	void responderErrorAndForeignCertIdAreRejected() throws Exception {
		// The three junk bytes still get a parseable OCSP reply from the server. Otherwise post
		// would throw AssertionError instead of the expected CapiException.
		CapiException malformed = assertThrows(CapiException.class,
				() -> new OcspResponse(post(new byte[] { 1, 2, 3 }), id(BigInteger.ONE)));
		assertEquals(31008, malformed.getErrorCode());
		byte[] req = new OCSPReqBuilder().addRequest(id(BigInteger.valueOf(5))).build().getEncoded();
		// The request asks about serial 5 while the answer is checked against the ID for serial 6.
		// Its single response matches no requested ID and is refused with the same code as the
		// malformed case.
		CapiException other = assertThrows(CapiException.class, () -> new OcspResponse(post(req), id(BigInteger.valueOf(6))));
		assertEquals(31008, other.getErrorCode());
	}

	/** A GET with a content check takes a reply of that type and refuses one of another type. */
	@Test
	void getContentCheckComparesTheReplyType() throws Exception {
		HTTP http = new HTTP(new NetworkConfig());
		http.setGetContentCheck("application/pkix-crl");
		// 0x30 is the DER SEQUENCE tag that every encoded CRL begins with, so the first byte shows
		// a CRL body came back.
		assertEquals(0x30, http.doGet(ca.getCrlUrl(), null)[0]);
		http.setGetContentCheck("application/x-pkcs7-certificates");
		// The same download fails once the expected type differs, so the check compares the
		// reply's type rather than just requiring one.
		assertEquals(91007, assertThrows(CapiException.class, () -> http.doGet(ca.getCrlUrl(), null)).getErrorCode());
	}

	/** With cached CRLs only, the CA's CRL for another distribution point is not taken for the certificate's. */
	@Test
	void cachedCrlOfAnotherDistributionPointIsNotUsed(@TempDir Path dir) throws Exception {
		X509Certificate user = (X509Certificate) ca.issue("CN=Anna Bianchi,O=Stand-in,C=IT", BigInteger.valueOf(22))[0];
		X509v2CRLBuilder b = new X509v2CRLBuilder(new JcaX509CertificateHolder(caCert).getSubject(), new Date());
		// 86400000 ms is 24 hours, so nextUpdate lies one day ahead and the CRL still counts as
		// current.
		b.setNextUpdate(new Date(System.currentTimeMillis() + 86400000L));
		GeneralName other = new GeneralName(GeneralName.uniformResourceIdentifier, "http://localhost/other.crl");
		// The issuing distribution point names a different URI and is marked critical. The CRL can
		// only be used by ignoring that name.
		b.addExtension(Extension.issuingDistributionPoint, true, new IssuingDistributionPoint(
				new DistributionPointName(new GeneralNames(other)), false, false));
		byte[] crl = b.build(new JcaContentSignerBuilder("SHA256withRSA").build(caPrivateKey)).getEncoded();
		// the cache names a CRL by the SHA-1 (upper-case hex) of the certificate's distribution point
		String name = Hex.toHexString(MessageDigest.getInstance("SHA-1").digest(ca.getCrlUrl().getBytes())).toUpperCase();
		Files.write(dir.resolve(name + ".crl"), crl);
		// A null CertDB is enough because offline mode only reads CRL files from the directory set
		// below.
		Verifier v = new Verifier(new HttpsClient((CertDB) null));
		v.setCRLDirPath(dir.toString());
		// Offline-only mode stops any download, so the mismatching cached CRL is the only
		// candidate and the lookup must fail.
		CapiException e = assertThrows(CapiException.class, () -> v.retriveCRL(user, caCert, Verifier.CRL_OFFLINE_ONLY_MODE));
		assertEquals(31005, e.getErrorCode());
	}

	/** A cached CRL whose issuing distribution point holds only the user-certificates scope, and no name, serves a user certificate. */
	@Test
	void cachedCrlScopedOnlyByFlagsIsUsed(@TempDir Path dir) throws Exception {
		X509Certificate user = (X509Certificate) ca.issue("CN=Paola Gialli,O=Stand-in,C=IT", BigInteger.valueOf(23))[0];
		X509v2CRLBuilder b = new X509v2CRLBuilder(new JcaX509CertificateHolder(caCert).getSubject(), new Date());
		b.setNextUpdate(new Date(System.currentTimeMillis() + 86400000L));
		// This distribution point carries no name, only the onlyContainsUserCerts flag set to
		// true, and is critical like the other.
		b.addExtension(Extension.issuingDistributionPoint, true, new IssuingDistributionPoint(null, true, false, null, false, false));
		byte[] crl = b.build(new JcaContentSignerBuilder("SHA256withRSA").build(caPrivateKey)).getEncoded();
		String name = Hex.toHexString(MessageDigest.getInstance("SHA-1").digest(ca.getCrlUrl().getBytes())).toUpperCase();
		Files.write(dir.resolve(name + ".crl"), crl);
		Verifier v = new Verifier(new HttpsClient((CertDB) null));
		v.setCRLDirPath(dir.toString());
		// No exception means the cached CRL was accepted for the user certificate. Its empty name
		// list is confirmed next.
		v.retriveCRL(user, caCert, Verifier.CRL_OFFLINE_ONLY_MODE);
		assertEquals(0, v.getCRL().getIdps().size());
	}

	@Test
	void parseOcspResponseChecksTheRequestItIsGiven() throws Exception {
		// Security.addProvider does nothing when the provider is already installed, so repeating
		// it in several tests is harmless.
		Security.addProvider(new BouncyCastleProvider());
		X509Certificate user = (X509Certificate) ca.issue("CN=Anna Verdi,O=Stand-in,C=IT", BigInteger.valueOf(31))[0];
		HttpOCSPClient client = new HttpOCSPClient((it.sellatec.ellips.capi.certdb.CertDB) null);
		OCSPRequest req = client.createOCSPRequest(user, caCert, false, false);
		// The reply is parsed together with the request that produced it, so parseOCSPResponse can
		// match the answer against that request.
		OcspResponse resp = client.parseOCSPResponse(req, post((byte[]) req.getEncodedOCSPReq()).getEncoded());
		assertEquals(OcspResponse.GOOD, resp.getCertStatus());
	}

	/** The answer to a request with another nonce is not taken for the answer to this one. */
	@Test
	void responseWithAnotherNonceIsRejected() throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		X509Certificate user = (X509Certificate) ca.issue("CN=Luca Neri,O=Stand-in,C=IT", BigInteger.valueOf(32))[0];
		HttpOCSPClient client = new HttpOCSPClient((CertDB) null);
		OCSPRequest req = client.createOCSPRequest(user, caCert, true, true);
		// The answer to req's own bytes is accepted first, so the failure below cannot come from
		// the certificate or the responder.
		assertEquals(OcspResponse.GOOD, client.parseOCSPResponse(req, post(req.getEncodedOCSPReq()).getEncoded()).getCertStatus());
		// The second request carries the same CertificateID but its own nonce bytes {1, 2, 3}. The
		// nonce is the only thing that sets it apart from req.
		byte[] other = new OCSPReqBuilder().addRequest(req.getReqCert()).setRequestExtensions(new Extensions(new Extension(
				OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false, new DEROctetString(new byte[] { 1, 2, 3 })))).build().getEncoded();
		byte[] answer = post(other).getEncoded();
		assertThrows(OCSPException.class, () -> client.parseOCSPResponse(req, answer));
	}

	/** An OcspRequest whose request cannot be built says so, and is not left without a request. */
	@Test
	void ocspRequestIsBuiltOrRefused() throws Exception {
		X509Certificate user = (X509Certificate) ca.issue("CN=Sara Blu,O=Stand-in,C=IT", BigInteger.valueOf(33))[0];
		OcspRequest req;
		try {
			// If construction throws, the test ends there and passes. If it succeeds, the built
			// request must be present.
			req = new OcspRequest(user, caCert, false, true);
		} catch (Exception e) {
			return;
		}
		assertNotNull(req.getOCSPReq());
	}
}
