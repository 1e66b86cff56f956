package it.sellatec.ellips.capi.util.m7m;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

/**
 * Reads the parts of a multipart MIME message (an M7M envelope) one after the other. The data of
 * a part is given as it stands in the message, still in its transfer encoding.
 */
public class SimpleMimeReader {

	private final Multipart multipart;
	private int index = -1;
	private MimeBodyPart part;

	public SimpleMimeReader(InputStream in) throws IOException {
		try {
			Object content = new MimeMessage(Session.getDefaultInstance(System.getProperties()), in).getContent();
			if (!(content instanceof Multipart))
				throw new IOException("not a multipart MIME message");
			multipart = (Multipart) content;
		} catch (MessagingException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/** Moves to the next part; false when there is none. */
	public boolean nextPart() throws IOException {
		try {
			if (index + 1 >= multipart.getCount())
				return false;
			BodyPart p = multipart.getBodyPart(++index);
			part = (MimeBodyPart) p;
			return true;
		} catch (MessagingException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/** The Content-Type of the current part, or null when it has none. */
	public String getPartType() throws IOException {
		return header("Content-Type");
	}

	/** The Content-Description of the current part, or null when it has none. */
	public String getDescription() throws IOException {
		return header("Content-Description");
	}

	/** The header lines of the current part. */
	public String getPartHeader() throws IOException {
		try {
			StringBuilder sb = new StringBuilder();
			for (Enumeration<?> e = part.getAllHeaderLines(); e.hasMoreElements();)
				sb.append(e.nextElement()).append("\r\n");
			return sb.toString();
		} catch (MessagingException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/** The value of the named header in the header lines given, or "" when it is not there. */
	public static String getHeaderValue(String header, String name) {
		String unfolded = header.replaceAll("\r?\n[ \t]+", " ");
		for (String line : unfolded.split("\r?\n")) {
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name))
				return line.substring(colon + 1).trim();
		}
		return "";
	}

	/** Writes the data of the current part, as it stands in the message, to os. */
	public void getPartData(OutputStream os) throws IOException {
		try (InputStream in = part.getRawInputStream()) {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
				os.write(buf, 0, n);
		} catch (MessagingException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	public byte[] getPartDataAsBytes() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		getPartData(bos);
		return bos.toByteArray();
	}

	private String header(String name) throws IOException {
		try {
			return part.getHeader(name, null);
		} catch (MessagingException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
