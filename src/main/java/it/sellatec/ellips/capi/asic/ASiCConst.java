/*
 * Collects the fixed names the ASiC code shares: the META-INF folder and mimetype entry, the two
 * ASiC mimetypes and file extensions, the entry names and numbered patterns used when writing
 * signatures, timestamps and manifests, and the regular expressions used to recognise those
 * entries when reading. It also holds the format and signature-type enums, plus the element and
 * attribute names of the ASiCManifest XML with its schema location. Writing names and reading
 * names are separate constants, so either side can be changed without touching the other.
 */
package it.sellatec.ellips.capi.asic;

import it.sellatec.ellips.capi.core.Trace;

import org.slf4j.Logger;

/**
 * Container containing constants, enumerations and defaults value related to
 * ASiC objects
 *
 */
public class ASiCConst {

	private final static Logger LOGGER = Trace.getLogger(ASiCConst.class.getName());

	public final static String META_INF_NAME = "META-INF";

	public final static String MIMETYPE_FILENAME = "mimetype";

	public static String ASIC_S_ZIPPED_DIR_FILENAME = "data.zip";

	// Key of the mimetype entry in the comment of the zip file
	public final static String ASIC_MYMETYPE_COMMENT_KEY = "mimetype=";

	/*
	 * ASIC-S mimetype
	 */
	public final static String ASIC_S_MIMETYPE = "application/vnd.etsi.asic-s+zip";

	/*
	 * ASIC-E mimetype
	 */
	public final static String ASIC_E_MIMETYPE = "application/vnd.etsi.asic-e+zip";

	public final static String ASIC_S_FILE_EXT = ".asics";
	public final static String ASIC_E_FILE_EXT = ".asice";
	public final static String ASIC_S_FILE_EXT_SHORT = ".scs";
	public final static String ASIC_E_FILE_EXT_SHORT = ".sce";

	public final static String GENERATOR_ASIC_S_CADES_SIGNATURE_FILENAME = META_INF_NAME + "/signature.p7s";
	public final static String GENERATOR_ASIC_S_XADES_SIGNATURE_FILENAME = META_INF_NAME + "/signatures.xml";
	public final static String GENERATOR_ASIC_S_TIMESTAMP_SIGNATURE_FILENAME = META_INF_NAME + "/timestamp.tst";
	/**
	 * MessageFormat pattern for numbered entries of an extended container. The '#' number format
	 * prints the index with no grouping, so index 1 gives META-INF/signature1.p7s and 1234 gives
	 * signature1234.p7s rather than signature1,234.p7s.
	 */
	public final static String GENERATOR_ASIC_E_CADES_SIGNATURE_FILENAME_PATTERN = META_INF_NAME
			+ "/signature{0,number,#}.p7s";
	public final static String GENERATOR_ASIC_E_XADES_SIGNATURE_FILENAME_PATTERN = META_INF_NAME
			+ "/signatures{0,number,#}.xml";
	public final static String GENERATOR_ASIC_E_TIMESTAMP_SIGNATURE_FILENAME_PATTERN = META_INF_NAME
			+ "/timestamp{0,number,#}.tst";
	public final static String GENERATOR_ASIC_E_MANIFEST_MULTIPLE_FILENAME_PATTERN = META_INF_NAME
			+ "/ASiCManifest{0,number,#}.xml";

	/**
	 * Signature file names and patterns recognized when parsing
	 */
	public final static String PARSER_ASIC_S_CADES_SIGNATURE_FILENAME = META_INF_NAME + "/signature.p7s";
	public final static String PARSER_ASIC_S_XADES_SIGNATURE_FILENAME = META_INF_NAME + "/signatures.xml";
	public final static String PARSER_ASIC_S_TIMESTAMP_SIGNATURE_FILENAME = META_INF_NAME + "/timestamp.tst";
	/**
	 * Regular expressions matched against entry names, where [.] is a literal dot. The manifest
	 * expression accepts META-INF/ASiCManifest.xml as well as numbered names such as
	 * META-INF/ASiCManifest2.xml, which is what the generator pattern writes.
	 */
	public final static String PARSER_ASIC_E_CADES_MANIFEST_FILENAME_REGEX = META_INF_NAME + "/ASiCManifest.*[.]xml";
	/**
	 * Manifest file name of an ASiC-E container with XAdES signatures
	 */
	public final static String PARSER_ASIC_E_XADES_MANIFEST_FILENAME = META_INF_NAME + "/manifest.xml";
	/**
	 * The .* on both sides lets a number or other text surround the keyword. So
	 * META-INF/signature.p7s and META-INF/signature3.p7s both match, while META-INF/signatures.xml
	 * does not because it lacks the .p7s ending.
	 */
	public final static String PARSER_ASIC_E_CADES_SIGNATURE_FILENAME_REGEX = META_INF_NAME + "/.*signature.*[.]p7s";
	public final static String PARSER_ASIC_E_XADES_SIGNATURE_FILENAME_REGEX = META_INF_NAME + "/.*signatures.*[.]xml";
	public final static String PARSER_ASIC_E_TIMESTAMP_SIGNATURE_FILENAME_REGEX = META_INF_NAME + "/.*timestamp.*[.]tst";

	/**
	 * SIMPLE makes the factory build an ASiCSContainer, and EXTENDED makes it build an
	 * ASiCEContainer.
	 */
	public enum ASIC_FORMAT {
		SIMPLE, EXTENDED
	}

	/**
	 * ASiC signature types
	 */
	public enum ASIC_SIGNATURE_TYPE {
		CADES, XADES, TIMESTAMP
	}

	/**
	 * Xml tags and Xml patterns constants
	 */
	public final static String XML_ASIC_NS = "http://uri.etsi.org/02918/v1.2.1#";
	public final static String XML_ASIC_PREFIX = "asic";
	public final static String XML_ASIC_MANIFEST_ELEM = "ASiCManifest";
	public final static String XML_ASIC_SIGREFERENCE_ELEM = "SigReference";
	public final static String XML_ASIC_XADES_SIGNATURES_ELEM = "XAdESSignatures";
	public final static String XML_ASIC_SIGREFERENCE_MIMETYPE_ATTR = "MimeType";
	public final static String XML_ASIC_URI_ATTR = "URI";
	public final static String XML_ASIC_DATAOBJREFERENCE_ELEM = "DataObjectReference";

	/**
	 * Local schema which ASiCManifest xml file is checked against
	 */
	public static final String ASIC_MANIFEST_SCHEMA_PATH = "/it/sellatec/ellips/capi/asic/ts_102918v010301.xsd";

}
