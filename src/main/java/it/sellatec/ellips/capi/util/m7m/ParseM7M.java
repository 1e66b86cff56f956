package it.sellatec.ellips.capi.util.m7m;

import it.sellatec.ellips.capi.core.Trace;
import net.iharder.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * This class provides a way to parse a M7M envelope and restore the original
 * content. The M7M format is a multipart/mixed mime message containing two
 * parts: the signed file and the timestamp received from the TSA.
 */
public class ParseM7M
{

	/**
	 * The field is public and static, so the setting applies to every parse in the process.
	 */
	public static boolean debug = false;

	public static M7MComponent[] parse(InputStream in, File targetRoot) throws Exception
	{
		return parse(in, targetRoot, null);
	}

	/**
	 * A method to parse a M7M envelope and save the file contained in it on the
	 * file system.
	 * 
	 * @param in
	 *            the envelope stream
	 * @param targetRoot
	 *            root directory where saving files
	 * @param fileName
	 *            a name to give to the output file (if null original name is
	 *            preserved)
	 * @return an array of M7MComponent instances containing informations and
	 *         references to parsed components.
	 * 
	 */
	public static M7MComponent[] parse(InputStream in, File targetRoot, String fileName) throws Exception
	{
		M7MComponent[] tempEnv = new M7MComponent[2];

		SimpleMimeReader smr = new SimpleMimeReader(in);

		// the number of mime parts containing envelope informations
		int parsed = 0;
		while (smr.nextPart())
		{
			trace("Content-Type: " + smr.getPartType());
			// Every part that is not a timestamp goes to the P7M slot. Two such parts leave the
			// TST slot null, and the second replaces the first in the array.
			if (smr.getPartType().toLowerCase().startsWith("application/timestamp"))
			{
				tempEnv[M7MComponent.IDX_TST] = parseComponent(M7MComponent.IDX_TST, M7MComponent.EXT_TST, smr,
						fileName, targetRoot);
				parsed++;
			}
			else
			{
				tempEnv[M7MComponent.IDX_P7M] = parseComponent(M7MComponent.IDX_P7M, M7MComponent.EXT_P7M, smr,
						fileName, targetRoot);
				parsed++;
			}
			// Only the first two parts are read; later parts are ignored.
			if (parsed == 2)
				break;
		}
		// Only an envelope with no parts is rejected. With a single part, the returned array holds
		// a null slot.
		if (parsed == 0)
		{
			throw new Exception("Busta corrotta o formato inatteso; impossibile continuare.");
		}
		return tempEnv;
	}

	/**
	 * a method to actually process the data-containing mime-part and write it
	 * onto the filesystem
	 */
	private static M7MComponent parseComponent(int envType, String envExt, SimpleMimeReader reader, String fileName,
			File targetRoot) throws Exception
	{

		FileOutputStream fos = null;
		OutputStream os = null;
		String cd = SimpleMimeReader.getHeaderValue(reader.getPartHeader(), "Content-Disposition");
		// matches() requires the whole header value to fit. For example, attachment;
		// filename="a.pdf.p7m" yields a.pdf.p7m, with or without quotes and in any case.
		Pattern p = Pattern.compile("attachment;\\s*filename=\"?([^\"]*)\"?", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(cd);
		if (!m.matches())
		{
			throw new Exception("Busta corrotta o formato inatteso; impossibile continuare.");
		}
		String encoding = SimpleMimeReader.getHeaderValue(reader.getPartHeader(), "Content-Transfer-Encoding");
		String fname = m.group(1);
		// getName keeps only the last path segment, so directories in the sent name are dropped
		// and the file lands directly in targetRoot.
		File file = new File(fname);

		String localFileName = fileName == null ? file.getName() : fileName;
		// The check ignores case: "A.P7M" is kept, while "a.pdf" becomes "a.pdf.p7m". A given
		// fileName "out" yields out.tsr and out.p7m.
		if (localFileName.toLowerCase().endsWith(envExt) == false)
		{
			localFileName += envExt;
		}

		File targetFile = new File(targetRoot, localFileName);
		M7MComponent comp = new M7MComponent(targetFile);
		comp.setEnvType(envType);
		comp.setEnvName(localFileName);
		comp.setTargetFile(targetFile);

		trace("Going to save component" + envExt + " to file: " + comp.getAbsolutePath());

		try
		{
			fos = new FileOutputStream(comp);

			// Only "base64", in any case, is decoded; any other encoding is copied as received.
			if (encoding.toLowerCase().compareTo("base64") == 0)
			{
				trace("current part in base64 format");
				// 0: decode mode
				os = new Base64.OutputStream(fos, 0);
				reader.getPartData(os);
				os.close();
			}
			else
			{
				trace("current part not in base64 format");
				reader.getPartData(fos);
			}
			
			trace(comp.getAbsolutePath() + " successfully saved.");

			return comp;
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			try
			{
				fos.close();
				os.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Use case example.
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
		j.setDialogTitle("Seleziona la busta M7M");
		// here for filtering
		j.setFileFilter(new MyFileFilter("Buste marcate M7M (*.m7m)", "m7m"));
		if (j.showOpenDialog(null) != 0)
		{
			System.exit(0);
		}
		File m7m = j.getSelectedFile();
		M7MComponent[] mcs = null;

		FileInputStream fis = new FileInputStream(m7m);
		try
		{
			// Components are written into the user's home directory.
			mcs = ParseM7M.parse(fis, new File(System.getProperty("user.home")));
		}
		catch (Exception e)
		{
			Trace.getLogger(ParseM7M.class.getName()).error(e.getMessage(), e);
			JOptionPane.showMessageDialog(null, "Parsing error: " + e.getMessage(), "Attenzione",
					JOptionPane.ERROR_MESSAGE);
		}

		for (int i = 0; mcs != null && i < mcs.length; i++)
		{
			if (mcs[i] == null)
				continue;
			if (i == M7MComponent.IDX_TST)
			{
				JOptionPane.showMessageDialog(null, "Marca temporale salvata in " + mcs[i].getEnvName(), "Risultato",
						JOptionPane.INFORMATION_MESSAGE);
			}
			if (i == M7MComponent.IDX_P7M)
			{
				JOptionPane.showMessageDialog(null, "Busta firmata salvata in " + mcs[i].getEnvName(), "Risultato",
						JOptionPane.INFORMATION_MESSAGE);
			}
		}
		System.exit(0);
	}

	public static void setDebug(boolean value)
	{
		debug = value;
	}

	private static void trace(String message)
	{
		if (debug == true)
			Trace.getLogger(ParseM7M.class.getName()).info("[ParseM7M]" + message);
	}
}
