/*
 * Converts ETSI service type URIs to short ids and back; urlToId strips the common prefix and any
 * "TSA/" or "CA/", so the TSS_QC URI gives "TSS-QC".
 */
package it.sellatec.ellips.capi.tsl;

public class TSLServiceType {
	public static final String QC  = "http://uri.etsi.org/TrstSvc/Svctype/CA/QC";
	public static final String QTST = "http://uri.etsi.org/TrstSvc/Svctype/TSA/QTST";
	public static final String TSS_QC = "http://uri.etsi.org/TrstSvc/Svctype/TSA/TSS-QC";
	public static final String IdV  = "http://uri.etsi.org/TrstSvc/Svctype/IdV";

	public static String urlToId(String url)
	{
		url = url.replace("http://uri.etsi.org/TrstSvc/Svctype/", "");
		url = url.replace("TSA/", "");
		url = url.replace("CA/", "");
		url = url.trim();
		return(url);
	}

	public static String idToUrl(String id)
	{
		switch(id)
		{
		case "QC":
			return(QC);
		case "QTST":
			return(QTST);
		case "TSS-QC":
		case "TSS_QC":
			return(TSS_QC);
		case "IdV":
			return(IdV);
		}
		// Ids other than the four handled, including lowercase forms, map to the empty string.
		return("");
	}

}
