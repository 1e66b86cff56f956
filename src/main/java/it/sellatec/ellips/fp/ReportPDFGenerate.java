/*
 * Writes a PDF report of certificate and timestamp checks, either for a tree of signatures in an
 * envelope or for a set of standalone timestamp tokens. The constructor opens the iText document
 * on the output file, and init loads the status icons and builds the reusable result cells. One
 * generate overload then writes a preface, a four-column summary table and the detail pages, and
 * close must come last to finish the file. While building the table, each row runs a freshly
 * configured Verifier and stores its results (status codes, revocation data, timestamp fields,
 * warnings) on the TreeSign.SignEntry. The detail pages only read those stored values, so the
 * table must always be built before the pages.
 */
package it.sellatec.ellips.fp;

import com.itextpdf.text.BadElementException;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Jpeg;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.draw.LineSeparator;

import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.dts.TimeStampToken;
import it.sellatec.ellips.capi.http.HTTP;
import it.sellatec.ellips.capi.http.HttpOCSPClient;
import it.sellatec.ellips.capi.http.Verifier;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.swing.tree.DefaultMutableTreeNode;

import org.bouncycastle.asn1.cmp.PKIStatus;

public class ReportPDFGenerate {
	public static String reportSuffix= "__report.pdf";
	/**
	 * Fonts are static, so every report built in the same JVM shares them: an 18-point bold title,
	 * 9-point bold headers and 9-point body text.
	 */
	private static Font titleFont = new Font(Font.FontFamily.HELVETICA, 18, Font.BOLD);
	private static Font headerFont = new Font(Font.FontFamily.HELVETICA, 9, Font.BOLD);
	private static Font tableFont = new Font(Font.FontFamily.HELVETICA, 9, Font.NORMAL);
	/**
	 * Opened by the constructor and written to by every add method; nothing reaches the file until
	 * close() is called.
	 */
	Document document=null;
	/**
	 * Pattern read from the cert.date config key. It is passed to Verifier.setSignTime together
	 * with a string formatted by sdfOutput, so the verifier can parse that string back.
	 */
	private String dateFormat=null;
	/**
	 * Formats the verification date in the preface, signing times and revocation dates, so all of
	 * them share the configured pattern.
	 */
	private SimpleDateFormat sdfOutput=null;
	/**
	 * Borderless cells that hold only an icon, reused for every result column entry. If init fails
	 * before a cell is built it stays null, and rows then get the plain text OK, KO or WARNING
	 * instead.
	 */
	private PdfPCell cellOk=null;
	private PdfPCell cellKo=null;
	private PdfPCell cellwarn=null;
	/**
	 * Icons are loaded from the classpath and scaled to 60 percent in init. Any of them can stay
	 * null if loading fails.
	 */
	Image jpegCrt=null;
	Image jpegTst=null;	
	Image jpegOk=null;
	Image jpegKo=null;
	Image jpegWarning=null;
	/**
	 * Kept so addPage can read the current page number and print a cross-reference to the
	 * timestamp page that follows.
	 */
	PdfWriter writer=null;
	
	/**
	 * Creates or overwrites the file at reportPath, registers the PageXofY page event before
	 * open() so the handler sees pages from the first one on, then opens the document and prepares
	 * the shared resources. Any failure is printed and rethrown, so no half-initialised instance
	 * is returned.
	 */
	public ReportPDFGenerate(String reportPath) throws Exception {
		try {
			document = new Document();
			writer = PdfWriter.getInstance(document, new FileOutputStream(reportPath));
			writer.setPageEvent(new PageXofY());
			document.open();
			init();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}	
	
	/**
	 * Loads the date pattern first, so sdfOutput exists even if an image fails. Each image load
	 * can throw; the first failure skips every later image and cell, and the exception is only
	 * printed.
	 */
	private void init() {
		dateFormat = FPMainFrame.cfg.getElement("cert.date", "dd/MM/yyyy 'h.' HH.mm.ss");
		sdfOutput = new SimpleDateFormat(dateFormat);
		try {
			jpegOk = Jpeg.getInstance(ReportPDFGenerate.class.getResource("/images/ok16.png"));
			jpegOk.scalePercent(60f);
			jpegKo = Jpeg.getInstance(ReportPDFGenerate.class.getResource("/images/ko16.png"));
			jpegKo.scalePercent(60f);
			jpegCrt = Jpeg.getInstance(ReportPDFGenerate.class.getResource("/images/certificato-16.png"));
			jpegCrt.scalePercent(60f);
			jpegTst = Jpeg.getInstance(ReportPDFGenerate.class.getResource("/images/ts16.png"));
			jpegTst.scalePercent(60f);
			jpegWarning = Jpeg.getInstance(ReportPDFGenerate.class.getResource("/images/warning16.png"));
			jpegWarning.scalePercent(60f);
			{
				// The chunk offsets of 2 and 4 shift the icon inside the cell. The other two cells
				// are built the same way with different icons.
				cellOk=new PdfPCell();
				cellOk.setHorizontalAlignment(Element.ALIGN_LEFT);
				cellOk.setBorder(0);
				cellOk.setVerticalAlignment(Element.ALIGN_CENTER);
				Paragraph pOk=new Paragraph();
				pOk.add(new Chunk(jpegOk, 2f,4f));
				cellOk.addElement(pOk);
			}
			{
				cellKo=new PdfPCell();
				cellKo.setHorizontalAlignment(Element.ALIGN_LEFT);
				cellKo.setBorder(0);
				cellKo.setVerticalAlignment(Element.ALIGN_CENTER);
				Paragraph pKo=new Paragraph();
				pKo.add(new Chunk(jpegKo, 2f,4f));
				cellKo.addElement(pKo);
			}
			{
				cellwarn=new PdfPCell();
				cellwarn.setHorizontalAlignment(Element.ALIGN_LEFT);
				cellwarn.setBorder(0);
				cellwarn.setVerticalAlignment(Element.ALIGN_CENTER);
				Paragraph pWarn=new Paragraph();
				pWarn.add(new Chunk(jpegWarning, 2f,4f));
				cellwarn.addElement(pWarn);
			}
		} catch (BadElementException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}		
	}

	/**
	 * Report for standalone timestamp tokens: one summary row per token, then one detail page per
	 * token in the same order. matchSignatureValue must have at least tst.length entries.
	 * isRevokedArray is used only when its length equals tst.length; otherwise every token is
	 * treated as not revoked.
	 */
	public void generate(String envelopePathName, TimeStampToken[] tst, boolean[] matchSignatureValue, boolean[] isRevokedArray) throws Exception {
		addPreface(envelopePathName);
		Paragraph paragraphTable = new Paragraph();
		PdfPTable table = addTableHeader(FPMainFrame.dictionary.getString("MainFrame.jMenuItemReqTST.label"));
		// These entries are not attached to any tree. They only carry the data that addTSTEntry
		// fills in and addTSPage prints. The hash match is seeded here because addTable passes
		// alreadyVerified=true, which keeps addTSTEntry from recomputing it.
		TreeSign.SignEntry[] sEntryArr = new TreeSign.SignEntry[tst.length];
		for (int i = 0; i < tst.length; i++) {
			sEntryArr[i] = new TreeSign.SignEntry();
			sEntryArr[i].setTSmatch(matchSignatureValue[i]);
		}
		addTable(table, paragraphTable, sEntryArr, tst, isRevokedArray);
		// Pages must follow the table, because addTSTEntry sets the TSA name, time, policy, serial
		// and verify status that addTSPage prints. For example, two tokens give two table rows and
		// then two pages.
		for (int i = 0; i < tst.length; i++) {
			addTSPage(sEntryArr[i]);
		}
	}
	
	/**
	 * Report for a signature tree. Every child of rootNode must be a TreeSign.SignEntry, or the
	 * casts in addTable and addPages throw ClassCastException.
	 */
	public void generate(String envelopePathName, DefaultMutableTreeNode rootNode) throws Exception {
		addPreface(envelopePathName);
		Paragraph paragraphTable = new Paragraph();
		PdfPTable table = addTableHeader(FPMainFrame.dictionary.getString("VerifySignList.SignerTable.label1"));
		// The table pass runs every verification and stores the results on the entries. addPages
		// then only renders them, so swapping these two calls would print pages with no status.
		addTable(table, paragraphTable, rootNode);
		addPages(rootNode);
	}
	
	/**
	 * The verification date is the current time in sdfOutput's pattern. The three blank lines at
	 * the end separate the preface from the table.
	 */
	private void addPreface(String file) throws DocumentException {
		Paragraph preface = new Paragraph();
		// creating title
		addEmptyLine(preface, 1);
		preface.add(new Paragraph(FPMainFrame.dictionary.getString("Report.title"), titleFont));
		addEmptyLine(preface, 1);
		preface.add(new Paragraph(FPMainFrame.dictionary.getString("Report.env.name")+" "+file, tableFont));
		preface.add(new Paragraph(FPMainFrame.dictionary.getString("Report.verify.date")+" "+sdfOutput.format(new Date()), tableFont));
		addEmptyLine(preface,3);
		document.add(preface);		
	}
	
	private PdfPTable addTableHeader(String first) throws DocumentException {
		// Four columns: entry name, issuer CN, page number and result icon. With relative widths
		// 15:10:3:3 on the full width, the first column gets 15/31, about 48 percent.
		PdfPTable table = new PdfPTable(4);
		table.setWidthPercentage(100f);
		try {
			float[] columnWidths = {15f, 10f, 3f, 3f};
			table.setWidths(columnWidths);
		} catch (DocumentException e) {
			e.printStackTrace();
			throw e;
		}
		float leading = tableFont.getSize() * 1.2f;
		// Default-cell settings apply only to cells added as plain text or Phrase, such as the
		// error and filler strings, so those stay borderless and left-aligned like the built
		// cells.
		table.getDefaultCell().setBorder(0);
		table.getDefaultCell().setHorizontalAlignment(Element.ALIGN_LEFT);
		table.getDefaultCell().setVerticalAlignment(Element.ALIGN_CENTER);
		PdfPCell c1 = new PdfPCell(new Phrase(first, headerFont));
		c1.setBackgroundColor(BaseColor.LIGHT_GRAY);
		c1.setHorizontalAlignment(Element.ALIGN_LEFT);
		c1.setBorder(0);
		c1.setVerticalAlignment(Element.ALIGN_CENTER);
		table.addCell(c1);
		c1 = new PdfPCell(new Phrase(FPMainFrame.dictionary.getString("TstDetailsDialog.jLabelIssuer.text"), headerFont));
		c1.setBackgroundColor(BaseColor.LIGHT_GRAY);
		c1.setHorizontalAlignment(Element.ALIGN_LEFT);
		c1.setBorder(0);
		c1.setVerticalAlignment(Element.ALIGN_CENTER);
		table.addCell(c1);

		c1 = new PdfPCell(new Phrase(FPMainFrame.dictionary.getString("Report.page"), headerFont));
		c1.setBackgroundColor(BaseColor.LIGHT_GRAY);
		c1.setHorizontalAlignment(Element.ALIGN_LEFT);
		c1.setBorder(0);
		c1.setVerticalAlignment(Element.ALIGN_CENTER);
		table.addCell(c1);

		c1 = new PdfPCell(new Phrase(FPMainFrame.dictionary.getString("Report.result"), headerFont));
		c1.setBackgroundColor(BaseColor.LIGHT_GRAY);
		c1.setHorizontalAlignment(Element.ALIGN_LEFT);
		c1.setBorder(0);
		c1.setVerticalAlignment(Element.ALIGN_CENTER);
		table.addCell(c1);
		
		// Marks the first row as a header, so iText repeats it at the top of each page the table
		// spills onto. It also makes row 0 the header row for the page-number arithmetic in
		// addEntry.
		table.setHeaderRows(1);
		return table;
	}			

	
	/**
	 * Walks only the top-level children here; addEntry recurses into deeper levels. The finished
	 * table is added to the document once, after every row is built.
	 */
	private void addTable(PdfPTable table, Paragraph paragraphTable, DefaultMutableTreeNode rootNode) throws DocumentException {
		int level = 0;
		trace("[createTable]rootNode.getChildCount(): " + rootNode.getChildCount());
		for (int i = 0; i < rootNode.getChildCount(); i++) {
			TreeSign.SignEntry sEntry = (TreeSign.SignEntry) rootNode.getChildAt(i);
			addEntry(table, level, sEntry);
		}
		paragraphTable.add(table);
		document.add(paragraphTable);
	}
	
	private void addTable(PdfPTable table, Paragraph paragraphTable, TreeSign.SignEntry[] sEntry, TimeStampToken[] tst, boolean[] isRevokedArray) throws DocumentException {
		int level = 0;
		trace("[createTable]TST ");
		// Every token is added at level 0 with alreadyVerified=true, so the TSmatch value seeded
		// by generate stays in force.
		for(int i=0; i<tst.length; i++) {
			boolean isRevoked=false;
			if(isRevokedArray!=null && isRevokedArray.length==tst.length)
				isRevoked=isRevokedArray[i];
			addTSTEntry(table, level, tst[i], sEntry[i], true, isRevoked);
		}
		paragraphTable.add(table);
		document.add(paragraphTable);
	}
	
	/**
	 * Adds one four-cell row for the signer, unless the entry holds only a mark. It then adds a
	 * row for the entry's timestamp and recurses into its children. Each error path fills the rest
	 * of the current row so the table stays aligned to four columns. The verdict and the verifier
	 * results are stored on sEntry for addPage to use later.
	 */
	private void addEntry(PdfPTable table, int level, TreeSign.SignEntry sEntry) {
		if(!sEntry.isOnlyMark()) {			
			// A new Verifier per entry, so one entry's sign time and OCSP-first setting never
			// carry over to the next.
			Verifier veri = getVerifier();
			String stringCert=null;
			try {
				trace("[createTable]Name: " + sEntry.getName());
				Paragraph p = new Paragraph();
				// The negative vertical offset lowers the certificate icon to the text baseline.
				// The indent grows by 10 points for each nesting level.
				p.add(new Chunk(jpegCrt, 2f, -3f));
				p.add(new Chunk("   " + sEntry.getName(), tableFont));
				PdfPCell cell = new PdfPCell(p);
				cell.setIndent(10 * level);
				cell.setHorizontalAlignment(Element.ALIGN_LEFT);
				cell.setBorder(0);
				cell.setVerticalAlignment(Element.ALIGN_CENTER);				
				table.addCell(cell);
			} catch (Exception e1) {
				// The name cell itself failed, so this message plus three blanks make up the full
				// row.
				table.addCell("Signer Error: " + e1.getMessage());
				table.addCell(" ");
				table.addCell(" ");
				table.addCell(" ");
				e1.printStackTrace();
				return;
			}
			try {
				// The certificate string is turned into bytes with the platform charset before
				// parsing. The same bytes are parsed again later for the verification step.
				stringCert = sEntry.getCert();
				Certificate cert = new Certificate(stringCert.getBytes());
				String issDn = cert.getInternalCert().getIssuerX500Principal().getName();
				LdapName ldapDN = new LdapName(issDn);
				String issCn = null;
				// LdapName lists RDNs from rightmost to leftmost, and the loop keeps the last CN
				// it meets. For CN=A,OU=x,CN=B the RDN list is CN=B, OU=x, CN=A, so the result is
				// A. If there is no CN, issCn stays null.
				for (Rdn rdn : ldapDN.getRdns()) {
					if (rdn.getType().compareToIgnoreCase("cn") == 0)
						issCn = (String) rdn.getValue();
				}
				trace("[createTable]Certificate Issuer: " + issCn);
				table.addCell(new Paragraph(issCn, tableFont));
			} catch (Exception e1) {
				// Name cell already written, so the message plus two blanks complete the four
				// cells.
				table.addCell("Signer Certificate Error: " + e1.getMessage());
				table.addCell(" ");
				table.addCell(" ");
				e1.printStackTrace();
				return;
			}
			trace("[createTable]table.getLastCompletedRowIndex(): " + (table.getLastCompletedRowIndex() + 2));
			// The page column shows the last completed row index plus 2. Row 0 is the header, so
			// the first data row shows 2, the second 3, and so on. This lines up with the detail
			// pages only while the summary fits on page 1 and each row gets exactly one following
			// page.
			table.addCell(new Paragraph(Integer.toString(table.getLastCompletedRowIndex() + 2), tableFont));
			// Sets the verifier's reference time to the signing time, using the same pattern the
			// string was formatted with. If setting it fails, the error is printed and
			// verification runs without that time.
			if (sEntry.getSigningTime() != null) {
				String signTime = sdfOutput.format(sEntry.getSigningTime());
				trace("[createTable]SignTime: " + signTime);
				try {
					veri.setSignTime(signTime, dateFormat);
				} catch (CapiException e) {
					e.printStackTrace();
				}
			}
			int[] res = null;
			try {
				// May switch the verifier to OCSP first before the check. Any result other than a
				// two-element array counts as a failure. By this point three cells exist, so the
				// error text fills the fourth one.
				revokeVerifyMode(new Certificate(stringCert.getBytes()), veri);
				res = veri.verify(stringCert.getBytes());
				trace("No verify status. Res is null? "+(res!=null)+" : "+ (res!=null? res.length: "empty"));
				if (res == null || res.length != 2) {
					trace("No verify status");
					throw new Exception("No verify status");
				}
			} catch (Exception e1) {
				trace("Verify Error: " + e1.getMessage());
				table.addCell("Verify Error: " + e1.getMessage());
				e1.printStackTrace();
				return;
			}
			sEntry.setVerifyStatus(res);
			// Revocation time and reason are copied only for second codes 13 and 14.
			// getVerifyStatus and addPage read them back when rendering the page.
			if(res[1]==13 || res[1]==14) {
				sEntry.setRevDate(veri.getRevTime());
				sEntry.setRevReason(veri.getRevReason());
			}						
			// OK needs all of these: a valid signature, no envelope error message, first code 12,
			// second code 15 or 14, a qualified certificate and key usage 2. Otherwise a second
			// code of 11 gives the warning icon whatever the first code is, for example {5, 11}.
			// Any other result, such as {12, 13}, gives KO.
			if (sEntry.isSignValid() && sEntry.getEnvInfo().getErrMsg() == null && res[0] == 12
						&& (res[1] == 15 ||res[1] == 14)
						&& veri.isQualified() && veri.getKeyUsage() == 2) {				
				if(cellOk!=null)
					table.addCell(cellOk);
				else
					table.addCell("OK");				
			} else if(res[1]==11) {
				if(cellwarn!=null)
					table.addCell(cellwarn);
				else
					table.addCell("WARNING");
			} else {
				if(cellKo!=null)
					table.addCell(cellKo);
				else
					table.addCell("KO");
			}
			// Reached only after a status was produced. Early returns above leave these fields
			// unchanged, and addPage prints the qualified and key-usage lines from them.
			sEntry.setQualified(veri.isQualified());
			sEntry.setKeyUsage(veri.getKeyUsage());
			sEntry.setWarningDelibera88_2015(veri.getCRL()!=null && veri.getCRL().isWarning_delibera_88_2015());
		}
		// The timestamp row is indented one level deeper. With alreadyVerified false, addTSTEntry
		// works out the hash match itself. Only a parse or status failure in getTSTfromEntry lands
		// in this catch, which writes a whole four-cell error row.
		if (sEntry.hasTS() > 0) {
			trace("[createTable] Entry hasTS ...");
			try {
				TimeStampToken tst = getTSTfromEntry(sEntry);
				boolean alreadyVerified = false;
				addTSTEntry(table, level + 1, tst, sEntry, alreadyVerified, false);
			} catch (Exception e) {
				table.addCell("TST Error: " + e.getMessage());
				table.addCell(" ");
				table.addCell(" ");
				table.addCell(" ");
			}
		}
		// Children come after the entry's own rows, which gives a depth-first pre-order. addPage
		// walks the tree in the same order, so row numbers and pages follow one sequence.
		if (sEntry.getChildCount() > 0) {
			trace("[createTable] Entry has child ...");
			for (int i = 0; i < sEntry.getChildCount(); i++) {
				addEntry(table, level + 1, (TreeSign.SignEntry) sEntry.getChildAt(i));
			}
		}
	}
	
	/**
	 * Parses the stored token bytes and rejects a null token or a non-accepted PKI status. The
	 * status numbers in the messages follow the PKIStatus constants of RFC 3161. Granted and
	 * granted-with-modifications fall to the default case and return the token.
	 */
	private TimeStampToken getTSTfromEntry(TreeSign.SignEntry sEntry) throws Exception {
		byte[] ts = sEntry.getTStamp();
		if (ts == null) {
			trace("[parseTSTEntry] Null TST");
			throw new Exception("Null Timestamp");
		} else {
			TimeStampToken tst = null;
			try {
				tst = new TimeStampToken(ts);
				trace("[parseTSTEntry] Parsing TimeStampToken ...");
				String errorMsg = null;
				switch (tst.getStatus()) {
				case PKIStatus.REJECTION:
					errorMsg = FPMainFrame.dictionary.getString("TimestampVerifyDialog.StatusCodeError.label") + " 2 (rejection)";
					break;
				case PKIStatus.WAITING:
					errorMsg = FPMainFrame.dictionary.getString("TimestampVerifyDialog.StatusCodeError.label") + " 3 (waiting)";
					break;
				case PKIStatus.REVOCATION_WARNING:
					errorMsg = FPMainFrame.dictionary.getString("TimestampVerifyDialog.StatusCodeError.label") + " 4 (revocationWarning)";
					break;
				case PKIStatus.REVOCATION_NOTIFICATION:
					errorMsg = FPMainFrame.dictionary.getString("TimestampVerifyDialog.StatusCodeError.label") + " 5 (revocationNotification)";
					break;
				default:
					break;
				}
				// The exception is printed by the catch below and then rethrown, so the caller
				// writes a TST error row.
				if (errorMsg != null)
					throw new Exception(errorMsg);
			} catch (Exception e1) {
				e1.printStackTrace();
				throw e1;
			}
			return tst;
		}
	}	
 
	/**
	 * Adds one four-cell row for a timestamp and fills the entry's timestamp fields: TSA name,
	 * time, verify status, match, policy, serial, algorithms and warning. alreadyVerified keeps an
	 * existing TSmatch. alreadyRevoked forces the second status code to 13 after verification.
	 */
	private void addTSTEntry(PdfPTable table, int level, TimeStampToken tst, TreeSign.SignEntry sEntry, boolean alreadyVerified, boolean alreadyRevoked) {
		Verifier veri = getVerifier();
		byte[] tsaCertificate;
		try {
			// When the token carries no TSA name, the issuer DN of the TSA certificate is used
			// instead. A null there ends the row with an error.
			String tsaName = tst.getTSAName();
			trace("[addTSTEntry] TSA Distinguish Name: " + tsaName);
			if (tsaName == null) {
				Certificate cert = new Certificate(tst.getTSACert());
				tsaName = cert.getIssuerDN();
				if (tsaName == null)
					throw new Exception("Null TSA Name");
			}
			LdapName ldapDN = new LdapName(tsaName);
			String cn = null;
			for (Rdn rdn : ldapDN.getRdns()) {
				if (rdn.getType().compareToIgnoreCase("cn") == 0)
					cn = (String) rdn.getValue();
			}
			trace("[addTSTEntry] TSA CN: " + (cn != null ? cn : tsaName));
			// Stores the CN when one exists, otherwise the whole DN. addTSPage uses this value as
			// its page title.
			sEntry.setTSAName(cn != null ? cn : tsaName);
			Paragraph p = new Paragraph();
			p.add(new Chunk(jpegTst, 2f, -3f));
			p.add(new Chunk("   " + (cn != null ? cn : tsaName), tableFont));
			PdfPCell cell = new PdfPCell(p);
			cell.setIndent(10 * level);
			cell.setHorizontalAlignment(Element.ALIGN_LEFT);
			cell.setBorder(0);
			cell.setVerticalAlignment(Element.ALIGN_CENTER);
			table.addCell(cell);
		} catch (Exception e1) {
			table.addCell("TST Error: " + e1.getMessage());
			table.addCell(" ");
			table.addCell(" ");
			table.addCell(" ");
			e1.printStackTrace();
			return;
		}
		try {
			// Assigned only on this path; every failure returns, so the later uses always see a
			// parsed certificate.
			tsaCertificate = tst.getTSACert();
			Certificate cert = new Certificate(tsaCertificate);
			String issDn = cert.getInternalCert().getIssuerX500Principal().getName();
			LdapName ldapDN = new LdapName(issDn);
			String issCn = null;
			for (Rdn rdn : ldapDN.getRdns()) {
				if (rdn.getType().compareToIgnoreCase("cn") == 0)
					issCn = (String) rdn.getValue();
			}
			trace("[addTSTEntry] Issuer of TSA: " + issCn);
			table.addCell(new Paragraph(issCn, tableFont));
		} catch (Exception e1) {
			table.addCell("Issuer of TSA certificate error: " + e1.getMessage());
			table.addCell(" ");
			table.addCell(" ");
			e1.printStackTrace();
			return;
		}
		trace("[createTable]table.getLastCompletedRowIndex(): " + (table.getLastCompletedRowIndex() + 2));
		// Same row-to-page numbering as in addEntry: last completed row index plus 2.
		table.addCell(new Paragraph(Integer.toString(table.getLastCompletedRowIndex() + 2), tableFont));
		Date date = null;
		// The generation time is read as 14 digits in GMT. DateFormat.parse stops after the
		// pattern, so a trailing Z or fraction is not read. The time is then reformatted with the
		// configured DTS pattern and becomes both TStime and the verifier's reference time.
		if (tst.getInternalTst().getTstInfo().getGenTime() != null) {
			TimeZone tz = TimeZone.getTimeZone("GMT");
			String tstFormat=FPMainFrame.cfg.getElement(FPConfigFile.DTS_DATEFORMAT, FPConfigFile.DTS_DEF_DATEFORMAT);
			SimpleDateFormat df = new SimpleDateFormat(tstFormat);
			SimpleDateFormat tstDF = new SimpleDateFormat("yyyyMMddHHmmss");
			tstDF.setTimeZone(tz);
			String time = tst.getInternalTst().getTstInfo().getGenTime().getTimeString();
			try {
				// On a parse failure date stays null and only a trace is written. The digest
				// checks below then receive a null date.
				date = tstDF.parse(time);
				String tsTime = df.format(date);
				trace("[addTSTEntry] tstTime: " + tsTime);
				sEntry.setTStime(tsTime);
				try {
					veri.setSignTime(tsTime, tstFormat);
				} catch (CapiException e) {
					e.printStackTrace();
				}
			} catch (Exception e1) {
				trace("[addTSTEntry] Cannot parse time " + e1.getMessage());
			}

		}
		int[] res = null;
		try {
			// Chooses OCSP or CRL order from the TSA certificate, then verifies that certificate.
			// A bad result fills the fourth cell with the error and returns before any match or
			// detail fields are set.
			revokeVerifyMode(new Certificate(tsaCertificate), veri);
			res = veri.verify(tsaCertificate);
			if (res == null || res.length != 2) {
				throw new Exception("No TSA verify status");
			}
		} catch (Exception e1) {
			table.addCell("TSA Verify Error: " + e1.getMessage());
			e1.printStackTrace();
			return;
		}
		// Revocation data is saved before the forced override below. A revocation forced by
		// alreadyRevoked therefore has no date or reason unless the verifier itself reported 13 or
		// 14.
		if(res[1]==13 || res[1]==14) {
			sEntry.setTSRevDate(veri.getRevTime());
			sEntry.setTSRevReason(veri.getRevReason());
		}						
		
		// A forced 13 is neither 15, 14 nor 11, so the result cell always becomes KO.
		if (alreadyRevoked)
			res[1] = 13;
		sEntry.setTSVerifyStatus(res);

		boolean isOKTSASignature = false;

		// A CapiException from the signature check leaves the flag false, which later makes the
		// hash match false for signed entries.
		if (tsaCertificate != null) {
			try {
				trace("[addTSTEntry] Verifiying signature of TSA certificate...");
				isOKTSASignature = tst.verifySignature(tsaCertificate);
			} catch (CapiException e) {
				trace("TSA certificate signature invalid");
			}
		}

		// For mark-only entries the match simply copies isSignValid. For signed entries the token
		// hash is compared with the signature value, and the result must also have a valid TSA
		// signature.
		if (!alreadyVerified) {
			if (sEntry.isOnlyMark())
				sEntry.setTSmatch(sEntry.isSignValid());
			else {
				boolean isHashedSignatureValue = false;
				byte[] signatureValue = sEntry.getSigValue();
				// An entry with no signature value counts as hash-matched, so only the TSA
				// signature decides the match.
				if (signatureValue == null) {
					isHashedSignatureValue = true;
				} else {
					if (tst.compare(signatureValue, false, null)) {
						trace("[addTSTEntry] Time Stamp hash match signature value.");
						isHashedSignatureValue = true;
					} else {
						trace("[addTSTEntry] Time Stamp hash DOES NOT match signature value!!!");
						isHashedSignatureValue = false;
					}
				}
				sEntry.setTSmatch(isHashedSignatureValue && isOKTSASignature);
			}
		}
		// Detail fields are stored for addTSPage. Any exception here is printed, leaves the later
		// fields unset, and still lets the result cell be written.
		try {
			String policy = tst.getPolicyId();
			sEntry.setTSACert(tst.getTSACert());
			sEntry.setTSpolicy(policy);
			String sn = Util.bigIntToHexStr(tst.getSerialNumber());
			sEntry.setTSserial(sn);
			String alg = tst.getInternalTst().getTstInfo().getMessageImprint().getAlgorithmName();
			sEntry.setTSalg(alg);
			String signerAlg = tst.getSignerDigestAlg();
			sEntry.setTSSignerAlg(signerAlg);
			// The warning checks run in a fixed order and the first non-null one wins: the
			// exception from hasSigningCertificateV2, then the signer digest algorithm, then a
			// SHA-1-signed TSA certificate, then the token's digest algorithm.
			String signWarning = null;
			boolean hasSignCertV2;
			try {
				hasSignCertV2 = tst.hasSigningCertificateV2();
			} catch (Exception e) {
				hasSignCertV2 = false;
				// the exception message becomes the warning
				signWarning = e.getMessage();					
			}
			// check default Digest Algorithm in signature 
			if (signWarning == null) {
				signWarning = TreeSign.retDigestWarning(date, true, signerAlg, hasSignCertV2, true);
			}
			// check TSA Certificate signed with SHA-1
			if (signWarning == null) {
				byte[] tsaCert = tst.getTSACert();
				if (tsaCert != null) {
					try {
						trace("Parsing TSA certificate...");
						Certificate certificate = new Certificate(tsaCert);
						boolean sha1CertWarn = certificate.isSha1InvalidCert();
						if (sha1CertWarn) {
							signWarning = FPMainFrame.dictionary.getString("ShowDBCertWK.sha1.not.admitted");
						}
					} catch (Exception e1) {
						trace("[loadTSTInfos] Cannot parse TSA certificate " + e1.getMessage());
					}
				}
			}
			// check default Digest Algorithm in TST 
			if (signWarning == null) {
				// Any warning from the token digest check is replaced by one fixed dictionary text
				// instead of the message that was returned.
				signWarning = TreeSign.retDigestWarning(date, true, alg, true, false);
				if (signWarning != null) {
					signWarning = FPMainFrame.dictionary.getString("SettingsSign.VerifyDigest.TST.AllowedSHA56");
				}
			}
			// HTML tags are stripped for the PDF, for example <html>a<br>b</html> becomes a b.
			if(signWarning != null) {
				String ret=signWarning.replaceAll("<html>", "");
				signWarning=ret.replaceAll("</html>", "");
				ret=signWarning.replaceAll("<br>", " ");
				signWarning=ret;			
			}
			sEntry.setTSWarning(signWarning);		
			
		} catch (Exception e1) {
			e1.printStackTrace();
		}		
		// OK needs a hash match, first code 12, no warning and second code 15 or 14. A second code
		// of 11 gives the warning icon even without a match. Anything else, including a forced 13,
		// gives KO.
		if (sEntry.getTSmatch()
				&& res[0] == 12
				&& sEntry.getTSWarning() == null
				&& (res[1] == 15 ||res[1] == 14)) {			
			if(cellOk!=null)
				table.addCell(cellOk);
			else
				table.addCell("OK");				
		} else if(res[1]==11) {
			if(cellwarn!=null)
				table.addCell(cellwarn);
			else
				table.addCell("WARNING");
		} else {
			if(cellKo!=null)
				table.addCell(cellKo);
			else
				table.addCell("KO");
		}
	}
	
	/**
	 * Must run after addTable, because every page reads verification results that addEntry stored
	 * on the entries.
	 */
	private void addPages(DefaultMutableTreeNode rootNode) throws Exception {
		for (int i = 0; i < rootNode.getChildCount(); i++) {
			TreeSign.SignEntry sEntry = (TreeSign.SignEntry) rootNode.getChildAt(i);
			addPage(sEntry);
		}		
	}
	
	/**
	 * Starts a detail page for one signer. It prints status lines from values stored by addEntry,
	 * then the signer certificate and its CA chain, then the timestamp page if there is one, then
	 * the pages of its children. If the certificate cannot be parsed or printed, the method
	 * returns before document.add, so nothing of this page or its subtree is written.
	 */
	private void addPage(TreeSign.SignEntry sEntry) throws Exception {
		// we add a new page for the elements
		document.newPage();
		// All content is collected in one preface paragraph and added once near the end, so the
		// early returns below discard the whole page body.
		Paragraph preface = new Paragraph();
		preface.add(new Paragraph(sEntry.getName(), titleFont));
		LineSeparator objectName=new LineSeparator();
		preface.add(objectName);
		addEmptyLine(preface, 2);
		// verify signature of the object (signature, hash, ts)
		if(sEntry.isSignValid()) {
			// This first verdict depends only on isSignValid. Certificate trust and revocation get
			// separate lines below.
			Paragraph p = new Paragraph();
			p.add(new Chunk(jpegOk, 2f, -3f));
			p.add(new Chunk("   " + FPMainFrame.dictionary.getString("Report.sign.ok"), tableFont));
			preface.add(p);
		} else {
			Paragraph p = new Paragraph();
			p.add(new Chunk(jpegKo, 2f, -3f));
			p.add(new Chunk("   " + FPMainFrame.dictionary.getString("Report.sign.ko"), tableFont));
			preface.add(p);
		}
		{
			Paragraph p1 = new Paragraph();
			p1.setIndentationLeft(18);
			p1.add(new Chunk(FPMainFrame.dictionary.getString("Report.sign.type") + " " +sEntry.getEnvType(), tableFont));
			preface.add(p1);
			
			// The level line is printed only when the envelope level is above 1.
			if(sEntry.getEnvInfo().getLevel() > 1) {
				p1 = new Paragraph();
				p1.setIndentationLeft(18);
				p1.add(new Chunk(FPMainFrame.dictionary.getString("Report.sign.level")+" "+sEntry.getEnvInfo().getLevel(), tableFont));
				preface.add(p1);
			}
			if(sEntry.getRevisionName() != null) {
				p1 = new Paragraph();
				p1.setIndentationLeft(18);
				p1.add(new Chunk(FPMainFrame.dictionary.getString("VerifySignList.SignerTable.label7")+" "+sEntry.getRevisionName(), tableFont));
				preface.add(p1);			
			}
			// Envelope error text is stripped of HTML the same way as the timestamp warning, and
			// printed indented under a KO line.
			if(sEntry.getEnvInfo().getErrMsg() != null) {
				String signWarning = sEntry.getEnvInfo().getErrMsg();
				if(signWarning != null) {
					String ret=signWarning.replaceAll("<html>", "");
					signWarning=ret.replaceAll("</html>", "");
					ret=signWarning.replaceAll("<br>", " ");
					signWarning=ret;			
				}
				Paragraph p = new Paragraph();
				p.add(new Chunk(jpegKo, 2f, -3f));
				p.add(new Chunk("   " + FPMainFrame.dictionary.getString("Report.sign.not.format"), tableFont));
				preface.add(p);
				p = new Paragraph();
				p.setIndentationLeft(18);
				p.add(new Chunk(signWarning, tableFont));
				preface.add(p);
			}
			// A first code of 12 always shows the OK icon. The text differs by whether the
			// certificate is qualified with key usage 2. Any other code, or no status at all, is
			// turned into text by getVerifyStatus.
			if(sEntry.getVerifyStatus()!=null && sEntry.getVerifyStatus()[0]==12) {
				if(sEntry.isQualified() && sEntry.getKeyUsage()==2) {
					Paragraph p = new Paragraph();
					p.add(new Chunk(jpegOk, 2f, -3f));
					p.add(new Chunk("   " + FPMainFrame.dictionary.getString("Report.cert.valid.trusted"), tableFont));
					preface.add(p);					
				} else {
					Paragraph p = new Paragraph();
					p.add(new Chunk(jpegOk, 2f, -3f));
					p.add(new Chunk("   " + FPMainFrame.dictionary.getString("Report.cert.trusted"), tableFont));
					preface.add(p);
				}
			} else {
				String state=getVerifyStatus(0, sEntry.getVerifyStatus(), sEntry.getRevDate(), sEntry.getRevReason());
				trace("Trust state: "+ state);
				Paragraph p = new Paragraph();
				p.add(new Chunk(jpegKo, 2f, -3f));
				p.add(new Chunk("   " +  FPMainFrame.dictionary.getString("Report.cert.not.valid")+": "+state, tableFont));
				preface.add(p);				
			}
			// Second code 15 or 14 gets OK, 11 or 0 gets the warning icon, and anything else,
			// including a missing status, gets KO with the text from getVerifyStatus.
			if(sEntry.getVerifyStatus()!=null && sEntry.getVerifyStatus()[1]==15) {
				Paragraph p = new Paragraph();
				p.add(new Chunk(jpegOk, 2f, -3f));
				p.add(new Chunk("   " + FPMainFrame.dictionary.getString("ShowDBCertWK.Status.PKCnotRevoked"), tableFont));
				preface.add(p);				
			} else if(sEntry.getVerifyStatus()!=null && sEntry.getVerifyStatus()[1]==14) {
				Paragraph p = new Paragraph();
				p.add(new Chunk(jpegOk, 2f, -3f));
				p.add(new Chunk("   " + FPMainFrame.dictionary.getString("Report.cert.not.revoked.at.signtime"), tableFont));
				preface.add(p);				
			} else if(sEntry.getVerifyStatus()!=null && (sEntry.getVerifyStatus()[1]==11 || sEntry.getVerifyStatus()[1]==0)) {
				String rev=getVerifyStatus(1, sEntry.getVerifyStatus(), sEntry.getRevDate(), sEntry.getRevReason());
				trace("Revocation state: "+ rev);
				Paragraph p = new Paragraph();
				p.add(new Chunk(jpegWarning, 2f, -3f));
				p.add(new Chunk("   " + FPMainFrame.dictionary.getString("Report.revocation.state")+": "+rev, tableFont));
				preface.add(p);				
			} else {
				String rev=getVerifyStatus(1, sEntry.getVerifyStatus(), sEntry.getRevDate(), sEntry.getRevReason());
				trace("Revocation state: "+ rev);
				Paragraph p = new Paragraph();
				p.add(new Chunk(jpegKo, 2f, -3f));
				p.add(new Chunk("   " + FPMainFrame.dictionary.getString("Report.revocation.state")+": "+rev, tableFont));
				preface.add(p);				
			}
			if(sEntry.isQualified()) {
				Paragraph p = new Paragraph();
				p.add(new Chunk(jpegOk, 2f, -3f));
				p.add(new Chunk("   " + FPMainFrame.dictionary.getString("Report.cert.qualified"), tableFont));
				preface.add(p);
			}
			// Key usage 0 is skipped, so the wrong-usage line appears only for a nonzero value
			// other than 2.
			if(sEntry.getKeyUsage()!=0 && sEntry.getKeyUsage() != 2) {
				Paragraph p = new Paragraph();
				p.add(new Chunk(jpegKo, 2f, -3f));
				p.add(new Chunk("   " + FPMainFrame.dictionary.getString("Report.cert.wrong.keyusage"), tableFont));
				preface.add(p);
			}			
			if(sEntry.isWarningDelibera88_2015()) {
				Paragraph p = new Paragraph();
				p.add(new Chunk(jpegWarning, 2f, -3f));
				p.add(new Chunk("   " + FPMainFrame.dictionary.getString("ShowDBCertWK.CRLValidity.Delibera88.2015"), tableFont));
				preface.add(p);
			}			
			addEmptyLine(preface, 1);
			// The timestamp page is added right after this one, so its number is the current page
			// plus 1. This holds only while this page's content fits on one page.
			int pageRef=writer.getCurrentPageNumber();
			//including TS page
			trace("[addPage] document.getPageNumber() "+pageRef);
			if(sEntry.getTStamp() != null) {
				Paragraph p = new Paragraph();
				pageRef++;
				p.add(new Chunk(FPMainFrame.dictionary.getString("Report.sign.is.ts")+" ("+FPMainFrame.dictionary.getString("Report.page")+" "+pageRef+")", tableFont));
				preface.add(p);
			}
			if(sEntry.getChildCount() > 0) {
				Paragraph p = new Paragraph();
				// Co-signature text is written only for the listed envelope types. Other types
				// still add an empty paragraph.
				if(sEntry.getEnvType()=="PKCS7" || sEntry.getEnvType()=="CADES" || sEntry.getEnvType()=="CADES-T"
						|| sEntry.getEnvType()=="XML" || sEntry.getEnvType()=="XADES" || sEntry.getEnvType()=="XADES-T") {
					if(sEntry.getChildCount() == 1) {
						p.add(new Chunk(FPMainFrame.dictionary.getString("Report.sign.is.csign"), tableFont));
					} else {
						p.add(new Chunk(FPMainFrame.dictionary.getString("Report.sign.has")+" "+sEntry.getChildCount()+" "+FPMainFrame.dictionary.getString("Report.cs"), tableFont));						
					}
				}
				preface.add(p);
			}			
		}
		// PRINT CERTIFICATE INFO
		String stringCert=null;
		Certificate cert=null;
		CertDBItem[] caCerts;
		try {
			// Parsed again from the stored string, with the same bytes addEntry used.
			stringCert = sEntry.getCert();
			cert=new Certificate(stringCert.getBytes());
		} catch (Exception e1) {
			e1.printStackTrace();
			return;
		}
		// check if user certificate is revoked
		try {
			// Signer details are followed by the same revocation text that getVerifyStatus gave
			// for the trust lines above.
			printCert(preface, cert, false);
			String rev=getVerifyStatus(1, sEntry.getVerifyStatus(), sEntry.getRevDate(), sEntry.getRevReason());
			trace("revocation status "+ rev);
			Paragraph p = new Paragraph();
			p.add(new Chunk("   - "+FPMainFrame.dictionary.getString("Report.revocation.state")+": "+rev, tableFont));
			preface.add(p);
		} catch (Exception e1) {
			e1.printStackTrace();
			return;
		}
		// verify CA certificate of the object (signature, hash, ts)
		try {
			// Fetches the CA chain for the signer certificate and prints each one in the shorter
			// CA form. A failure here is only printed, and the page is still written without the
			// chain.
			caCerts=FPMainFrame.cdb.onLineVerify(HTTP.defaultConfig, stringCert.getBytes());
			// for all related CA certificates...
			for (int i = 0; i < caCerts.length; i++)
				printCert(preface, caCerts[i].getCertificate(), true);
		} catch (Exception e) {
			e.printStackTrace();			
		}
		// Order of pages: this signer, then its timestamp, then its children. It matches the
		// pageRef computed above and the row order of the summary table.
		document.add(preface);
		// printing TIME STAMP info
		if(sEntry.getTStamp() != null) {
			addTSPage(sEntry);
		}
		if (sEntry.getChildCount() > 0) {
			trace("[addPage] Entry has child ...");
			for (int i = 0; i < sEntry.getChildCount(); i++) {
				TreeSign.SignEntry childEntry=(TreeSign.SignEntry) sEntry.getChildAt(i);
				// Mark-only children have no signer certificate, so they get only a timestamp
				// page.
				if (childEntry.isOnlyMark())
					addTSPage(childEntry);
				else
					addPage(childEntry);
			}
		}		
	}

	/**
	 * Renders a timestamp page from fields set by addTSTEntry, then recurses into the entry's
	 * children the same way addPage does. If the details or the TSA certificate cannot be printed,
	 * the method returns before document.add, so the page and its children are lost.
	 */
	private void addTSPage(TreeSign.SignEntry sEntry) throws Exception {
		// we add a new page for the elements
		document.newPage();
		// The title is the CN or DN that addTSTEntry stored; it is null if that method stopped at
		// its first error.
		Paragraph preface = new Paragraph();
		preface.add(new Paragraph(sEntry.getTSAName(), titleFont));
		LineSeparator objectName=new LineSeparator();
		preface.add(objectName);
		addEmptyLine(preface, 2);
		// verify TS signature of the object
		if(sEntry.getTSmatch()) {
			// The match shown here already includes the TSA signature check for signed entries.
			Paragraph p = new Paragraph();
			p.add(new Chunk(jpegOk, 2f, -3f));
			p.add(new Chunk("   " + FPMainFrame.dictionary.getString("Report.ts.ok"), tableFont));
			preface.add(p);
		} else {
			Paragraph p = new Paragraph();
			p.add(new Chunk(jpegKo, 2f, -3f));
			p.add(new Chunk("   " + FPMainFrame.dictionary.getString("Report.ts.ko"), tableFont));
			preface.add(p);
		}
		
		if (sEntry.getTSWarning() != null) {
			Paragraph p = new Paragraph();
			p.add(new Chunk(jpegKo, 2f, -3f));
			p.add(new Chunk("   " + FPMainFrame.dictionary.getString("Report.ts.format.ko"), tableFont));
			preface.add(p);
			p = new Paragraph();
			p.setIndentationLeft(18);
			p.add(new Chunk(sEntry.getTSWarning(), tableFont));
			preface.add(p);
		}

		{
			// Unlike the signer page, trust here needs only first code 12; qualification and key
			// usage are not checked.
			if(sEntry.getTSVerifyStatus()!=null && sEntry.getTSVerifyStatus()[0]==12) {
				Paragraph p = new Paragraph();
				p.add(new Chunk(jpegOk, 2f, -3f));
				p.add(new Chunk("   " + FPMainFrame.dictionary.getString("Report.cert.valid.trusted"), tableFont));
				preface.add(p);					
			} else {
				String state=getVerifyStatus(0, sEntry.getTSVerifyStatus(), sEntry.getTSRevDate(), sEntry.getTSRevReason());
				trace("Trust state: "+ state);
				Paragraph p = new Paragraph();
				p.add(new Chunk(jpegKo, 2f, -3f));
				p.add(new Chunk("   " +  FPMainFrame.dictionary.getString("Report.cert.not.valid")+": "+state, tableFont));
				preface.add(p);				
			}
			// Same four-way revocation display as addPage, but using the timestamp's status, date
			// and reason.
			if(sEntry.getTSVerifyStatus()!=null && sEntry.getTSVerifyStatus()[1]==15) {
				Paragraph p = new Paragraph();
				p.add(new Chunk(jpegOk, 2f, -3f));
				p.add(new Chunk("   " + FPMainFrame.dictionary.getString("ShowDBCertWK.Status.PKCnotRevoked"), tableFont));
				preface.add(p);				
			} else if(sEntry.getTSVerifyStatus()!=null && sEntry.getTSVerifyStatus()[1]==14) {
				Paragraph p = new Paragraph();
				p.add(new Chunk(jpegOk, 2f, -3f));
				p.add(new Chunk("   " + FPMainFrame.dictionary.getString("Report.cert.not.revoked.at.signtime"), tableFont));
				preface.add(p);				
			} else if(sEntry.getTSVerifyStatus()!=null && (sEntry.getTSVerifyStatus()[1]==11 || sEntry.getTSVerifyStatus()[1]==0)) {
				String rev=getVerifyStatus(1, sEntry.getTSVerifyStatus(), sEntry.getTSRevDate(), sEntry.getTSRevReason());
				trace("Revocation state: "+ rev);
				Paragraph p = new Paragraph();
				p.add(new Chunk(jpegWarning, 2f, -3f));
				p.add(new Chunk("   " + FPMainFrame.dictionary.getString("Report.revocation.state")+": "+rev, tableFont));
				preface.add(p);				
			} else {
				String rev=getVerifyStatus(1, sEntry.getTSVerifyStatus(), sEntry.getTSRevDate(), sEntry.getTSRevReason());
				trace("Revocation state: "+ rev);
				Paragraph p = new Paragraph();
				p.add(new Chunk(jpegKo, 2f, -3f));
				p.add(new Chunk("   " + FPMainFrame.dictionary.getString("Report.revocation.state")+": "+rev, tableFont));
				preface.add(p);				
			}
		}
		addEmptyLine(preface, 1);
		// print details time stamp
		preface.add(new Paragraph(FPMainFrame.dictionary.getString("Report.ts.details"), tableFont));
		objectName=new LineSeparator();
		preface.add(objectName);
		addEmptyLine(preface, 1);

		// Unset fields are printed as the text null by string concatenation.
		try {
			Paragraph p = new Paragraph();
			p.add(new Chunk("   - "+FPMainFrame.dictionary.getString("Report.ts.date")+": "+ sEntry.getTStime(), tableFont));
			preface.add(p);
			p = new Paragraph();
			p.add(new Chunk("   - "+FPMainFrame.dictionary.getString("Report.ts.policy")+": "+ sEntry.getTSpolicy(), tableFont));
			preface.add(p);
			p = new Paragraph();
			p.add(new Chunk("   - "+FPMainFrame.dictionary.getString("Report.ts.serial")+": "+sEntry.getTSserial(), tableFont));
			preface.add(p);
			p = new Paragraph();
			p.add(new Chunk("   - "+FPMainFrame.dictionary.getString("Report.ts.hash")+": "+sEntry.getTSalg(), tableFont));
			preface.add(p);
			p = new Paragraph();
			p.add(new Chunk("   - "+FPMainFrame.dictionary.getString("Report.ts.sign.hash")+": "+sEntry.getTSSignerAlg(), tableFont));
			preface.add(p);

		} catch (Exception e1) {
			e1.printStackTrace();
			return;
		}

		// PRINT TSA CERTIFICATE INFO
		byte[] tsaCert;
		try {
			// Revocation text for the TSA certificate is followed by its CA chain. A chain lookup
			// failure is only printed, while any other failure drops the whole page.
			tsaCert = sEntry.getTSAcert();
			Certificate cert=new Certificate(tsaCert);
			printCert(preface, cert, false);
			String rev=getVerifyStatus(1, sEntry.getTSVerifyStatus(), sEntry.getTSRevDate(), sEntry.getTSRevReason());
			trace("Revocation state: "+ rev);
			Paragraph p = new Paragraph();
			p.add(new Chunk("   - "+FPMainFrame.dictionary.getString("Report.revocation.state")+": "+rev, tableFont));
			preface.add(p);
			// verify TSA CA certificate of the object (signature, hash, ts)
			CertDBItem[] caCerts=null;
			try {
				caCerts=FPMainFrame.cdb.onLineVerify(HTTP.defaultConfig, tsaCert);
				// for all related CA certificates...
				for (int i = 0; i < caCerts.length; i++)
					printCert(preface, caCerts[i].getCertificate(), true);
			} catch (Exception e) {
				e.printStackTrace();			
			}			
		} catch (Exception e1) {
			e1.printStackTrace();
			return;
		}
		
		
		document.add(preface);
		// Same child order as addPage: mark-only children get timestamp pages, and the rest get
		// full signer pages.
		if (sEntry.getChildCount() > 0) {
			trace("[addPage] Entry has child ...");
			for (int i = 0; i < sEntry.getChildCount(); i++) {
				TreeSign.SignEntry childEntry=(TreeSign.SignEntry) sEntry.getChildAt(i);
				if (childEntry.isOnlyMark())
					addTSPage(childEntry);
				else
					addPage(childEntry);
			}
		}
	}
	
	/**
	 * Turns one code of a two-element verifier result into dictionary text. idx 0 reads the first
	 * code and idx 1 the second. A null or short array gives the unknown text, and any other idx
	 * returns null.
	 */
	private String getVerifyStatus(int idx, int[] status, Date date, int reason) {
		if(status == null || status.length < 2)
			return FPMainFrame.dictionary.getString("ShowDBCertWK.OCSPValidity.Status.unknown");
		if(idx == 0) {
			switch(status[0]) {
				case 1:
					return FPMainFrame.dictionary.getString("Report.CERT_EXPIRED_NOW");
				case 3:
					return FPMainFrame.dictionary.getString("Report.CERT_EXPIRED_AT_SIGNTIME");
				case 2:
					return FPMainFrame.dictionary.getString("Report.CERT_NOT_YET_VALID_NOW");
				case 4:
					return FPMainFrame.dictionary.getString("Report.CERT_NOT_YET_VALID_AT_SIGNTIME");
				case 5:
					return FPMainFrame.dictionary.getString("Report.CERT_UNTRUSTED");
				case 22:
					return FPMainFrame.dictionary.getString("Report.CERT_QUALIFIED_WARNING_SHA1_NOT_ADMITTED");
				case 6:
					return FPMainFrame.dictionary.getString("Report.CERT_VERIFY_ISS");
				case 12:
					return FPMainFrame.dictionary.getString("Report.cert.valid.trusted");
				case 9:
					return FPMainFrame.dictionary.getString("Report.CERT_SUBJ_KEYID_INVALID");
				case 7:
					return FPMainFrame.dictionary.getString("Report.CDB_NO_CHAIN");
				case 19:
					return FPMainFrame.dictionary.getString("Report.CDB_TEMPORALLY_INVALID_CHAIN_AT_SIGNTIME");
				case 8:
					return FPMainFrame.dictionary.getString("Report.CDB_BROKEN_OR_UNTRUSTED_CHAIN");
				case 10:
					return FPMainFrame.dictionary.getString("Report.CERT_ALTERED");
				case 18:
					return FPMainFrame.dictionary.getString("Report.CDB_TEMPORALLY_INVALID_CHAIN_AT_NOW");
				case 0:
					return FPMainFrame.dictionary.getString("ShowDBCertWK.OCSPValidity.Status.unknown");
				default:
					return FPMainFrame.dictionary.getString("ShowDBCertWK.OCSPValidity.Status.unknown");
			}
		}
		if(idx == 1) {
			switch(status[1]) {
				case 13:
					// With a date the text reads revocation text, date, then the reason label and
					// the raw reason number. Without a date only the revocation text and a
					// trailing space remain.
					return FPMainFrame.dictionary.getString("ShowCertDialog.CRLStatus.revocation_description")+" "+(date!=null? sdfOutput.format(date)+". "+FPMainFrame.dictionary.getString("Report.CERT_REVOKED_RREASON")+": "+reason : "");
				case 15:
					return FPMainFrame.dictionary.getString("ShowCertDialog.Status.PKCnotRevoked");
				case 21:
					return FPMainFrame.dictionary.getString("Report.ARCHIVE_CUTOFF_CRT_TOO_OLD");
				case 16:
					return FPMainFrame.dictionary.getString("Report.CERT_NOT_REVOKED_EXPIRED_RESPONSE");
				case 17:
					return FPMainFrame.dictionary.getString("Report.CERT_NOT_REVOKED_NOT_YET_VALID_RESPONSE");
				case 14:
					return FPMainFrame.dictionary.getString("FPGeneralException.CERT_REV_NOW.Message");
				case 20:
					return FPMainFrame.dictionary.getString("Report.WITHOUT_ARCHIVE_CUTOFF");
				case 11:
					return FPMainFrame.dictionary.getString("ShowDBCertWK.OCSPValidity.Status.unknown");
				case 0:
					return FPMainFrame.dictionary.getString("ShowDBCertWK.OCSPValidity.Status.unknown");
				default:
					return FPMainFrame.dictionary.getString("ShowDBCertWK.OCSPValidity.Status.unknown");
			}
		}
		return null;
	}
	
	
	/**
	 * Appends one certificate's details to preface. CA certificates skip the subject serial
	 * number, title and organization. Any exception stops partway, leaving the lines already added
	 * in place.
	 */
	private void printCert(Paragraph preface, Certificate cert, boolean isCA) {
		try {
			addEmptyLine(preface, 1);
			preface.add(new Paragraph(isCA? FPMainFrame.dictionary.getString("Report.ca.crt.details"): FPMainFrame.dictionary.getString("Report.crt.details"), tableFont));
			LineSeparator objectName=new LineSeparator();
			preface.add(objectName);
			addEmptyLine(preface, 1);

			{
				// The subject CN is found either as a plain RDN or inside a multi-valued RDN by
				// scanning that RDN's attributes. When several are present, the last one met wins.
				String dn = cert.getInternalCert().getSubjectX500Principal().getName();
				LdapName ldapDN = new LdapName(dn);
				String cn = null;
				for (Rdn rdn : ldapDN.getRdns()) {
					if (rdn.getType().compareToIgnoreCase("cn") == 0)
						cn = (String) rdn.getValue();
					else {
						// look for a CN inside multi-valued RDNs
						NamingEnumeration<? extends Attribute> ita = rdn.toAttributes().getAll();
						while (ita.hasMore()) {
							Attribute attribute = ita.next();
							if (attribute.getID().equalsIgnoreCase("cn"))
								cn = (String) attribute.get();
						}
					}
				}
				Paragraph p = new Paragraph();
				p.add(new Chunk("   - "+FPMainFrame.dictionary.getString("DBCertPanelGeneral.jLabelSubject.label")+" "+cn, tableFont));
				preface.add(p);
			}
			{
				String[] subjsn = cert.getSubjectDNAttribute("serialnumber");
				// Each missing attribute still gets a line with the not-available text, so the
				// layout is the same for every end-entity certificate.
				if(!isCA) {
					if (subjsn != null && subjsn.length > 0) {
						trace("Subject Serialnumber: " + subjsn[0]);
						Paragraph p = new Paragraph();
						p.add(new Chunk("   - "+FPMainFrame.dictionary.getString("DBCertPanelGeneral.jLabelCF.label")+" "+subjsn[0], tableFont));
						preface.add(p);
					} else {
						Paragraph p = new Paragraph();
						p.add(new Chunk("   - "+FPMainFrame.dictionary.getString("DBCertPanelGeneral.jLabelCF.label")+" "+FPMainFrame.dictionary.getString("DefaultPropDialog.ObjSize.NotAvailable"), tableFont));
						preface.add(p);
					}
					
					subjsn = cert.getSubjectDNAttribute("title");
					if (subjsn != null && subjsn.length > 0) {
						trace("Title: " + subjsn[0]);
						Paragraph p = new Paragraph();
						p.add(new Chunk("   - "+FPMainFrame.dictionary.getString("DBCertPanelDescrQualified.dirAttr.title")+": "+subjsn[0], tableFont));
						preface.add(p);
					} else {
						Paragraph p = new Paragraph();
						p.add(new Chunk("   - "+FPMainFrame.dictionary.getString("DBCertPanelDescrQualified.dirAttr.title")+": "+FPMainFrame.dictionary.getString("DefaultPropDialog.ObjSize.NotAvailable"), tableFont));
						preface.add(p);
					}
			
					subjsn = cert.getSubjectDNAttribute("organization");
					if (subjsn != null && subjsn.length > 0) {
						trace("Organizazion: " + subjsn[0]);
						Paragraph p = new Paragraph();
						p.add(new Chunk("   - "+FPMainFrame.dictionary.getString("DBCertPanelDescrQualified.Subject.organizationName")+": "+subjsn[0], tableFont));
						preface.add(p);
					} else {
						Paragraph p = new Paragraph();
						p.add(new Chunk("   - "+FPMainFrame.dictionary.getString("DBCertPanelDescrQualified.Subject.organizationName")+": "+FPMainFrame.dictionary.getString("DefaultPropDialog.ObjSize.NotAvailable"), tableFont));
						preface.add(p);
					}
				}
				subjsn = cert.getSubjectDNAttribute("country");
				if (subjsn != null && subjsn.length > 0) {
					trace("Country: " + subjsn[0]);
					Paragraph p = new Paragraph();
					p.add(new Chunk("   - "+FPMainFrame.dictionary.getString("DBCertPanelDescrQualified.Subject.countryName")+": "+subjsn[0], tableFont));
					preface.add(p);
				} else {
					Paragraph p = new Paragraph();
					p.add(new Chunk("   - "+FPMainFrame.dictionary.getString("DBCertPanelDescrQualified.Subject.countryName")+": "+FPMainFrame.dictionary.getString("DefaultPropDialog.ObjSize.NotAvailable"), tableFont));
					preface.add(p);
				}
			}
			{
				// Serial printed in hex through Util.bigIntToHexStr.
				final String sn = Util.bigIntToHexStr(cert.getSerialNumber());
				trace("Cert SN: " + sn);
				Paragraph p = new Paragraph();
				p.add(new Chunk("   - "+FPMainFrame.dictionary.getString("DBCertPanelDescrQualified.Subject.serialNumber")+": "+sn, tableFont));
				preface.add(p);
			}
			{
				// The issuer CN is taken like in addEntry: the last CN in LdapName order, or null.
				String issDn = cert.getInternalCert().getIssuerX500Principal().getName();
				LdapName ldapDN = new LdapName(issDn);
				String issCn = null;
				for (Rdn rdn : ldapDN.getRdns()) {
					if (rdn.getType().compareToIgnoreCase("cn") == 0)
						issCn = (String) rdn.getValue();
				}
				Paragraph p = new Paragraph();
				p.add(new Chunk("   - "+FPMainFrame.dictionary.getString("DBCertPanelGeneral.jLabelIssuer.label")+" "+issCn, tableFont));
				preface.add(p);
			}
			{
				// Key usage 0 is shown as not available instead of being passed to
				// keyUsageToString.
				int keyusage = cert.getKeyUsage();
				if (keyusage != 0) {
					String usage = cert.keyUsageToString(keyusage);
					trace("Usi: " + usage);
					Paragraph p = new Paragraph();
					p.add(new Chunk("   - "+FPMainFrame.dictionary.getString("ShowDBCertWK.keyUsage.label")+": "+usage, tableFont));
					preface.add(p);
				}
				else {
					Paragraph p = new Paragraph();
					p.add(new Chunk("   - "+FPMainFrame.dictionary.getString("ShowDBCertWK.keyUsage.label")+": "+FPMainFrame.dictionary.getString("DefaultPropDialog.ObjSize.NotAvailable"), tableFont));
					preface.add(p);
				}
			}
			{
				// Each policy is cut at its first semicolon and the results are joined with a
				// comma. For example 1.2.3;text and 4.5 give 1.2.3, 4.5.
				String[] policies = cert.getPolicies(';');

				if (policies != null && policies.length > 0) {
					StringBuffer sb = new StringBuffer();
					sb.setLength(0);
					for (int i = 0; i < policies.length; i++) {
						if (i > 0)
							sb.append(", ");
						if (policies[i].indexOf(";") != -1) {
							sb.append(policies[i].substring(0, policies[i].indexOf(";")));
						}
						else {
							sb.append(policies[i]);
						}
					}
					trace("Scopi: " + sb.toString());
					Paragraph p = new Paragraph();
					p.add(new Chunk("   - "+FPMainFrame.dictionary.getString("ShowDBCertWK.certPolicies.label")+": "+sb.toString(), tableFont));
					preface.add(p);
				}
				else {
					Paragraph p = new Paragraph();
					p.add(new Chunk("   - "+FPMainFrame.dictionary.getString("ShowDBCertWK.certPolicies.label")+": "+FPMainFrame.dictionary.getString("DefaultPropDialog.ObjSize.NotAvailable"), tableFont));
					preface.add(p);
				}
			}
			// Validity dates use the same cert.date pattern and default as init, read again from
			// the config.
			String format = FPMainFrame.cfg.getElement("cert.date",	"dd/MM/yyyy 'h.' HH.mm.ss");
			String validity = FPMainFrame.dictionary.getString("ShowDBCertWK.CertValidityFrom.label")+" " +
					cert.getValidityNotBefore(format) +
					" "+FPMainFrame.dictionary.getString("ShowDBCertWK.CertValidityTo.label")+" " + 
					cert.getValidityNotAfter(format);
			trace("Validita': " + validity);
			Paragraph p = new Paragraph();
			p.add(new Chunk("   - "+FPMainFrame.dictionary.getString("ShowCertDialog.CRLValidity.label")+": "+validity, tableFont));
			preface.add(p);
		} catch (Exception e1) {
			e1.printStackTrace();
			return;
		}		
	}
		
	/**
	 * Must be called after generate so that the document is finished and written out. Calling it
	 * twice, or adding content after it, goes against iText's document lifecycle.
	 */
	public void close() throws Exception {
		document.close();
	}
	
	/**
	 * Builds a new Verifier from the current preferences: an OCSP client with proxy settings, a
	 * CRL directory under the user home, the CRL and OCSP modes, and the LDAP SOCKS proxy. A
	 * CapiException gives null. Other exceptions are not caught here.
	 */
	private Verifier getVerifier() {
		Verifier veri = null;
		try {
			HttpOCSPClient.setDebug(true);
			HttpOCSPClient hoc = new HttpOCSPClient(FPMainFrame.cdb, null);
			ShowDBCertWK.proxySettings(hoc);
			veri = new Verifier(hoc);
			String crlDir = FPMainFrame.user_home+FPMainFrame.FILE_SEP+"crl";
			veri.setCRLSearchOrder(6);
			veri.setCRLDirPath(crlDir);
			boolean crlVerify = true, useOcsp = true, useHttp = true, useLdap = true;
			String oscpServerUrl = null;
			// OCSP mode 0 turns OCSP off. Mode 1 uses it without a fixed responder. Any other
			// value uses the last responder URL from the config.
			int ocspMode = FPMainFrame.cfg.getIntElement("prefs.ocsp.accessMode", 0);
			if (ocspMode != 0 && ocspMode != 1) 
				oscpServerUrl = FPMainFrame.cfg.getElement("prefs.ocsp.lastResponder", "http://ocsp.responder.example");
			// The preference value is mapped to the verifier's mode as 0 to 4, 1 to 3, 2 to 2 and
			// 3 to 1. Any other value falls back to 2.
			int crlMode = FPMainFrame.cfg.getIntElement("prefs.crl.accessMode", 0);
			switch (crlMode) {
			case 0:
				crlMode = 4;
				break;
			case 1:
				crlMode = 3;
				break;
			case 2:
				crlMode = 2;
				break;
			case 3:
				crlMode = 1;
				break;
			default:
				crlMode = 2;
			}
			// These config reads replace the initial true values, so HTTP and LDAP CRL access
			// default to off when the keys are missing.
			useHttp = FPMainFrame.cfg.getBinElement(FPConfigFile.CRL_PROT_HTTP, false);
			useLdap = FPMainFrame.cfg.getBinElement(FPConfigFile.CRL_PROT_LDAP, false);
			if (ocspMode == 0)
				useOcsp = false;
			veri.setMode(crlMode, useOcsp, useHttp, useLdap, oscpServerUrl);
			
		    // The SOCKS proxy for LDAP defaults to no host on port 1080. The password is read
		    // through SettingsProxy.getClearPassword.
		    String proxyAddr = FPMainFrame.cfg.getElement(FPConfigFile.PROXY_SOCKS_LDAP, null);
		    int proxyPort = FPMainFrame.cfg.getIntElement(FPConfigFile.PROXY_SOCKS_LDAP_PORT, 1080);
		    String proxySocksUser = FPMainFrame.cfg.getElement(FPConfigFile.PROXY_SOCKS_LDAP_USER, null);
		    String readproxySocksPwd = SettingsProxy.getClearPassword(FPConfigFile.PROXY_SOCKS_LDAP_PWD, true);
		    String proxynonhosts = FPMainFrame.cfg.getElement(FPConfigFile.SOCKS_LDAP_NONHOST, "");
		    
			veri.setLdapProxyHost(proxyAddr);
			veri.setLdapProxyPort(proxyPort);
			veri.setLdapProxyUser(proxySocksUser);
			veri.setLdapProxyPwd(readproxySocksPwd);
			veri.setLdapProxyExcludedHosts(proxynonhosts);

		} catch (CapiException c) {
			return null;
		}
			return veri;
	}	
	
	/**
	 * Decides per certificate whether OCSP is tried first. The only change to the verifier is
	 * setOCSPFirst(true); in every other case it keeps the mode set in getVerifier. Called right
	 * before each verify call.
	 */
	private void revokeVerifyMode(Certificate cert, Verifier verifier) throws CapiException {
		boolean lCrlVerify = false;
		boolean lOcspVerify = false;
		String[] aia = null;
		int ocspMode = FPMainFrame.cfg.getIntElement("prefs.ocsp.accessMode", 0);
		int crlMode = FPMainFrame.cfg.getIntElement("prefs.crl.accessMode", 0);
		// ocspMode: 
		// 0: never
		// 1: if AIA
		// 2: always
		if (ocspMode == 0) {
			if (crlMode == 0) {
			   trace("crlVerify==false && ocspVerify==false");
			}
			else {
				trace("crlVerify==true && ocspVerify==false");
				lCrlVerify = true;
			}
		} 
		else {
			// Mode 1 picks OCSP first only when the certificate has Authority Information Access
			// entries. With none, or an empty array, the CRL path is taken.
			if (ocspMode == 1) {
				aia = cert.getAuthorityInfoAccess();
				if (aia == null || aia.length == 0) {
					trace("crlVerify==true && ocspVerify==false");
					lCrlVerify = true;
				}
				else {
 					trace("AuthorityInfoAccess contained into the target cert ...");
					for(int i=0; i<aia.length; i++)
						trace(i+":"+aia[i]);
					trace("crlVerify==false && ocspVerify==true");
					lOcspVerify = true;
				}
			} 
			else if (ocspMode == 2) {
				// Mode 2 always puts OCSP first, and any other nonzero mode never does.
				trace("crlVerify==false && ocspVerify==true");
				lOcspVerify = true;
			} 
			else {
				trace("crlVerify==true && ocspVerify==false");
				lCrlVerify = true;
			}
		}
	    if (lOcspVerify) {
            verifier.setOCSPFirst(true);
	    }
	}
	
	
	/**
	 * Adds number paragraphs of a single space. Zero or a negative count adds nothing.
	 */
	private static void addEmptyLine(Paragraph paragraph, int number) {
		for (int i = 0; i < number; i++) {
			paragraph.add(new Paragraph(" "));
		}
	}

	/**
	 * All log lines carry the class tag and go through SaveOutput instead of standard output.
	 */
	private static void trace(String msg) {
		SaveOutput.println("[ReportPDFGenerate]" + msg);
	}
}
