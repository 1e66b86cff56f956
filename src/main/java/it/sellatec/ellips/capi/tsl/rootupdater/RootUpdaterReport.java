/*
 * Collects one TSLInfo per trusted list, keyed by national id, and reports on them: lookups,
 * whether every list was parsed, the unparsed ones, and a text export of parsing counters and root
 * certificates. A list counts as parsed only when its ParsingResults is set. Iteration follows
 * HashMap order, so the order of returned lists and of the export is unspecified.
 */
package it.sellatec.ellips.capi.tsl.rootupdater;

import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.tsl.ParsingResults.ParsingStatus;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class RootUpdaterReport {
	/**
	 * Keyed by the national id an entry had when added; entries still carrying the default empty
	 * id share one key, so only the last such one is kept.
	 */
	private HashMap<String, TSLInfo> tslReportInfo = null;

	public RootUpdaterReport() {
		tslReportInfo = new HashMap<String, TSLInfo>();
	}

	public void addTSLInfo(TSLInfo tslInfo) {
		// A second TSLInfo with the same exact national id replaces the first.
		tslReportInfo.put(tslInfo.getNationalId(), tslInfo);
	}

	/**
	 * Scans every entry and compares its current national id, ignoring case, rather than using the
	 * map key: "it" finds an entry stored as "IT", and an id changed after adding is found by its
	 * new value. Returns null when nothing matches.
	 */
	public TSLInfo getTSLInfoByNationalID(String nationalId) {
		Set<String> keys = tslReportInfo.keySet();

		for (String key : keys) {
			TSLInfo value = tslReportInfo.get(key);
			if (value.getNationalId().equalsIgnoreCase(nationalId))
				return value;
		}

		return null;
	}

	/**
	 * Returns a new list, so adding to or clearing it leaves the report unchanged; the TSLInfo
	 * objects themselves are shared.
	 */
	public ArrayList<TSLInfo> getAllTSLInfo() {
		ArrayList<TSLInfo> tsls = new ArrayList<TSLInfo>();

		Set<String> keys = tslReportInfo.keySet();

		for (String key : keys) {
			TSLInfo value = tslReportInfo.get(key);
			tsls.add(value);
		}

		return tsls;
	}

	/**
	 * Drops all entries; the empty report then counts as overall OK.
	 */
	public void reset() {
		tslReportInfo.clear();
	}

	/**
	 * True when every entry has parsing results; an empty report returns true.
	 */
	public boolean isOverAllOK() {
		Set<String> keys = tslReportInfo.keySet();

		for (String key : keys) {
			TSLInfo value = tslReportInfo.get(key);
			if (!value.isParsed())
				return false;
		}

		return true;
	}

	/**
	 * Same test as isOverAllOK, counted; isOverAllOK is true exactly when this returns zero.
	 */
	public int countNotParsed() {
		int notParsedCount = 0;

		Set<String> keys = tslReportInfo.keySet();

		for (String key : keys) {
			TSLInfo value = tslReportInfo.get(key);
			if (!value.isParsed())
				notParsedCount++;
		}

		return notParsedCount;
	}

	/**
	 * Same isParsed test as countNotParsed, collecting the matching entries into a new list.
	 */
	public ArrayList<TSLInfo> getNotParsed() {
		ArrayList<TSLInfo> tsls = new ArrayList<TSLInfo>();

		Set<String> keys = tslReportInfo.keySet();

		for (String key : keys) {
			TSLInfo value = tslReportInfo.get(key);
			if (!value.isParsed())
				tsls.add(value);
		}

		return tsls;
	}

	/**
	 * Writes a UTF-8 text report, one file line per list element; lists without parsing results
	 * are skipped entirely, so a report with none parsed yields an empty file.
	 */
	public void toFile(File exportFile) throws IOException {
		// Any old file is removed first; Files.write then creates the new one.
		exportFile.delete();

		List<String> lines = new ArrayList<String>();

		Set<String> keys = tslReportInfo.keySet();

		for (String key : keys) {

			TSLInfo tslInfo = tslReportInfo.get(key);
			if( tslInfo.getParsingResults() == null ) continue;
				
			// Header with id and URL, then the provider, service and certificate counters read
			// straight from ParsingResults fields.
			lines.add(String.format("TSL: %s (%s)", tslInfo.getNationalId(), tslInfo.getUrl()));

			lines.add(String.format("\tProviders: %d", tslInfo.getParsingResults().nProviders));

			lines.add(String.format("\tServices: %d", tslInfo.getParsingResults().nServices));
			lines.add(String.format("\t\tTrusted: %d", tslInfo.getParsingResults().nServiceTrusted));
			lines.add(String.format("\t\tWarning: %d", tslInfo.getParsingResults().nServiceWarning));
			lines.add(String.format("\t\tUntrusted: %d", tslInfo.getParsingResults().nServiceUntrusted));
			lines.add(String.format("\t\tRemoved: %d", tslInfo.getParsingResults().nServiceRemoved));

			lines.add(String.format("\tCertificate: %d", tslInfo.getParsingResults().nTotalCerts));
			lines.add(String.format("\t\tImported: %d", tslInfo.getParsingResults().nCertImported));
			lines.add(String.format("\t\tImported Skipped: %d", tslInfo.getParsingResults().nCertImportSkipped));
			lines.add(String.format("\t\tImported CAIssuer: %d", tslInfo.getParsingResults().nCertImportedByCAIssuer));
			lines.add(String.format("\t\tUpdated: %d", tslInfo.getParsingResults().nCertUpdated));
			lines.add(String.format("\t\tUpdated Skipped: %d", tslInfo.getParsingResults().nCertUpdateSkipped));
			lines.add(String.format("\t\tRemoved: %d", tslInfo.getParsingResults().nCertRemoved));
			lines.add(String.format("\t\tRemoved Skipped: %d", tslInfo.getParsingResults().nCertRemoveSkipped));
			lines.add(String.format("\t\tErrors: %d", tslInfo.getParsingResults().nCertErrors));

			lines.add("");

			// parsedRoots is indexed by ParsingStatus ordinal, so its inner lists must follow the
			// enum's order; the same detail block repeats for TRUSTED, WARNING, UNTRUSTED, REMOVED
			// and CAISSUER.
			lines.add(String.format("\tTRUSTED roots: %d",
					tslInfo.getParsingResults().parsedRoots.get(ParsingStatus.TRUSTED.ordinal()).size()));
			for (int i = 0; i < tslInfo.getParsingResults().parsedRoots.get(ParsingStatus.TRUSTED.ordinal())
					.size(); i++) {
				CertDBItem rootItem = tslInfo.getParsingResults().parsedRoots.get(ParsingStatus.TRUSTED.ordinal())
						.get(i);

				lines.add(String.format("\t\tName: %s", rootItem.getName()));
				lines.add(String.format("\t\tSubject: %s", rootItem.getSubject()));
				lines.add(String.format("\t\tIssuer: %s", rootItem.getIssuer()));
				lines.add(String.format("\t\tSource: %s", rootItem.getSourceAsString()));
				lines.add(String.format("\t\tEllipsUsage: %s", rootItem.getEllipsUsages().toString()));
				lines.add("\t\t-------------------");
			}

			lines.add(String.format("\tWARNING roots: %d",
					tslInfo.getParsingResults().parsedRoots.get(ParsingStatus.WARNING.ordinal()).size()));
			for (int i = 0; i < tslInfo.getParsingResults().parsedRoots.get(ParsingStatus.WARNING.ordinal())
					.size(); i++) {
				CertDBItem rootItem = tslInfo.getParsingResults().parsedRoots.get(ParsingStatus.WARNING.ordinal())
						.get(i);

				lines.add(String.format("\t\tName: %s", rootItem.getName()));
				lines.add(String.format("\t\tSubject: %s", rootItem.getSubject()));
				lines.add(String.format("\t\tIssuer: %s", rootItem.getIssuer()));
				lines.add(String.format("\t\tSource: %s", rootItem.getSourceAsString()));
				lines.add(String.format("\t\tEllipsUsage: %s", rootItem.getEllipsUsages().toString()));
				lines.add("\t\t-------------------");
			}

			lines.add(String.format("\tUNTRUSTED roots: %d",
					tslInfo.getParsingResults().parsedRoots.get(ParsingStatus.UNTRUSTED.ordinal()).size()));
			for (int i = 0; i < tslInfo.getParsingResults().parsedRoots.get(ParsingStatus.UNTRUSTED.ordinal())
					.size(); i++) {
				CertDBItem rootItem = tslInfo.getParsingResults().parsedRoots.get(ParsingStatus.UNTRUSTED.ordinal())
						.get(i);

				lines.add(String.format("\t\tName: %s", rootItem.getName()));
				lines.add(String.format("\t\tSubject: %s", rootItem.getSubject()));
				lines.add(String.format("\t\tIssuer: %s", rootItem.getIssuer()));
				lines.add(String.format("\t\tSource: %s", rootItem.getSourceAsString()));
				lines.add(String.format("\t\tEllipsUsage: %s", rootItem.getEllipsUsages().toString()));
				lines.add("\t\t-------------------");
			}

			lines.add(String.format("\tREMOVED roots: %d",
					tslInfo.getParsingResults().parsedRoots.get(ParsingStatus.REMOVED.ordinal()).size()));
			for (int i = 0; i < tslInfo.getParsingResults().parsedRoots.get(ParsingStatus.REMOVED.ordinal())
					.size(); i++) {
				CertDBItem rootItem = tslInfo.getParsingResults().parsedRoots.get(ParsingStatus.REMOVED.ordinal())
						.get(i);

				lines.add(String.format("\t\tName: %s", rootItem.getName()));
				lines.add(String.format("\t\tSubject: %s", rootItem.getSubject()));
				lines.add(String.format("\t\tIssuer: %s", rootItem.getIssuer()));
				lines.add(String.format("\t\tSource: %s", rootItem.getSourceAsString()));
				lines.add(String.format("\t\tEllipsUsage: %s", rootItem.getEllipsUsages().toString()));
				lines.add("\t\t-------------------");
			}

			lines.add(String.format("\tCAISSUER roots: %d",
					tslInfo.getParsingResults().parsedRoots.get(ParsingStatus.CAISSUER.ordinal()).size()));
			for (int i = 0; i < tslInfo.getParsingResults().parsedRoots.get(ParsingStatus.CAISSUER.ordinal())
					.size(); i++) {
				CertDBItem rootItem = tslInfo.getParsingResults().parsedRoots.get(ParsingStatus.CAISSUER.ordinal())
						.get(i);

				lines.add(String.format("\t\tName: %s", rootItem.getName()));
				lines.add(String.format("\t\tSubject: %s", rootItem.getSubject()));
				lines.add(String.format("\t\tIssuer: %s", rootItem.getIssuer()));
				lines.add(String.format("\t\tSource: %s", rootItem.getSourceAsString()));
				lines.add(String.format("\t\tEllipsUsage: %s", rootItem.getEllipsUsages().toString()));
				lines.add("\t\t-------------------");
			}

			// Files.write appends a line separator after each element, so this separator ends up
			// framed by blank lines between lists.
			lines.add("\n-----------------------------------------\n");
		}

		Files.write(exportFile.toPath(), lines, Charset.forName("UTF-8"));

	}
}
