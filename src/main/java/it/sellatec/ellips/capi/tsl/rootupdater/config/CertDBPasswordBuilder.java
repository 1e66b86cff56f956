package it.sellatec.ellips.capi.tsl.rootupdater.config;

/**
 * A stage of building a RootUpdaterConfigFile: the certificate DB password comes next.
 */
public interface CertDBPasswordBuilder {

	RootUpdaterConfigFile withCertDBPassword(String password);
}
