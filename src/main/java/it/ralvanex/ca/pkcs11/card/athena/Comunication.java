package it.ralvanex.ca.pkcs11.card.athena;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.Base64;

/**
 * Classe di comunicazioni con il server di Ellipa per l'acquisizione delle chiave dinamiche
 *
 *
 */
public class Comunication {
	
	/**
	 * 
	 * @param postUrl 
	 * 			indirizzo comunicazioni ellipa
	 * @param opName
	 * 			di tipi di richiesta eseguita da verso il server di admin
	 * @param objProxy
	 * 			Cosntruttore del Proxy
	 * @param strLogin
	 * 			Autenticazione proxy
	 * @param input
	 * 			dati inviati al server
	 * @return
	 * 			la risposta del server per l'operazione richiesta
	 * @throws Exception
	 * 			se il server restituisce un errore o la comunicazione fallisce
	 */
	public static String serverReq(String postUrl, String opName, Proxy objProxy, String strLogin, String input)
			throws Exception {
		/**
		 * Imposta un serial number fittizio e tipi di card Athena
		 */
		String serialNumber = "00000000000000";
		// The serial number and card type are appended to every request body.
		String cardType = "ATHENA";  
		String rsp = "";

		URL url = new URL(postUrl);
		URLConnection conn = null;
		if (objProxy != null) {
			conn = url.openConnection(objProxy);
		} else {
			conn = url.openConnection();
		}

		// An empty login sends no Proxy-Authorization header, and a null login throws.
		if (strLogin.equals("") == false) {
			conn.setRequestProperty("Proxy-Authorization", "Basic " + Base64.getEncoder().encodeToString(strLogin.getBytes("UTF-8")));
		}

		conn.setDoOutput(true);
		BufferedWriter out = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream()));
		// The body is "opName=input&serialNumber=…&ctype=ATHENA". The input is not URL-encoded and
		// is written in the platform default charset.
		out.write(opName + "=" + input);
		out.write("&serialNumber=" + serialNumber);
		out.write("&ctype=" + cardType);
		out.flush();
		out.close();
		BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		String response;
		String fullRsp = "";
		while ((response = in.readLine()) != null) {
			// The last line prefixed "<opName>out:" wins. A leading "*" turns the rest into an
			// exception message, and if no line matches, "" is returned.
			if (response.startsWith(opName + "out:")) {
				rsp = response.substring((opName + "out:").length());
				if (rsp.startsWith("*")) {
					in.close();
					throw new Exception(rsp.substring(1));
				}
			}
			fullRsp += response;
		}
		in.close();
		return rsp;
	}
}
