package it.sellatec.ellips.capi.xades;

/**
 * A transformation to apply to the signed XML: its algorithm URI and, for the XPath filter 2.0,
 * the filter type (subtract, intersect, union), the expression and its namespace; for XPath the
 * expression, for XSLT the style sheet's file name (all in value).
 */
public class XadesTransformation {

    private String algorithm;
    private String filter;
    private String value;
    private String nsPrefix;
    private String nsUri;

    public XadesTransformation(String algorithm, String filter, String value, String nsPrefix, String nsUri) {
        this.algorithm = algorithm;
        this.filter = filter;
        this.value = value;
        this.nsPrefix = nsPrefix;
        this.nsUri = nsUri;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getFilter() {
        return filter;
    }

    public String getValue() {
        return value;
    }

    public String getNsPrefix() {
        return nsPrefix;
    }

    public String getNsUri() {
        return nsUri;
    }
}
