/*
 * Builds a PDF verification report with PDFBox: a first page lists every signer in a four-column
 * table with status icons, with timestamps and nested signers indented, and then each signer gets
 * its own page with its messages and certificate details. generatePDF drives it: it loads the
 * dictionary, lets createTable load the icons and build the Table, fills the first page, walks the
 * signer tree through the recursive fillItemPage, and saves. Every writer shares a text cursor
 * (nextTextX, nextTextY) that it moves down by a row height, and a counter, line, that numbers the
 * first-page rows and then the pages. Icons and dictionary live in instance fields, so createTable
 * must run before any drawing.
 */
package it.sellatec.ellips.capi.report.pdf;

import it.sellatec.ellips.capi.report.info.CertBean;
import it.sellatec.ellips.capi.report.info.MessageBean;
import it.sellatec.ellips.capi.report.info.SignerBean;
import it.sellatec.ellips.capi.report.info.VerifyBean;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.naming.InvalidNameException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

public class PDFTableGenerator {
    /**
     * With A4 portrait, the page is about 595.28 by 841.89 points, so a 30 point margin leaves
     * 535.28 points of width for rules and 781.89 of height for content.
     */
    private static final PDRectangle PAGE_SIZE			= PDRectangle.A4;
    private static final float MARGIN					= 30;
    private static final boolean IS_LANDSCAPE			= false;
    private static final PDFont TEXT_FONT				= PDType1Font.HELVETICA;
    private static final PDFont BOLD_TEXT_FONT			= PDType1Font.HELVETICA_BOLD;

    private static final float FONT_SIZE				= 10;
    private static final float TITLE_FONT_SIZE			= 20;
    private static final float ROW_HEIGHT				= 15;
    private static final float CELL_MARGIN				= 2;

    /**
     * Baseline of the next thing to draw. Every writer lowers it by ROW_HEIGHT or a fraction of it
     * after drawing, so callers never pass coordinates.
     */
    private float nextTextY;
    /**
     * On the first page this is the next table row number, shown in the page column. From
     * generatePDF onwards it is the page number written in each item-page footer.
     */
    private int line;
    private float nextTextX;
    
    private boolean debug = false;
    
	/**
	 * Icons are built against one PDDocument in createTable and are only valid for that document,
	 * so they are rebuilt on every generatePDF call.
	 */
	private PDImageXObject jpegCrt = null;
	private PDImageXObject jpegTst = null;
	private PDImageXObject jpegOk = null;
	private PDImageXObject jpegKo = null;
	private PDImageXObject jpegWarn = null;

    /**
     * Number of rows written on the first page, used as the total in every footer.
     */
    private int totLine = 0;

    private int TYPE_USER = 0;
    private int TYPE_CA = 1;
    
    private ResourceBundle dictionary = null;

    public void setDebug(boolean debug) {
    	this.debug = debug;
    }

    /**
     * The document is closed in the finally block even when building or saving fails. The report
     * is written to reportPath, which is also printed on the first page.
     */
    public void generatePDF(VerifyBean verifyBean, String reportPath) throws Exception {
        PDDocument doc = null;
        try {
        	doc = new PDDocument();
        	
            // Must be set before createTable, which reads the column titles from it.
            dictionary = verifyBean.getDictionary();

            Table table = createTable(doc, verifyBean);
            PDPage page = generatePage(doc, PAGE_SIZE, IS_LANDSCAPE);
            PDPageContentStream contentStream = generateContentStream(doc, page, PAGE_SIZE, IS_LANDSCAPE);
            fillFirstPage(table, reportPath, contentStream);
            // Item pages are numbered from 2, because the summary page is page 1.
            line=2;
            for (int i=0; i<verifyBean.getSigners().size(); i++) {
            	// Only top-level signers are passed here. fillItemPage recurses into timestamps
            	// and nested signers itself.
            	fillItemPage(doc, verifyBean.getSigners().get(i));
            }
            
            doc.save(reportPath);

        }
        finally {
            if (doc != null) {doc.close();}
        }
    }

    private Table createTable(PDDocument document, VerifyBean verifyBean) throws Exception {
    	
    	// Each resource is read from the classpath and embedded losslessly. A missing resource
    	// makes the read fail, and then generation stops.
    	BufferedImage bim = ImageIO.read(this.getClass().getResource("/ok16.png"));
    	jpegOk = LosslessFactory.createFromImage(document, bim);
    	bim = ImageIO.read(this.getClass().getResource("/ko16.png"));
    	jpegKo = LosslessFactory.createFromImage(document, bim);
    	bim = ImageIO.read(this.getClass().getResource("/warn16.png"));
    	jpegWarn = LosslessFactory.createFromImage(document, bim);
    	bim = ImageIO.read(this.getClass().getResource("/certificato-16.png"));
    	jpegCrt = LosslessFactory.createFromImage(document, bim);
    	bim = ImageIO.read(this.getClass().getResource("/ts16.png"));
    	jpegTst = LosslessFactory.createFromImage(document, bim);
        
        List<Column> columns = new ArrayList<Column>();
        // The widths add up to 520 points, which fits inside the 535.28 points between the
        // margins. Each width is also the amount the cursor moves right after that column.
        columns.add(new Column(dictionary.getString("ColumnSigner"), 230f));
        columns.add(new Column(dictionary.getString("ColumnIssuer"), 200f));
        columns.add(new Column(dictionary.getString("ColumnPage")  , 40f));
        columns.add(new Column(dictionary.getString("ColumnResult"), 50f));

        // 841.89 - 2 × 30 = 781.89 points.
        float tableHeight = PAGE_SIZE.getHeight() - 2f * MARGIN;

        Table table = new TableBuilder().setCellMargin(CELL_MARGIN).setColumns(columns)
                        .setContent(verifyBean).setHeight(tableHeight).setRowHeight(ROW_HEIGHT).setMargin(MARGIN)
                        .setPageSize(PAGE_SIZE).setLandscape(IS_LANDSCAPE).setTextFont(TEXT_FONT).setFontSize(FONT_SIZE)
                        .build();

        return table;
    }

    private void fillFirstPage(Table table, String reportPath, PDPageContentStream contentStream) throws IOException, InvalidNameException {
        // In landscape the page width acts as the height, so the top edge is taken from the width
        // instead.
        float tableTopY = table.isLandscape() ? table.getPageSize().getWidth() - table.getMargin() : table.getPageSize().getHeight() - table.getMargin();
        	
    	nextTextX = table.getMargin() + table.getCellMargin();
    	// Starts half a row below the top edge, then drops a further quarter of the font's scaled
    	// bounding-box height. This puts the baseline roughly in the middle of the first row.
    	nextTextY = tableTopY - table.getRowHeight() / 2f
                - ((table.getTextFont().getFontDescriptor().getFontBoundingBox().getHeight() / 1000f * table.getFontSize()) / 4f);
    	
        // Two empty rows are left above the title.
        nextTextY -= table.getRowHeight();

        nextTextY -= table.getRowHeight();
        contentStream.beginText();
        contentStream.setFont(BOLD_TEXT_FONT, TITLE_FONT_SIZE);
        contentStream.moveTextPositionByAmount(nextTextX, nextTextY);
        contentStream.drawString(dictionary.getString("ReportTitle"));
        contentStream.endText();

        nextTextY -= table.getRowHeight();
        nextTextY -= table.getRowHeight();
        nextTextX = table.getMargin() + table.getCellMargin();        
        int level = 0;
        
        // Row numbering restarts here. Each writeFirstPageContentLine call for a row raises it by
        // one.
        line = 1;
        contentStream.beginText();
        contentStream.setFont(TEXT_FONT, FONT_SIZE);
        contentStream.moveTextPositionByAmount(nextTextX, nextTextY);
        contentStream.drawString(dictionary.getString("ReportFileName") + " " + reportPath);
        contentStream.endText();    
        
        nextTextY -= table.getRowHeight();
        nextTextX = table.getMargin() + table.getCellMargin();
        
        contentStream.beginText();
        contentStream.setFont(TEXT_FONT, FONT_SIZE);
        contentStream.moveTextPositionByAmount(nextTextX, nextTextY);
        SimpleDateFormat sdfOutput = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
        contentStream.drawString(dictionary.getString("ReportDate") + " " + sdfOutput.format(new Date()));
        contentStream.endText();    
        
        nextTextY -= table.getRowHeight();
        nextTextY -= table.getRowHeight();        
        nextTextX = table.getMargin() + table.getCellMargin();

        contentStream.setFont(BOLD_TEXT_FONT, FONT_SIZE);
        // No icon is passed for the header, so even the last column is drawn as plain text (the
        // column names) and its text block is closed.
        writeFirstPageContentLine(level, table.getColumnsNamesAsArray(), contentStream, table, null);
        float linelen =  PAGE_SIZE.getWidth() - (2 * MARGIN);          
        // The third argument is the end x coordinate, not a length, so the rule runs from about
        // x=32 to x=535.28 under the header.
        contentStream.drawLine(this.nextTextX, nextTextY , linelen, nextTextY);

        contentStream.setFont(TEXT_FONT, FONT_SIZE);
        nextTextY -= table.getRowHeight();
        nextTextY -= table.getRowHeight();
        nextTextX = table.getMargin() + table.getCellMargin();
        
        // Top-level signers start at level 0. Nested entries are indented by the recursion.
        for ( int i=0; i< table.getContent().getSigners().size(); i++) {
            writeFirstPageContentLine(level, table.getContent().getSigners().get(i), contentStream, table);
        }
        
        // line was one past the last row, so with three rows it is 4 and totLine becomes 3.
        totLine = line-1;
        writeFooter(contentStream, 1, totLine);

        contentStream.close();
    }

    /**
     * Visits the signer tree depth-first: the signer, then its timestamp, then its nested signers,
     * each one level deeper. fillItemPage uses the same order, so row k and the k-th item page
     * refer to the same entry.
     */
    private void writeFirstPageContentLine(int level, SignerBean signerBean, PDPageContentStream contentStream, Table table) throws IOException, InvalidNameException {

        // The valid code is turned into text here and parsed back to an int when the result icon
        // is drawn.
        String strs[] = {signerBean.getSignerCName(), signerBean.getIssuerCName(), "" + line, (new Integer(signerBean.getValid())).toString()};
        // The type comparison ignores case. Timestamps get the timestamp icon and every other type
        // gets the certificate icon.
        if (signerBean.getSigType().compareToIgnoreCase("Timestamp")==0)
        	writeFirstPageContentLine(level, strs, contentStream, table, jpegTst);
        else
            writeFirstPageContentLine(level, strs, contentStream, table, jpegCrt);
        
        if (signerBean.getTst()!= null) {
        	writeFirstPageContentLine(level+1, signerBean.getTst(), contentStream, table);
        }

        if (signerBean.getSigners() != null && signerBean.getSigners().size()>0) {
        	for (int idx=0; idx<signerBean.getSigners().size(); idx++)
        		writeFirstPageContentLine(level+1, signerBean.getSigners().get(idx), contentStream, table);       		
        }
        
    }

    /**
     * Writes one row and then moves the cursor to the start of the next row. When img is given,
     * the first column gets that icon and the last column shows a result icon in place of text.
     */
    private void writeFirstPageContentLine(int level, String[] text, PDPageContentStream contentStream, Table table, PDImageXObject img) throws IOException {    	
        for (int i = 0; i < table.getNumberOfColumns(); i++) {
        	if (i==0) {
        		if (img != null) {
        			// The icon moves 10 points right per nesting level, and the text sits 25
        			// points further right. At level 2 the icon is at x+20 and the text at x+45.
        			contentStream.drawXObject(img, this.nextTextX + 10*level, this.nextTextY, 10, 10);
        		}
    			contentStream.beginText();
        		if (img == null) contentStream.moveTextPositionByAmount(this.nextTextX + 10*level, nextTextY);
        		else contentStream.moveTextPositionByAmount(this.nextTextX + 10*level + 25, nextTextY);
                contentStream.drawString(text!=null?text[i]:"");
			}
			else if ((i == (table.getNumberOfColumns() - 1)) && img != null ) {
				// If the text cannot be parsed, val stays 1 and the error icon is drawn. A value
				// of 0 gives the OK icon, 2 the warning icon, and anything else the error icon.
				int val = 1;
				try {
					 Integer valid = new Integer(text[i]);
					 val = valid.intValue();
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				if (val==0) { contentStream.drawXObject(jpegOk, this.nextTextX, this.nextTextY, 10, 10); }
				else if (val==2) { contentStream.drawXObject(jpegWarn, this.nextTextX, this.nextTextY, 10, 10); }
				else { contentStream.drawXObject(jpegKo, this.nextTextX, this.nextTextY, 10, 10); }
				// the result icon is drawn outside a text block, so no endText here
				break;
			}
			else {
    			contentStream.beginText();
				contentStream.moveTextPositionByAmount(this.nextTextX, nextTextY);
                contentStream.drawString(text!=null?text[i]:"");
			}
            contentStream.endText();

            this.nextTextX += table.getColumns().get(i).getWidth();
        }

        this.nextTextY -= table.getRowHeight();
        this.nextTextX = table.getMargin() + table.getCellMargin();
        line++;
    }

    /**
     * Adds one page for this signer, numbered with the current line value, and raises line by one.
     * It then recurses into the timestamp and nested signers in the same order as the first-page
     * rows.
     */
    private void fillItemPage(PDDocument doc, SignerBean signerBean) throws Exception {        
        PDPage page = generatePage(doc, PAGE_SIZE, IS_LANDSCAPE);
        PDPageContentStream contentStream = generateContentStream(doc, page, PAGE_SIZE, IS_LANDSCAPE);

    		// The baseline sits two margins below the top edge: 841.89 - 60 = 781.89.
    		nextTextY = PAGE_SIZE.getHeight() - MARGIN;
    		nextTextY -= MARGIN;
    		this.nextTextX = MARGIN + CELL_MARGIN;  
            contentStream.beginText();
            contentStream.setFont(BOLD_TEXT_FONT, TITLE_FONT_SIZE);
            // The title is drawn one row above the cursor, at about 796.89.
            contentStream.moveTextPositionByAmount(this.nextTextX, nextTextY + ROW_HEIGHT);
            contentStream.drawString(signerBean.getSignerCName());
            contentStream.endText();
            
	        // A rule is drawn half a row below the title, and the messages begin a full row below
	        // that rule.
	        nextTextY -= ROW_HEIGHT / 2;
    		nextTextX = MARGIN + CELL_MARGIN;		                    
            float linelen =  PAGE_SIZE.getWidth() - (2 * MARGIN);          
	        contentStream.drawLine(this.nextTextX, nextTextY , linelen, nextTextY);
	        
	        nextTextY -= ROW_HEIGHT;
    		nextTextX = MARGIN + CELL_MARGIN;		                    
            contentStream.setFont(TEXT_FONT, FONT_SIZE);
        
            for (int i=0; i < signerBean.getMessages().size(); i++) {
	            writeInfo(signerBean.getMessages().get(i).getValid(), signerBean.getMessages().get(i).getText(), signerBean.getMessages().get(i).getSecondaryText(), contentStream);
            }
            
            // The user certificate section is printed first, then the CA section.
            printCertInfo(TYPE_USER, signerBean.getSignerCert(), contentStream);
            
            List<CertBean> caList = signerBean.getCaCerts();
            Iterator <CertBean> iter = null;
            // Only the first CA certificate in the list is printed. A null or empty list prints no
            // CA section.
            if (caList != null && (iter = caList.iterator()).hasNext()) {
            	CertBean caCer = iter.next();
            	printCertInfo(TYPE_CA, caCer, contentStream);
            }

            writeFooter(contentStream, line, totLine);
            line++;
        contentStream.close();


        if (signerBean.getTst() != null) {
    		fillItemPage(doc, signerBean.getTst());
        }        
        
        if (signerBean.getSigners() != null && signerBean.getSigners().size()>0) {
        	for (int idx=0; idx<signerBean.getSigners().size(); idx++) {
        		fillItemPage(doc, signerBean.getSigners().get(idx));
        	}
        }
                
    }

    /**
     * Draws a section heading, chosen by type, under a full-width rule, then one writeInfo line
     * for each message of the certificate.
     */
    private void printCertInfo(int type, CertBean certBean, PDPageContentStream contentStream) throws Exception {
            float linelen =  PAGE_SIZE.getWidth() - (2 * MARGIN);          
	        nextTextY -= ROW_HEIGHT;
            contentStream.beginText();
            contentStream.moveTextPositionByAmount(this.nextTextX, nextTextY);
            if (type==TYPE_USER)
            	contentStream.drawString(dictionary.getString("CerDetails"));
            else 
            	contentStream.drawString(dictionary.getString("CACerDetails"));
            contentStream.endText();
            
	        nextTextY -= ROW_HEIGHT / 2;
    		nextTextX = MARGIN + CELL_MARGIN;		                    
	        contentStream.drawLine(this.nextTextX, nextTextY , linelen, nextTextY);
	        nextTextY -= ROW_HEIGHT;

    		nextTextX = MARGIN + CELL_MARGIN;
    		        
            for (int i=0; i < certBean.getMessages().size(); i++) {
            	writeInfo(certBean.getMessages().get(i).getValid(), certBean.getMessages().get(i).getText(), certBean.getMessages().get(i).getSecondaryText(), contentStream);
            }
    }

    private void writeInfo(int valid, String message, String secondaryMessage, PDPageContentStream contentStream) throws IOException {
    	writeInfo(valid, message, secondaryMessage, contentStream, null);
    }
    
    /**
     * Chooses the icon from the valid code: 0 for OK, 1 for error, 9 for the optional img only,
     * and any other value for warning. Each message is placed 25 points right of the icon, and
     * then the cursor moves down one row.
     */
    private void writeInfo(int valid, String message, String secondaryMessage, PDPageContentStream contentStream, PDImageXObject img) throws IOException {
        // Through the four-argument overload img is null, so code 9 lines show only the indented
        // text.
        if (valid==9) {
        	if (img != null) {
    			contentStream.drawXObject(img, this.nextTextX , this.nextTextY, 10, 10);
    		}
	        contentStream.beginText();
	        contentStream.moveTextPositionByAmount(this.nextTextX + 25, nextTextY);
	        contentStream.drawString(message);
        }
        else if (valid==0) {
        	contentStream.drawXObject(jpegOk, this.nextTextX , this.nextTextY, 10, 10);
	        contentStream.beginText();
	        contentStream.moveTextPositionByAmount(this.nextTextX + 25, nextTextY);
	        contentStream.drawString(message);
        }
        else if (valid==1) {
        	contentStream.drawXObject(jpegKo, this.nextTextX , this.nextTextY, 10, 10);
	        contentStream.beginText();
	        contentStream.moveTextPositionByAmount(this.nextTextX + 25, nextTextY);
	        contentStream.drawString(message);
        }
        else {
        	contentStream.drawXObject(jpegWarn, this.nextTextX , this.nextTextY, 10, 10);
	        contentStream.beginText();
	        contentStream.moveTextPositionByAmount(this.nextTextX + 25, nextTextY);
	        contentStream.drawString(message);
        }
        contentStream.endText();

        nextTextY -= ROW_HEIGHT;
		nextTextX = MARGIN + CELL_MARGIN;        
    }    
    
    /**
     * The footer is always drawn 30 points above the bottom edge, at the current x. Every caller
     * has reset x to the left margin by the time it is called.
     */
    private void writeFooter(PDPageContentStream contentStream, int page, int totPage) throws IOException {
        contentStream.beginText();
        contentStream.moveTextPositionByAmount(this.nextTextX, MARGIN);
        contentStream.drawString(dictionary.getString("ColumnPage") + " " + page + " " + dictionary.getString("of") + " " + totPage);
        contentStream.endText();
    }
    
    private PDPage generatePage(PDDocument doc, PDRectangle pageSize, boolean isLandscape) {
        PDPage page = new PDPage();
        page.setMediaBox(pageSize);
        // The rotation only changes how viewers display the page. The drawing coordinates are
        // adjusted separately in generateContentStream.
        page.setRotation(isLandscape ? 90 : 0);
        doc.addPage(page);
        return page;
    }

    private PDPageContentStream generateContentStream(PDDocument doc, PDPage page, PDRectangle pageSize, boolean isLandscape) throws IOException {
        // Content replaces anything already on the page rather than being appended, and the stream
        // is not compressed.
        PDPageContentStream contentStream = new PDPageContentStream(doc, page, false, false);
        if (isLandscape) {
            // Rotates the coordinate system 90 degrees and shifts it by the page width, so that
            // landscape drawing can use the same top-down layout code.
            contentStream.concatenate2CTM(0, 1, -1, 0, pageSize.getWidth(), 0);
        }
        contentStream.setFont(TEXT_FONT, FONT_SIZE);
        return contentStream;
    }    
}
