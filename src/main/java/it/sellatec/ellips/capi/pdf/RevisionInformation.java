/*
 * Describes one revision of a PDF: its id, its byte range, the signatures found in it, three
 * update flags and a signed flag set by callers, and links to the previous and next revision,
 * forming a doubly linked chain. saveToStream and getDocument both read the file only from offset
 * 0 up to byteRange[1], so only this revision's bytes are copied or parsed, not the whole file.
 * setByteRange must therefore be called before either of them.
 */
package it.sellatec.ellips.capi.pdf;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;

import org.apache.pdfbox.io.RandomAccess;
import org.apache.pdfbox.io.ScratchFile;
import org.apache.pdfbox.pdfparser.PDFParser;
import org.apache.pdfbox.pdmodel.PDDocument;

public class RevisionInformation {
	/**
	 * Stays -1 until setRevisionId is called.
	 */
	private int revisionId = -1;
	private int[] byteRange;
	private LinkedList<PadesSignatureInformation> signatures = new LinkedList<PadesSignatureInformation>();
	private boolean updatePreviousObject;
	private boolean updatePreviousField;
	private boolean updatePreviousAnnotation;
	private boolean signedRevision = false;
	// previous revision
	private RevisionInformation previusRevision=null;
	// if null this is the last revision
	private RevisionInformation nextRevision=null;
	
	public boolean isUpdatePreviousObject() {
		return updatePreviousObject;
	}

	public void setUpdatePreviousObject(boolean updatePreviousObject) {
		this.updatePreviousObject = updatePreviousObject;
	}

	public boolean isUpdatePreviousField() {
		return updatePreviousField;
	}

	public void setUpdatePreviousField(boolean updatePreviousField) {
		this.updatePreviousField = updatePreviousField;
	}

	public int getRevisionId() {
		return revisionId;
	}

	public void setRevisionId(int revisionId) {
		this.revisionId = revisionId;
	}

	public int[] getByteRange() {
		return byteRange;
	}

	public void setByteRange(int[] byteRange) {
		this.byteRange = byteRange;
	}

	public LinkedList<PadesSignatureInformation> getSignatures() {
		return signatures;
	}

	public void setSignatures(LinkedList<PadesSignatureInformation> signatures) {
		this.signatures = signatures;
	}

	public RevisionInformation getPreviusRevision() {
		return previusRevision;
	}

	public void setPreviousRevision(RevisionInformation previusRevision) {
		this.previusRevision = previusRevision;
	}
	
	public void saveToStream(RandomAccess reader, OutputStream out) throws IOException {
		
		// The window ends at byteRange[1], exclusive. With byteRange[1] = 5000 the loop copies
		// 4096 and then 904 bytes, and stops when read returns -1.
		RangeRandomAccess in = new RangeRandomAccess(reader, 0, byteRange[1]);
		
        // buffer used to copy while reading
        byte[] buf = new byte[4096];
        int len;
        while ((len = in.read(buf)) >= 0)
        {
            out.write(buf, 0, len);
        }
        // Flushes but does not close out; the caller keeps ownership of the stream.
        out.flush();
	}

	public PDDocument getDocument(RandomAccess reader, ScratchFile scratchFile) throws IOException {
		
		RangeRandomAccess rra = new RangeRandomAccess(reader, 0, byteRange[1]);
		// Parses only the revision's prefix as a standalone PDF. The caller should close the
		// returned PDDocument.
		PDFParser parser2 = new PDFParser(rra, scratchFile);
        parser2.parse();
        return parser2.getPDDocument();
	}
    public RevisionInformation getNextRevision() {
        return nextRevision;
    }

    public void setNextRevision(RevisionInformation nextRevision) {
        this.nextRevision = nextRevision;
    }

    public boolean isUpdatePreviousAnnotation() {
        return updatePreviousAnnotation;
    }

    public void setUpdatePreviousAnnotation(boolean updatePreviousAnnotation) {
        this.updatePreviousAnnotation = updatePreviousAnnotation;
    }

    public boolean isSignedRevision() {
        return signedRevision;
    }

    public void setSignedRevision(boolean signedRevision) {
        this.signedRevision = signedRevision;
    }
	
	
}
