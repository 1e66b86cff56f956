package it.sellatec.ellips.capi.tsl.rootupdater.config;

/**
 * A stage of building a RootUpdaterConfigFile: the home folder comes next.
 */
public interface HomeFolderBuilder {

	CertDBFileBuilder withHomeFolder(String path);
}
