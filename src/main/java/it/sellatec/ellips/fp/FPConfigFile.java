/*
 * Holds the names of the keys that the program reads from its configuration, paired with built-in
 * defaults, and adds one way to read a directory path. Most keys are plain String constants, and a
 * matching DEF_ constant, where present, gives the value to fall back on. getPathname reads a key
 * through the inherited getElement, expands a leading *USER_HOME* marker, can reject values that
 * are not existing directories, and converts slashes to the current platform's separator, adding a
 * trailing one. The two-argument overload and the private trace helper both lead into the
 * three-argument version.
 */
package it.sellatec.ellips.fp;

import java.io.File;

/**
 * Inherits key lookup (getElement) and loading from ConfigFile; this subclass adds only constants,
 * a constructor and path handling.
 */
public class FPConfigFile extends ConfigFile {
	/**
	 * Keys that configure the signing token; they carry no defaults here, apart from the maximum
	 * timeout below.
	 */
	public static final String TOKEN_TYPE="token.type";
	public static final String TOKEN_PATH="token.path";
	public static final String TOKEN_PKCS11_LIB="token.pkcs11_lib";
	
	public static final String TOKEN_PKCS11_SLOT="token.pkcs11_slot";
	public static final String TOKEN_PKCS11_FLAGS="token.pkcs11_flags";
	public static final String TOKEN_PKCS11_TIMEOUT="token.pkcs11_timeout";
	public static final String TOKEN_MAX_TIMEOUT="token.max_timeout";
	/**
	 * Used as an int, unlike keys such as DEF_LDAP_MAXENTRIES whose defaults are kept as strings;
	 * the unit is set by whatever code reads TOKEN_MAX_TIMEOUT.
	 */
	public static final int DEF_TOKEN_MAX_TIMEOUT=20000;
	public static final String TOKEN_NETWORK_URL="token.network.url";
	
	public static final String TOKEN_LOGIN_BIO="token.login.bio";
	
	/**
	 * These three byte values are distinct single bits (1, 2 and 4), so they can be combined with
	 * bitwise OR and tested one by one in a single flags value.
	 */
	public static final byte LOGIN_PIN_EMPTY_STRING=(byte)0x01;
	public static final byte LOGIN_AUTH_PATH=(byte)0x02;
	
	public static final byte DISABLE_PIN_ENTRY=(byte)0x04;
	public static final String TOKEN_KSC_POS="token.ksc_pos";
	public static final String TOKEN_KSC_DESCR="token.ksc_descr";
	
	public static final String TEMP_DIR="temp.dir";
	/**
	 * Built once when the class is initialised, from the JVM's temporary directory plus
	 * FPMainFrame.FILE_SEP, so it always ends with that separator; being non-final, it can be
	 * reassigned later at run time.
	 */
	public static String DEF_TEMP_DIR=System.getProperty("java.io.tmpdir")+FPMainFrame.FILE_SEP;
	
	public static final String VERIFY_DIR="prefs.verify.path";
	
	public static final String TRACE_FLAG="trace.flag";
	
	public static final String DATE_FORMAT="cert.date";
	public static final String DEF_DATE_FORMAT="dd/MM/yyyy 'h.' HH.mm.ss";
	
	public static final String LIST_DATE_FORMAT="list.date";
	public static final String DEF_LIST_DATE_FORMAT="dd/MM/yy";
	
	// inizio ldap
	public static final String LDAP_MAXENTRIES	="ldap.maxentries";
	/**
	 * Kept as a String, so callers must parse it if they need a number.
	 */
	public static final String DEF_LDAP_MAXENTRIES	="50";
	
	public static final String LDAP_CIPHER_CERTIFICATE_SERVER	="ldap.cipher.certificates.server";
	
	// fine ldap
	
	public static final String DIR_SAVE_SIGNED="dir.save.signed";
	
	public static final String XML_EXTENSION="xml.extension";
	public static final String DEF_XML_EXTENSION="xml";
	
	public static final String SIGNED_EXTENSION="signed.extension";
	public static final String DEF_SIGNED_EXTENSION="p7m";
	public static final String PDF_EXTENSION="pdf.extension";
	public static final String DEF_PDF_EXTENSION="pdf";
	public static final String SIGNED_DETACHED_EXTENSION="signed.detached.extension"; // .p7s
	public static final String DEF_SIGNED_DETACHED_EXTENSION="p7s";
	public static final String SIGNED_EXTENSION_1="signed.extension.1"; 
	public static final String DEF_SIGNED_EXTENSION_1="eff";
	
	public static final String CIPHERED_EXTENSION="ciphered.extension";
	public static final String DEF_CIPHERED_EXTENSION="p7e";
	
	/**
	 * Unlike the other extensions, this default has no matching configuration key in this class.
	 */
	public static final String DEF_M7M_EXTENSION="m7m";
	
	public static final String CIPH_USE_SUBJECT_KEY_ID_FOR_RECIPIENT="ciph.use.subjectkeyid";

	public static final String ASICE_EXTENSION="asice.extension";
	public static final String ASICS_EXTENSION="asics.extension";
	public static final String DEF_ASICE_EXTENSION="asice";
	public static final String DEF_ASICS_EXTENSION="asics";
	
	public static final String LIB_EXTENSION="pcks11.extension";
	/**
	 * One default library extension per platform; the caller picks the one that matches the
	 * running operating system.
	 */
	public static final String DEF_WIN_LIB_EXTENSION="dll";
	public static final String DEF_LINUX_LIB_EXTENSION="so";
	public static final String DEF_MACOS_LIB_EXTENSION="dylib";
	
	public static final String SOFT_EXTENSION="softtoken.extension";
	public static final String DEF_SOFT_EXTENSION="tok";
	
	public static final String PS_FS_NAME="ps.filesystem.name";
	public static final String DEF_PS_FS_NAME="Ellips.tok";
	
	public static final String SIA_PS_FS_NAME="SIASecure.tok";
	
	public static final String CERT_EXTENSION="cert.extension";
	public static final String DEF_CERT_EXTENSION="cer";
	
	public static final String XSL_EXTENSION="XSL.extension";
	public static final String DEF_XSL_EXTENSION="xsl";
	
	public static final String P12_EXTENSION="p12.extension";
	public static final String DEF_P12_EXTENSION="p12";
	
	public static final String PFX_EXTENSION="pfx.extension";
	public static final String DEF_PFX_EXTENSION="pfx";
	
	public static final String TST_EXTENSION="tst.extension";
	public static final String DEF_TST_EXTENSION="tsr";
	
	public static final String TSD_EXTENSION="tsd.extension";
	public static final String DEF_TSD_EXTENSION="tsd";
	
	public static final String PREVIEW_SHELL="preview.shell";
	/**
	 * Holds a program path and its argument in one string, so whatever runs it must split it on
	 * the space.
	 */
	public static final String DEF_LINUX_PREVIEW_SHELL="/usr/Vendor/FP5/open/open /usr/Vendor/FP5/open/open.conf";
	public static final String DEF_MACOS_PREVIEW_SHELL="open";
	
	public static final String FONT_NAME="prefs.gui.font.name";
	public static final String DEF_FONT_NAME="Tahoma";
	
	public static final String FONT_SIZE="prefs.gui.font.size";
	public static final int DEF_FONT_SIZE=12;
	
	public static final String LAF="prefs.gui.laf";
	/**
	 * Fully qualified look-and-feel class names, one for Linux and one for macOS.
	 */
	public static final String DEF_LINUX_LAF="javax.swing.plaf.metal.MetalLookAndFeel";
	public static final String DEF_MAC_LAF="apple.laf.AquaLookAndFeel";
	
	public static final String LANGUAGE="prefs.gui.language";
	
	public static final String OCSP_ACCESS_MODE="prefs.ocsp.accessMode";
	
	public static final String OCSP_SERVER_LIST="prefs.ocsp.serverList";
	public static final String DEF_OCSP_SERVER_LIST="http://ocsp.vendor.example";
	
	public static final String OCSP_LAST_RESPONDER="prefs.ocsp.lastResponder";
	public static final String OCSP_TIMEOUT="prefs.ocsp.timeout";
	
	public static final String SERVICE_PORTAL_SERVER="prefs.service.portal";
	public static final String DEF_SERVICE_PORTAL_SERVER="https://portal.vendor.example/wsx/services";
	
	public static final String CRL_SAVE_CRL="prefs.crl.save_crl";
	public static final String CRL_ACCESS_MODE="prefs.crl.accessMode";
	public static final String CRL_DIR_TIMEOUT="prefs.crl.dir_timeout";

	public static final String ENV_SAVE_FORMAT="prefs.envelope.saveFormat";
	public static final int DEF_ENV_SAVE_FORMAT=1;
	
	/**
	 * Declared non-final like several keys below, so both key and default can be changed at run
	 * time, unlike the final constants above.
	 */
	public static String SIGN_MIN_KEY_LEN="prefs.sign.min.key";
	public static int DEF_SIGN_MIN_KEY_LEN=1024;
	
	public static String SIGN_PADES_PROFILE="prefs.sign.pades.profile";
	public static int DEF_SIGN_PADES_PROFILE=1;
	
	public static String SIGN_HASH="prefs.sign.hash";
	public static final String DEF_SIGN_HASH="SHA-256";
	
	public static String SIGN_VERIFY_SIGNER="prefs.sign.verify.signer";
	public static final boolean DEF_SIGN_VERIFY_SIGNER=false;
	
	public static final String P7_PDF_INCLUDE_TIME_STAMP="prefs.p7Envelope.includeTimeStamp";
	public static final boolean DEF_P7_PDF_INCLUDE_TIME_STAMP=false;

	public static final String P7_GENERATE_DETACHED="prefs.p7Envelope.generate.detached";
	public static final boolean DEF_P7_GENERATE_DETACHED=false;

	public static final String DragDrop_PDF_SIGNATURE = "prefs.dragndrop.pdf.signaturetype";

	public static String DIR_SIGN_IS_P7MODE="prefs.directory.sign.mode.isP7";
	
	public static final String VISIBLE_PDF_LABEL_FONTSIZE="visible.pdf.label.font.size";
	public static final int DEF_VISIBLE_PDF_LABEL_FONTSIZE=10;
	
		// Visible signature:
	public static final String VISIBLE_PDF_LAST_STAMP="visible.pdf.last.stamp.path";
	
	public static final String XML_ENV_FORMAT="prefs.XMLEnvelope.format";
	public static final int DEF_XML_ENV_FORMAT=3;
	
	public static final String XML_CANONICALIZATION="prefs.XMLEnvelope.canonicalization";
	public static final int DEF_XML_CANONICALIZATION=4;
	public static final String XML_INCLUDE_TIME_STAMP="prefs.XMLEnvelope.includeTimeStamp";
	public static final boolean DEF_XML_INCLUDE_TIME_STAMP=false;

	public static String CONTENT_ENC_ALG="prefs.content.enc.alg";
	public static int DEF_CONTENT_ENC_ALG=0;
	
	public static final String PKCS11_LIBS_NUM="pkcs11.libs_num";
	public static final String PKCS11_LIB_NAME="pkcs11.lib_name";
	public static final String PKCS11_LIB_DLL="pkcs11.lib_dll";
	
	public static final String PKCS11_SHOW_OBJECT_FILTER="pkcs11.showObjectFilter";
	
	public static final String MIME_TYPE_FILE="fp_mime.cfg";
	
	//Path file Dati
	public static String HOMEPAGE="ellips_homepage.url";
	public static String DEF_HOMEPAGE="www.vendor.example";
	public static String DEF_HOMEPAGE_BDI="http://www.customer.example/footer/firmadigitale";
	public static String ALLOW_DATA_MANIPULATION="allowDataManipulation";
	public static String TIMEZONE="timezone";
	public static String DEF_TIMEZONE="ECT";
	public static String DEF_COUNTRY_TAG="DNCountry.default";
	
	public static String USERS_HOME="users.home";
	/**
	 * Computed at class initialisation from the user.home system property; it ends with
	 * FPMainFrame.FILE_SEP, giving a folder named fp.users inside the user's home.
	 */
	public static String DEF_USERS_HOME=System.getProperty("user.home")+FPMainFrame.FILE_SEP+"fp.users"+FPMainFrame.FILE_SEP;
	
	//Trace/debug
	public static final String LOG_FLAG="log.flag";
	public static final String LOG_FILE="log.file";

	public static final String GEN_LOG_FILE="log.general.file";
	
	//Resto
	public static String SHOW_VERIFY_CERT_MESSAGE="prefs.verify.showVerifyCertMessage";

	public static String ENV_STREAM="prefs.envelope.big";
	public static boolean DEF_ENV_STREAM=true;
	
	public static String ENV_TMP_DIR="env.tmp";
	
	/**
	 * Three keys and three defaults per language; the Windows-style defaults are relative paths,
	 * so they depend on the working directory, while the macOS and Linux variants are absolute.
	 */
	public static String HELP_PROG="help.filename";	// Help file (.htm) in italiano
	public static String HELP_PROG_EN="help.filename.en";	// Help file (.htm) in inglese
	public static String HELP_PROG_DE="help.filename.de";	// Help file (.htm) in tedesco
	public static String DEF_HELP_PROG="./doc/index.htm";
	public static String DEF_HELP_PROG_EN="./doc_en/index.htm";
	public static String DEF_HELP_PROG_DE="./doc_de/index.htm";

	public static String DEF_MACOS_HELP_PROG="/Applications/File Protector.app/Contents/Resources/doc/index.htm";
	public static String DEF_MACOS_HELP_PROG_EN="/Applications/File Protector.app/Contents/Resources/doc_en/index.htm";
	public static String DEF_MACOS_HELP_PROG_DE="/Applications/File Protector.app/Contents/Resources/doc_de/index.htm";
	
	public static String DEF_LINUX_HELP_PROG="/usr/Vendor/FP5/doc/index.htm";
	public static String DEF_LINUX_HELP_PROG_EN="/usr/Vendor/FP5/doc_en/index.htm";
	public static String DEF_LINUX_HELP_PROG_DE="/usr/Vendor/FP5/doc_de/index.htm";
	
	public static final String LDAPDB_FILE="ldap.db";

	public static String CERTDB_UPGRADE 		= "upgrade.done";
	
	public static String SAVE_DEC_ENV="saveEnvOnlySigned";

	public static String INCLUDE_CHAIN="prefs.envelope.includeCertChain";
	
	public static String ShowSignerCredentialbyCN="showSignerCredentialByCN";
	
	public static String ALLOW_SIGN_ONLY_NON_REPUDIATION_CRITICAL="allowSignOnlyNoRepudiationCritical";
	
	public static String ALLOW_KEY_MANAGER="allowKeyManager";
	public static String ALLOW_SHOW_CERT="allowShowCert";
	public static String ALLOW_SIGN_NO_CRITICAL="allowSignUsingNotCriticalKey";
	public static String ALLOW_SIGN_USING_CIPHER_CERTIFICATE = "allowSignUsingCipherCertificate";
	public static String ALLOW_CIPH_NO_CRITICAL="allowEncUsingNotCriticalKey";

	public static String ASK_DETACH_FORMAT="allowCreateDetachEnvelope";
	public static String LOGIN_ACTION="login.action";
	/**
	 * The values 0 to 4 are the accepted settings for the LOGIN_ACTION key; 0 allows all actions,
	 * each of the others allows only one.
	 */
	public static final int DEF_LOGIN_ACTION=0; // Tutte le azioni firma,cifra,cifra e firma
	public static final int SIGN_LOGIN_ACTION=1; // Solo firma
	public static final int VERIFY_LOGIN_ACTION=2; // Solo verifica
	public static final int CIPH_LOGIN_ACTION=3; // Solo cifratura
	public static final int SIGNCIPH_LOGIN_ACTION=4; // Solo firma+cifratura

	public static String SIGN_LOOP="sign.loop";
	public static String CIPH_LOOP="cipher.loop";
	public static String SIGNCIPH_LOOP="signcipher.loop";
	public static String VERIFY_LOOP="verify.loop";
	public static String TIMESTAMPREQ_LOOP="timeStampReq.loop";
	public static String HOWTO_ACTIVE="howto.active";
	public static String FILESELECTOR_ACTIVE="fileselector.active";
	public static String FILESELECTOR_DIRFIRMATI="fileselector.dirFirmati.active";

	public static String ALLOW_SIGN_SAVE_FORMAT="allowSignSaveFormat";
	public static String ALLOW_CIPH_SAVE_FORMAT="allowCiphSaveFormat";

	public static String APP_MODE="prefs.app_mode";
    /**
     * Possible values for the APP_MODE key, compared as strings.
     */
    public static String APP_MODE_FULL="full";
    public static String APP_MODE_BASIC="basic";
    public static String APP_MODE_VERIFY_ONLY = "verify_only";
    public static String LEGACY_UI = "prefs.ui.legacy";

	public static String PROXY_ENABLED="prefs.proxy.enabled";
	public static String PROXY_ADDRESS="prefs.proxy.host";
	public static String PROXY_USER="prefs.proxy.username";
	public static String PROXY_USERDOMAIN="prefs.proxy.userdomain";
	public static String PROXY_PWD="prefs.proxy.password";
	public static String PROXY_FLAGS="prefs.proxy.flags";
	public static String PROXY_AUTO="prefs.proxy.autoConfig";
	public static String PROXY_NONHOST="prefs.proxy.nonProxyHosts";
	public static String PROXY_AUTH_ONLY_BASIC="prefs.proxy.auth.only.basic";
	
	public static String PROXY_SOCKS_LDAP="prefs.proxy.socks";
	public static String PROXY_SOCKS_LDAP_PORT="prefs.proxy.socks.port";
	public static String PROXY_SOCKS_LDAP_USER="prefs.proxy.socks.user";
	public static String PROXY_SOCKS_LDAP_PWD="prefs.proxy.socks.pwd";
	public static String SOCKS_LDAP_NONHOST="prefs.proxy.socks.nonProxyHosts";
	/**
	 * Per its own comment, a marker put in front of a stored value to show that it is encrypted.
	 */
	public static String ENC_PREFIX="{e}";	// Encrypted Prefix

	public static String CRL_PROT_LDAP="prefs.crl.useLDAP";
	public static String CRL_PROT_HTTP="prefs.crl.useHTTP";
	public static String CRL_PROT_FIRST="prefs.crl.default";
	
	public static String CDB_SERVER_ADDR="prefs.cdb.serverAddress";
	public static String CDB_SERVER_PORT="prefs.cdb.serverPort";
	
	public static String TSL_SERVER_ADDR="prefs.tsl.serverAddress";
	public static String TSL_SERVER_PORT="prefs.tsl.serverPort";
	public static String DEF_TSL_SERVER_ADDR="https://eidas.agid.gov.it/TL/IT_TSL_signed.xml";

	public static String CDB_LAST_UPDATE="ca.cdb.last.update";
	public static String CDB_N_DAYS_BETWEEN_UPDATES="cdb.days.between.updates";
	/**
	 * Number of days; the matching key CDB_N_DAYS_BETWEEN_UPDATES can override it, and
	 * CDB_LAST_UPDATE holds the reference point.
	 */
	public static final int CDB_DEF_N_DAYS_BETWEEN_UPDATES=30;

	public static String ALLOW_CDB_UPDATE="prefs.cdb.update.enabled";
	public static String CHANGE_CDB_PWD_ENABLED="prefs.cdb.pwd.enabled";
	public static String SHOW_CERT_TYPE="prefs.show.cert.type";
	public static String SHOW_CERT_SUBCF_POLICES="prefs.show.cert.subcf.polices";
	
	
	public static String LDAP_SEARCH_SPECIFY_EMAIL="ldap.search.specify.email";

	public static String AUTO_GENERATE_DEFAULT_PROFILE="auto.generate.profile";
	public static String AUTO_GENERATE_DEFAULT_PROFILE_NAME="default";

	public static String DEF_AUTO_UPDATE_URL="https://portal.vendor.example/cms/vendor/Support/Downloads/FP/manifest.xml";
	public static String AUTO_UPDATE_URL="prefs.autoupdate.url";
	
	public static String AUTO_UPDATE_MIN_SPACE="prefs.autoupdate.min_disk_space";
	/**
	 * Minimum free disk space for auto-update; the unit is set by the code that reads
	 * AUTO_UPDATE_MIN_SPACE.
	 */
	public static int AUTO_UPDATE_MIN_SPACE_DEF=30;
	
	public static String FP_APP_LAST_UPDATE="fp.app.last.update";
	public static String FP_APP_N_DAYS_BETWEEN_UPDATES="fp.app.days.between.updates";
	public static final int FP_APP_DEF_N_DAYS_BETWEEN_UPDATES=30;
	
	public static String AUTO_UPDATE_ENABLED="prefs.autoupdate.enabled";
	public static String MAN_UPDATE_ENABLED="prefs.man.update.enabled";
	
	public static String SHOW_SIGN_MULTI="prefs.show.sign.multi";
	public static String SHOW_CIPH_LDAP="prefs.show.ciph.ldap";
	public static String SHOW_FPMAINFRAME_CHANGEPUK="prefs.show.fpmainframe.changepuk";
	public static String SHOW_PREFS="prefs.show.prefs";
	
	public static String START_AUTO_PREVIEW="prefs.start.auto.preview";
	
	public static final String MULTISIGN_REPORT_FILE="report.multisign";
	public static final String DEF_MULTISIGN_REPORT_FILE="report.multisign.log";
	
	public static final String MULTISIGN_PDF_REPORT_FILE="report.pdf.multisign";
	public static final String DEF_MULTISIGN_PDF_REPORT_FILE="report.pdf.multisign.log";
	
	public static final String MULTISIGN_XML_REPORT_FILE="report.xml.multisign";
	public static final String DEF_MULTISIGN_XML_REPORT_FILE="report.xml.multisign.log";
	
	public static final String NOT_SHOW_SHA1_WARNING="prefs.not.show.sha1.warning";
	
	public static final String ALLOW_TOKEN_CONFIG="allowTokenConfig";

	public static final String SINGLE_USER_MODE="singleUserMode";
	
	public static String DTS_ADDRESS="prefs.dts.service.URL";
	public static String DTS_USER="prefs.dts.service.username";
	public static String DTS_PWD="prefs.dts.service.password";
	public static String DTS_POLICY="prefs.dts.request.policy";
	public static String DTS_NONCE="prefs.dts.request.useNonce";
	public static String DTS_HASH_FUNC="prefs.dts.request.hashfunc";
	public static String DTS_DEF_HASH_FUNC="SHA-256";
	public static String DTS_INCLUDE_TSA="prefs.dts.request.certReq";
	public static String DTS_RFC_5544="prefs.dts.rfc5544";
	public static String DTS_RFC_5544_META_PROTECTED="prefs.dts.rfc5544.metadata.protected";
	
	public static String LOCK_TSA="prefs.ui.lockTSA";
	
	public static String DTS_DATEFORMAT="prefs.dts.viewer.dateFormat";
	public static String DTS_DEF_DATEFORMAT="yyyy-MM-dd HH:mm:ss z";
	
	public static String TOKEN_DATAMAXSIZE="token.data.maxsize";
	/**
	 * Non-final default paired with the TOKEN_DATAMAXSIZE key.
	 */
	public static int TOKEN_DEF_DATAMAXSIZE=1024;
	
	public static String TOKEN_ATR_CHECK="atr.token.check";
	public static String TOKEN_AUTO_CFG_SILENT="token.auto.cfg.silent";

	public static String FP_ABOUT="fp.about";
	
	public static String DEFAULT_PDF_STAMP="default.pdf.stamp";
	
	public static String ALLOW_REMOTE_SIGN="allow.remote.sign";
	public static String REMOTE_SIGN_SERVER_ADDRESS1="remote.sign.server1";
	public static String REMOTE_SIGN_SERVER_ADDRESS2="remote.sign.server2";
	public static String REMOTE_SIGN_SERVER_DOMAIN="remote.sign.domain";
	public static String REMOTE_SIGN_USER="prefs.remote.sign.username";
	public static String REMOTE_SIGN_SKIP_HTTP_PROXY="remote.sign.skip.http.proxy";	// Dominio/IP per evitare il proxy

 	public static final String EJBCA="prefs.ejbca";
 	public static final String EJBCA_SERVER="prefs.ejbca.server";
 	public static final String DEF_EJBCA_SERVER="https://webra.vendor.example:444/portal/ws/enroll/";
 	
 	public static final String ENCRYPT_RECIPIENT_REST_URL="encrypt.recipient.rest.url";
	public static final String DEF_ENCRYPT_RECIPIENT_REST_URL="https://raweb.customer.example:8093/EnrollRemoto/encryptorinfo/recipients.json";
	
	/**
	 * Hands the file name to ConfigFile, which does the loading and lookup; nothing else is set up
	 * here.
	 */
	public FPConfigFile(String fileName)
	{
		super(fileName);
	}
	/**
	 * Same as the three-argument form with check_dir set to true, so a configured value is used
	 * only if it names an existing directory.
	 */
	public String getPathname(String key,String default_path)
	{
		return getPathname(key,default_path,true);
	}
	// Restituisce il path con i separatori del sistema corrente e il separatore finale
	public String getPathname(String key,String default_path,boolean check_dir)
	{
		// The separator pair is chosen once per call from os.name; on Windows forward slashes
		// become backslashes, and everywhere else backslashes become forward slashes.
		char from_sep,to_sep;
		
		// Lower-casing first makes the test match values such as "Windows 10" whatever their case.
		if  (System.getProperty("os.name").toLowerCase().startsWith("windows"))
		{
			from_sep='/';
			to_sep='\\';
		}
		else
		{
			from_sep='\\';
			to_sep='/';
		}
		
		// Passes default_path along to getElement; the result is still null-checked below, so a
		// missing value makes the method return the normalised default_path.
		String pathname=getElement(key,default_path);
		
		// Logs the raw value, before *USER_HOME* expansion and separator conversion.
		trace("Pathname: "+pathname);
		
		if  (pathname!=null)
		{
			// Only a marker at the very start is expanded; one appearing later in the value stays
			// as literal text.
			if  (pathname.startsWith("*USER_HOME*"))
			{
				String pathtmp=pathname.substring("*USER_HOME*".length());
				pathname=FPMainFrame.user_home+pathtmp;
			}
			
			// The directory check runs on the expanded path before its separators are converted;
			// with check_dir false any non-null value is accepted, even a plain file or a missing
			// path.
			if  ((new File(pathname)).isDirectory()==false && check_dir)
			{
				// Dropping the value here makes the method return the normalised default_path
				// instead; the default itself is never checked for existence.
				pathname=null;
			}
			else
			{
				// Replaces every occurrence of the foreign separator, so a Windows value
				// "C:/data/in" becomes "C:\data\in".
				pathname=pathname.replace(from_sep,to_sep);
				// Ensures exactly one trailing separator is present, so callers can append a file
				// name directly: "C:\data\in" becomes "C:\data\in\", and "C:\data\in\" is left as
				// it is.
				if  (pathname.endsWith(String.valueOf(to_sep))==false)
				{
					pathname=pathname+String.valueOf(to_sep);
				}
			}
		}

		// The default is normalised in the same way, because it is returned whenever the
		// configured value is missing or rejected; a null default is left as null.
		if  (default_path!=null)
		{
			default_path=default_path.replace(from_sep,to_sep);
			if  (default_path.endsWith(String.valueOf(to_sep))==false)
			{
				default_path=default_path+String.valueOf(to_sep);
			}
		}

		// Returns the configured path if it survived the checks, otherwise the normalised
		// default_path, and null when both are null.
		return ((pathname!=null)?pathname:default_path);
	}
	/**
	 * Every line it writes starts with "[FPConfigFile]", with no space before the message.
	 */
	private void trace(String msg)
	{
		// Output goes through SaveOutput rather than straight to the console.
		SaveOutput.println("[FPConfigFile]"+msg);
	}
}
