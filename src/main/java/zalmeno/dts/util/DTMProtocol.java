/*
 * Frames and parses a length-prefixed PDU: a 4-byte big-endian length that counts the flag byte
 * plus the payload, then one flag byte, then the payload. An instance is either filled by hand and
 * serialized with toByteArray(), or filled from a Connection by read() or readPDUZero(). Both
 * reading methods go through readPDU and overwrite flag and data.
 */
package zalmeno.dts.util;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.slf4j.Logger;

public class DTMProtocol {

	private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	private byte flag;
	private byte[] data;

	public DTMProtocol() {
	}

	/**
	 * The value is copied, so later changes to the caller's array do not alter this PDU.
	 */
	public DTMProtocol(byte[] value, byte flag) throws DTMPException {
		this.flag = flag;
		if (value == null) 
			throw new DTMPException("Expected a value");
		data = new byte[value.length];	
		System.arraycopy(value, 0, data, 0, value.length);
	}

	public void read(Connection conn) throws IOException, DTMPException, CapiException {
		readPDU(false, conn, 0, 0, 0);
	}

	public void readPDUZero(Connection conn,int minlen, int maxlen, int shutcode) throws IOException, DTMPException, CapiException{
		readPDU(true, conn, minlen, maxlen, shutcode);
	}

	public byte[] getData() {
		return data;
	}

	public void setFlag(byte value) {
		flag = value;
	}

	public byte getFlag() {
		return flag;
	}

	public void setData(byte[] value) {
		data = new byte[value.length];
		System.arraycopy(value, 0, data, 0, value.length);
	}

	public byte[] toByteArray() {
		byte[] pdu;
		byte[] len;
		if (data == null) { 	
			return null;
		}
		// The length includes the flag byte: 3 data bytes give a length of 4 (00 00 00 04) and an
		// 8-byte PDU.
		len = intToByteArray(data.length + 1);
		pdu = new byte[5 + data.length];
		System.arraycopy(len, 0, pdu, 0, 4);
		pdu[4] = flag;
		System.arraycopy(data, 0, pdu, 5, data.length);
		return pdu;
	}

	public String toString() {
		return new String(toByteArray());
	}

	private int byteArrayToInt(byte[] buf) {
		if (buf.length != 4) throw new RuntimeException("strange byte array");
		int value = 0;
		int i;
		for (i = 0; i < buf.length; i++)
			value |= (buf[i] & 0xFF) << ((3 - i) * 8);
		return value;
	}

	private byte[] intToByteArray(int value) {
		byte[] byteArr = new byte[4];
		for (int i = byteArr.length - 1; i >= 0; i--) {
			byteArr[i] = (byte)(value & 0xFF);
			value >>>= 8;
		}
		return byteArr;
	}

	private void  readPDU(boolean iszero, Connection conn,int minlen, int maxlen, int shutcode) throws IOException, DTMPException, CapiException {
		int toRead;
		byte[] len = new byte[4];
		int i;
		for (i = 0; i < len.length; i++) {
			len[i] = conn.read();
		}
		toRead = byteArrayToInt(len);
		logger.debug("toRead= "+toRead);
		// The bounds apply to the declared length, which still includes the flag byte, and are
		// checked before any further bytes are read.
		if(iszero){
			if(toRead<minlen)
				throw new DTMPException("PKI length:"+toRead+" less than "+minlen);
			if(toRead>maxlen)
				throw new DTMPException("PKI length:" +toRead+" greater than "+maxlen);
		}
		// At least one byte is needed for the flag; after the decrement, toRead is the payload
		// size.
		if(toRead<1)
			throw new DTMPException("PKI length:"+toRead+" invalid");
		
		flag = conn.read();
		toRead--;
		logger.debug("flag="+flag+" toRead= "+toRead);
		
		// In this mode only flag 0 or the low byte of shutcode is accepted.
		if(iszero)
			if((flag!=0)&&(flag!=(byte)shutcode))
				throw new DTMPException("PKI flag invalid:"+flag);


		ByteArrayOutputStream received = new ByteArrayOutputStream();
		for (i = 0; i < toRead; i++) {
			received.write(conn.read());
		}
		data = received.toByteArray();
		

		// With debug enabled, the payload and the rebuilt full PDU are written to two files in the
		// working directory.
		if(logger.isDebugEnabled()){
			String fn;
			fn="./readpdudata.der";
			logger.debug("saving to file "+fn);
			Util.saveToFile(data,fn );	

			fn="./alldata.der";
			logger.debug("saving to file "+fn);
			byte[] all = new byte[data.length+4+1];
			System.arraycopy(len, 0, all, 0, 4);
			all[4] = flag;
			System.arraycopy(data, 0, all, 5, data.length);
			Util.saveToFile(all,fn );
		}


	}
}
