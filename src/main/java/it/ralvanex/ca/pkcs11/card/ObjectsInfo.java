/*
 * Deprecated holder of an outcome string, a type string and a list of ID strings.
 */
package it.ralvanex.ca.pkcs11.card;

import java.util.ArrayList;

@Deprecated
public class ObjectsInfo {
	private String Esito;
	private String Tipo;
	private ArrayList<String> IDs;
	
	public String getEsito() {
		return Esito;
	}
	public void setEsito(String esito) {
		Esito = esito;
	}
	public String getTipo() {
		return Tipo;
	}
	public void setTipo(String tipo) {
		Tipo = tipo;
	}
	public ArrayList<String> getIDs() {
		// getIDs never returns null. A missing list, including one after setIDs(null), is replaced
		// by a new empty list that is kept.
		if(IDs == null) {
			IDs = new ArrayList<String>();
		}
		return IDs;
	}
	public void setIDs(ArrayList<String> iDs) {
		IDs = iDs;
	}

}
