package it.sellatec.ellips.capi.util;

import it.sellatec.ellips.capi.CapiException;
import it.sellatec.ellips.capi.Trace;
import it.sellatec.ellips.capi.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Classe per gestire un contenuto in stile INI file.
 */
public class IniFile
{
  public static boolean debug=false;
  Hashtable objects = new Hashtable();

  private static String[] strings;

  static
  {
    // decodifica delle stringhe
    String[] tmp = {"", ""};
    int count = tmp.length;
    for(int idx = 0; count > idx; idx++)
    {
      char[] chars = tmp[idx].toCharArray();
      int pos = chars.length;
      for(; pos-- > 0;)
      chars[pos] ^= (pos % 5 == 0 ? 'H' : (pos % 5 == 1 ? 'O' : (pos %
									 5 == 2 ? 'G' : (pos %
											 5 == 3 ? '$' : '"'))));
      tmp[idx] = new String(chars).intern();
    }
    strings = tmp;
  }


  void traceLine1(String s) {
    Trace.print(strings[1] + s);
  }



  /** Imposta lo stato del debug per la classe di gestione del contenuto
   * (<i>IniFile</i>).
   * @param dbg true o false
   */
  public static void setDebug(boolean dbg)
  {
    debug = dbg;
  }


  /** Traduce l'array di byte con il contenuto in stile INI file.
   * @param buffer array di dati con il contenuto da caricare
   * @throws java.io.UnsupportedEncodingException
   * @throws java.io.IOException
   */
  public void load(byte[] buffer)
    throws UnsupportedEncodingException, IOException
  {
    if(buffer.length== 0)
    {
      return;
    }

    Hashtable props = new Hashtable();

    String objName = null, curLine = null, pendingLine = null;
    int beginIdx = 0, endIdx = 0, sepIdx = 0;

    while((endIdx = findLineEnd(buffer, beginIdx)) != -1)
    {
      if(endIdx == beginIdx)
      {
	// una riga vuota che inizia con '\n' viene saltata, con '\r' diventa ""
	if(buffer[beginIdx] == '\n')
	{
	  beginIdx = endIdx + 1;
	  continue;
	}
	curLine = "";
      }
      else curLine = new String(buffer, beginIdx, endIdx - beginIdx, strings[0]);

      if(debug) traceLine1(curLine);

      if(curLine.endsWith(""))
      {
	curLine = curLine.substring(0, curLine.length() -1);
	pendingLine = (pendingLine == null ? "" : pendingLine) + curLine + '\r' +'\n';
	beginIdx = endIdx + 1;
	continue;
      }
      else if(pendingLine != null)
      {
	curLine = pendingLine + curLine;
	pendingLine = null;
      }
      if(curLine.length() == 0 || curLine.startsWith("") || curLine.startsWith(""))
      {
	beginIdx = endIdx + 1;
	continue;
      }
      if(curLine.startsWith(""))
      {
	if(objName != null)
	  objects.put(objName, props);
	objName = curLine.substring(1, curLine.length() - 1);
	props = new Hashtable();
	beginIdx = endIdx + 1;
	continue;
      }
      if(objName != null)
      {
	sepIdx = curLine.indexOf("");
	if(sepIdx != -1)
	{
	  String key = curLine.substring(0, sepIdx);
	  String value = null;
	  if(curLine.length() <= sepIdx + 1)
	    value = "";
	  else value = curLine.substring(sepIdx + 1, curLine.length());
	  props.put(key, value);
	}
      }
      beginIdx = endIdx + 1;
    }
    if(objName != null)
      objects.put(objName, props);
  }


  /** Salva il contenuto nello stream pronto per la scrittura nel file.
   * @param dstream stream di destinazione
   * @throws java.io.IOException
   */
  public void store(ByteArrayOutputStream dstream)
    throws java.io.IOException
  {
    dstream.reset();
    // scrive tutti gli oggetti
    String en = new String(new char[] {'\r', '\n'} );
    for(Enumeration i = getObjectList(); i.hasMoreElements();)
    {
      String objName = (String)i.nextElement();

      writeLine(dstream, "" + objName + "");

      Enumeration propName = getPropertyKeyList(objName);
      Enumeration propsEnum = getPropertyList(objName);
      while(propName.hasMoreElements()) {
	String propVal = (String)propsEnum.nextElement();
	propVal = (propVal.indexOf(en) != -1 ? escapeValue(propVal) : propVal);
	String line = (String)propName.nextElement() + "" + propVal;
	writeLine(dstream, line);
      }
    }

    dstream.close();
  }


  /** Aggiorna il contenuto dell'oggetto con l'aggiunta di un oggetto specificato.
   * @param objName nome dell'oggetto
   * @param props  proprietà associate all'oggetto
   */
  public void setObject(String objName, Hashtable props) {
    objects.put(objName, props);
  }


  /** Aggiorna il contenuto dell'oggetto con l'aggiunta di un oggetto e la relativa
   * proprietà specificate.
   * @param objName nome dell'oggetto da aggiornare/aggiungere
   * @param propertyName nome della proprietà
   * @param propertyValue valore della proprietà
   */
  public void setProperty(String objName, String propertyName, String propertyValue) {
    Hashtable ht;
    if(objects.containsKey(objName)) {
      ht = (Hashtable)objects.get(objName);
      ht.put(propertyName, propertyValue);
      objects.put(objName,ht);
      return;
    }
    ht=new Hashtable();
    ht.put(propertyName, propertyValue);
    objects.put(objName, ht);
  }


  /** Restituisce l'elenco degli oggetti presenti nel contenuto.
   * @return lista di oggetti
   */
  public Enumeration getObjectList() {
    return objects.keys();
  }


  /** Altro metodo per restituire l'elenco degli oggetti presenti nel contenuto.
   * @return elenco dei nomi degli oggetti
   */
  public String[] getObjectList2() {
    int objSize = objects.size();
    if(objSize <= 0)
      return new String[0];
    String[] keysv = new String[objects.size()];
    int i = 0;
    for(Enumeration e = objects.keys(); e.hasMoreElements();) {
      keysv[i++] = (String)e.nextElement();
    }
    return keysv;
  }


  /** Restituisce l'elenco degli oggetti che contengono una proprietà specificata.
   * @param propertyName nome della proprietà da ricercare
   * @param propertyValue valore della proprietà da ricercare
   * @return lista di oggetti che contengono la proprietà e il valore di tale proprietà specificati
   */
  public String[] getObjectList2(String propertyName, String propertyValue) {
    if(objects.size() > 0) {
      Vector v = new Vector();
      String objName;
      String propVal;
      for(Enumeration e = objects.keys(); e.hasMoreElements();) {
	objName = (String)e.nextElement();
	propVal = getProperty(objName, propertyName);
	boolean done = propertyValue.equals(propVal);
	if(done)
	  v.addElement(objName);
      }
      String[] objKeys = new String[v.size()];
      for(int i = 0; i < v.size(); i++) {
	objKeys[i] = (String)v.elementAt(i);
      }
      return objKeys;
    }
    return new String[0];
  }


  /** Restituisce il contenuto di un oggetto.
   * @param objName nome dell'oggetto
   * @return contenuto dell'oggetto
   */
  public Hashtable getObject(String objName) {
    return (Hashtable)objects.get(objName);
  }


  /** Restituisce il valore della proprietà specificata di un oggetto.
   * @param objName nome dell'oggetto contenente la proprietà
   * @param propertyName nome della proprietà
   * @return valore della proprietà
   */
  public String getProperty(String objName, String propertyName) {
    Hashtable props = (Hashtable)objects.get(objName);
    return(props == null ? null : (String)props.get(propertyName));
  }


  /** Restituisce la lista delle chiavi delle proprietà dell'oggetto specificato.
   * @param objName nome dell'oggetto
   * @return enumerazione delle chiavi delle proprietà
   */
  public Enumeration getPropertyKeyList(String objName) {
    Hashtable props = (Hashtable)objects.get(objName);
    return(props == null ? null : props.keys());
  }


  /** Restituisce la lista dei valori delle proprietà dell'oggetto specificato.
   * @param objName nome dell'oggetto
   * @return enumerazione dei valori delle proprietà
   */
  public Enumeration getPropertyList(String objName) {
    Hashtable props = (Hashtable)objects.get(objName);
    return props == null ? null : props.elements();
  }


  /** Rimuove una proprietà da un oggetto.
   * @param objName nome dell'oggetto
   * @param propertyKey chiave della proprietà che deve essere rimossa
   * @return valore della proprietà rimossa
   */
  public String removeProperty(String objName, String propertyKey) {
    Hashtable ht=(Hashtable)objects.get(objName);
    String
      propsValueTmp=(ht==null? null: (String)ht.remove(propertyKey));
    if(propsValueTmp==null) return null; else objects.put(objName,ht);
    return propsValueTmp;
  }


  /** Rimuove un oggetto dal contenuto.
   * @param objName nome dell'oggetto da rimuovere
   * @return true, se l'oggetto e' stato cancellato
   */
  public boolean removeObject(String objName) {
    return objects.remove(objName) != null;
  }


  /** Rinomina un oggetto.
   * @param key nome attuale dell'oggetto
   * @param updatedKey nuovo nome dell'oggetto
   * @return true se l'operazione di rinomina è andata a buon fine, false altrimenti
   */
  public boolean renameObject(String key, String updatedKey) {
    Hashtable h=(Hashtable)objects.get(key);
    if(h==null) return false; else if(key.equals(updatedKey)) return true; else objects.put(updatedKey,h);
    return removeObject(key);
  }


  /** Restituisce true se il nome di un oggetto e' presente nel contenuto.
   * @param objName nome dell'oggetto
   * @return true o false
   */
  public boolean containsObject(String objName) {
    return objects.containsKey(objName);
  }


  /** Restituisce true se il valore di una proprietà di un oggetto è presente nel contenuto.
   * @param propertyName nome della proprietà
   * @param propertyValue valore della proprietà
   * @return true o false
   */
  public boolean containsProperty(String propertyName, String propertyValue) {
    if(objects.size() <= 0)
      return false;

    boolean result = false;
    Hashtable ht;
    String propsTmp;
    for(Enumeration e = objects.elements(); e.hasMoreElements();) {
      ht = (Hashtable)e.nextElement();
      propsTmp = (String)ht.get(propertyName);
      if(propsTmp == null) continue;
      boolean done = propertyValue.equals(propsTmp);
      if(done) {
	result = true;
	break;
      }
    }
    return result;
  }


  private String escapeValue(String value)
  {
    // creo un array per l'escape string
    char[] chars = value.toCharArray();
    char[] newchars = new char[chars.length * 2];

    int j = 0;
    for(int i = 0; i < chars.length; i++)
    {
      if( chars[i] == '\r')
      {
	// la sequenza \r\n viene preceduta da '\\'
	if(chars[i+1] == '\n')
	{
	  newchars[j] = '\\';
	  j++;
	  newchars[j] = chars[i];
	}
	else newchars[j] = chars[i];
      }
      else newchars[j] = chars[i];
      j++;
    }

    return new String(newchars, 0, j);
  }


  private int findLineEnd(byte[] buffer, int startIdx) {
    for(int i = startIdx; i < buffer.length; i++)
      if(buffer[i] == '\r')
	return i;
      else if(buffer[i] == '\n')
	return i;
    return(startIdx >= buffer.length ? -1 : buffer.length);
  }


  private void writeLine(ByteArrayOutputStream stream, String line)
    throws IOException
  {
    byte[] lineBytes = null;
    try
    {
      lineBytes = Util.getBytes(line);
    }
    catch(CapiException cae)
    {
      if(debug)
	Trace.print(cae);
      throw new java.io.IOException(cae.getMessage());
    }
    stream.write(lineBytes, 0, lineBytes.length);
    stream.write('\r');
    stream.write('\n');
  }
}
