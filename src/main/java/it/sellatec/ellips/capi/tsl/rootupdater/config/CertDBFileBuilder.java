package it.sellatec.ellips.capi.tsl.rootupdater.config;

/**
 * A stage of building a RootUpdaterConfigFile: the certificate DB file comes next.
 */
public interface CertDBFileBuilder {

	CertDBPasswordBuilder withCertDBFile(String file);
}
