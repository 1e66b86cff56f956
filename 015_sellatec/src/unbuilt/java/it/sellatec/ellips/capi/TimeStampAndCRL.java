package it.sellatec.ellips.capi;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;

			/**
			 * TimestampToken AND CRL at the same time
			 * 
			 *
			 */
public class TimeStampAndCRL{
	
		/**
		 * CRL
		 */
		private byte[] crl;
		/**
		 * TimeStampToken
		 */
		private byte[] timeStampToken;
		

		
		/**
		 * Constant strings: exception messages and the encoding name.
		 */
		private static String[] message;

		static {
			String[] encoded = new String[] { "", "", "" };
			message = new String[encoded.length];
			for (int n = 0; n < encoded.length; n++) {
				// de-obfuscates the constant string
				char[] chars = encoded[n].toCharArray();
				for (int i = 0; i < chars.length; i++) {
					int key;
					switch (i % 5) {
						case 0: key = 100; break;
						case 1: key = 32; break;
						case 2: key = 123; break;
						case 3: key = 25; break;
						default: key = 82; break;
					}
					chars[i] = (char) (chars[i] ^ key);
				}
				message[n] = new String(chars).intern();
			}
		}
		
		/**
		 * Creates a new empty TimeStamp Token plus CRL
		 */
		public TimeStampAndCRL() {
			crl=null;
			timeStampToken = null;
			

		}
		
		/**
		 * Returns the CRL
		 * @return the CRL
		 */
		public byte[] getCRL() {
			return crl;
		}
		
		/**
		 * Returns the timeStampToken
		 * @return the timeStampToken
		 */
		public byte[] getTimeStampToken() {
			return timeStampToken;
		}
		
		/**
		 * Set the CRL
		 * @param crl ASN1 Encoded byte array
		 */
		public void setCRL(byte[] crl) {
			this.crl = crl;
		}
		
		/**
		 * Set the timeStampToken
		 * @param timeStampToken ASN1 Encoded byte array
		 */
		public void setTimeStampToken(byte[] timeStampToken) {
			this.timeStampToken = timeStampToken;
		}
		
		/**
		 * Returns the DERSequence of this TimeStamp Token plus CRL
		 * @return the DERSequence
		 * @throws CapiException
		 */
		public DERSequence getDERSequence() throws CapiException {
			if (timeStampToken == null)
				throw new CapiException(message[1], 50040);
			
			try {
				ASN1EncodableVector items = new ASN1EncodableVector();
				items.add(ASN1Primitive.fromByteArray(timeStampToken));
				//Aggiungi CRL solo se Presente.
				byte[] crlData=crl;
				

					if(crl!=null){
					crlData=crl;
					items.add(ASN1Primitive.fromByteArray(crlData));
				}
				return new DERSequence(items);
			} catch (IOException e) {
				throw new CapiException(message[0], 50040);
			}
			
		}
		
		/**
		 * Returns the ASN1 Encoded Of DERSequence of this TimeStamp Token plus CRL
		 * @return the ASN1 Encoded Of DERSequence
		 * @throws CapiException
		 */
		public byte[] getEncoded() throws CapiException {
			DERSequence derSeq = getDERSequence();
			byte[] return_value = null;
			
			

				if(derSeq==null)
				throw new CapiException(message[1], 50040);
				try{
				return_value = derSeq.getEncoded(message[2]);
				} catch (IOException e) {
				throw new CapiException(message[0], 50040);
			}		
			return return_value;
		}
}
