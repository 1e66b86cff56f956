package it.sellatec.dts.draft15_rfc.client.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * A class with a static public method that reads an InputStream
 * into a byte[].
 * 
 */
public class apiUtils
{

	/**
	 * @param  _in the InputStream to read
	 * @throws IOException if there is an I/O error
	 */
	public static byte[] readStream(InputStream _in)
	throws IOException
	{
		Vector tmp = new Vector();
		
		int dummy = 0;
		int instanceCount = apiGeneralException.instanceCount;


		while(	(dummy=_in.read())!=-1 &&
				instanceCount==0)
		{ tmp.addElement(new Byte((byte)dummy)); }
		
		byte[] data = new byte[tmp.size()];
		
		for(int i=0; instanceCount==0 && i<tmp.size(); i++)
		{ data[i] = ((Byte) tmp.elementAt(i)).byteValue(); }

		return data;
	}

}
