package it.sellatec.ellips.capi.util.m7m;

import it.sellatec.ellips.capi.core.Trace;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class GenerateM7M
{

	/**
	 * A method for generating the M7M envelope. The M7M envelope is a multipart
	 * mime message based on the multipart/mixed content type; it contains the
	 * signed P7M file and the timestamp received from the TSA. The envelope is
	 * written next to the P7M file, with its extension replaced by '.m7m'.
	 * 
	 * @return the File object pointing to the M7M created.
	 * 
	 */
	public static File generate(File p7m, File tst) throws Exception
	{

		if (p7m == null)
		{
			throw new Exception("Missing p7m component");
		}
		if (tst == null)
		{
			throw new Exception("Missing tsr component");
		}

		String outputPath = p7m.getAbsolutePath();
		// The extension is cut at the last dot of the file name, so "/docs/a.pdf.p7m" becomes
		// "/docs/a.pdf.m7m". With no dot in the file name the index is -1, and substring throws
		// before any file is created.
		int index = outputPath.lastIndexOf('.') > outputPath.lastIndexOf(File.separatorChar) ? outputPath.lastIndexOf('.') : -1;
		outputPath = outputPath.substring(0, index) + ".m7m";

		// An existing file at this path is overwritten.
		DataOutputStream out = new DataOutputStream(new FileOutputStream(outputPath));
		boolean written = false;
		try
		{
		String boundary = "EllipsBoundary";

		// writeBytes keeps only the low byte of each char, so header text and file names are
		// written one byte per character.
		out.writeBytes("Mime-Version: 1.0\n");
		out.writeBytes("Content-Type: multipart/mixed; boundary=\"" + boundary + "\"\n");
		out.writeBytes("\n");

		out.writeBytes("--" + boundary + "\n");
		out.writeBytes("Content-Type: application/octet-stream\n");
		out.writeBytes("Content-Transfer-Encoding: binary\n");
		out.writeBytes("Content-Disposition: attachment; filename=\"" + p7m.getName() + "\"\n");
		out.writeBytes("\n");
		copyStream(new FileInputStream(p7m), out);
		// Each body is followed by a newline so that the next delimiter starts on its own line.
		out.writeBytes("\n");
		out.writeBytes("--" + boundary + "\n");
		out.writeBytes("Content-Type: application/timestamp-reply\n");
		out.writeBytes("Content-Transfer-Encoding: binary\n");
		out.writeBytes("Content-Disposition: attachment; filename=\"" + tst.getName() + "\"\n");
		out.writeBytes("\n");
		copyStream(new FileInputStream(tst), out);
		out.writeBytes("\n");
		out.writeBytes("--" + boundary + "--");
		written = true;
		}
		finally
		{
			out.close();
			if (!written)
			{
				new File(outputPath).delete();
			}
		}
		return new File(outputPath);
	}

	/**
	 * read from InputStream and write on OutputStream
	 */
	private static void copyStream(InputStream in, OutputStream out) throws IOException
	{
		try
		{
			int buf = 0;
			while ((buf = in.read()) != -1)
			{
				out.write(buf);
			}
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Esempio d'uso.
	 */
	public static void main(String[] args) throws IOException
	{
		try
		{
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (Exception e)
		{
		}

		JFileChooser j = new JFileChooser();
		j.setDialogTitle("Seleziona il documento firmato");
		// here for filtering
		j.setFileFilter(new MyFileFilter("Documenti firmati (*.p7m)", "p7m"));
		// Any result other than 0 (approve), including cancel, ends the program.
		if (j.showOpenDialog(null) != 0)
		{
			System.exit(0);
		}
		File p7m = j.getSelectedFile();

		j.setDialogTitle("Seleziona la marca temporale");
		// here for filtering
		j.setFileFilter(new MyFileFilter("Marche temporali (*.tsr)", "tsr"));
		if (j.showOpenDialog(null) != 0)
		{
			System.exit(0);
		}
		File tst = j.getSelectedFile();

		File m7m = null;
		try
		{
			m7m = GenerateM7M.generate(p7m, tst);

		}
		catch (Exception e)
		{
			Trace.getLogger(GenerateM7M.class.getName()).error(e.getMessage(), e);
			JOptionPane.showMessageDialog(null, "Generate M7M error: " + e.getMessage(), "Attenzione",
					JOptionPane.ERROR_MESSAGE);
		}
		// m7m stays null when generate threw, so the success dialog appears only after an envelope
		// was written.
		if (m7m != null)
		{
			JOptionPane.showMessageDialog(null, "Busta M7M salvata nel file " + m7m.getAbsolutePath(), "Risultato",
					JOptionPane.INFORMATION_MESSAGE);
		}
		System.exit(0);
	}

}
