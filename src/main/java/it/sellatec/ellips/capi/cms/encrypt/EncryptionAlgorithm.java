/*
 * Maps each supported content-encryption algorithm to its dotted OID string, which
 * EncryptEnvelopeGenerator turns into an ASN1ObjectIdentifier for the content encryptor.
 */
package it.sellatec.ellips.capi.cms.encrypt;

public enum EncryptionAlgorithm
{ 
	DES_EDE3_CBC("1.2.840.113549.3.7"),									//TripleDES
	RC2_CBC("1.2.840.113549.3.2"),
	IDEA_CBC("1.3.6.1.4.1.188.7.1.1.2"),
	CAST5_CBC("1.2.840.113533.7.66.10"),
	AES128_CBC("2.16.840.1.101.3.4.1.2"),
	AES192_CBC("2.16.840.1.101.3.4.1.22"),
	AES256_CBC("2.16.840.1.101.3.4.1.42"),
	CAMELLIA128_CBC("1.2.392.200011.61.1.1.1.2"),
	CAMELLIA192_CBC("1.2.392.200011.61.1.1.1.3"),
	CAMELLIA256_CBC("1.2.392.200011.61.1.1.1.4");

	/**
	 * Set once by the constructor and returned unchanged by getOid.
	 */
	private String oid;
	EncryptionAlgorithm(String oidStr)
	{
		this.oid = oidStr;
	}
	public String getOid()
	{
		return oid;
	}
}
