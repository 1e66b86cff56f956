/*
 * Groups token objects that share one ID into a single record. addObj sorts each incoming object
 * by type: private and public keys go into the objs vector and are tracked by index, while one
 * data or certificate object is held in obj. When a certificate arrives after a private key and
 * several public keys, the public key whose modulus attribute equals the private key's is
 * selected. A second private key or a second non-key object marks the record WRONG. getType turns
 * the resulting state into a byte code.
 */
package it.sellatec.ellips.capi;

import it.sellatec.pkcs11.PKCS11Object;

import java.math.BigInteger;
import java.util.Enumeration;
import java.util.Vector;

/**
 *  Container to handle an explicit and correlated
 *  set of PRVK, PUBK, DATA and CERT
 *
 */
class Sellatec_Object
{
	private Object obj = null;		// it can be anything
	private Vector objs = null;		// it can be a sequence of anything
	private String id = null;
	private String label = null;
 	private int type = -1;			// -1=unknown, otherwise one of DATA, CERT, PUBK, PRVK, SECK, WRONG
 	private int PRVKindex = -1;		// only the index is managed, because a duplicated Public Key has the same label and ID
 	private int PUBKindex = -1;		// only the index is managed, because a duplicated Public Key has the same label and ID
 	/**
 	 * Positions in objs of the public keys added after the first one.
 	 */
 	private Vector DUPLICATED_PUBKindex = null;
 	private BigInteger module = null;
 	private String b64cert = null;

	private static final int DATA		= 0;
	private static final int CERT		= 1;
	private static final int PUBK		= 2;
	private static final int PRVK		= 3;
	private static final int SECK		= 4;
	private static final int WRONG		= 9;
	static boolean debug = false;

	Sellatec_Object(int newType, Object newObj, String id, String newLabel)
	{
		module = null;
		b64cert=null;
		this.id=id;
		addObj(newType,newObj,newLabel);
	}

	void addObj(int newType, Object newObj, String newLabel)
	{
		if(debug) print("***ADD type="+newType+" label="+newLabel+""+this.id);
		// Once the record is WRONG, each new object is first appended here, and the switch below
		// still runs.
		if(type==WRONG)
		{
			if(objs==null) objs = new Vector();
			objs.addElement(newObj);
		}
		switch(newType)
		{
		case PUBK:
			if(label==null) label = newLabel;
			if(objs==null) objs = new Vector();
			// The first public key keeps its position in PUBKindex, and later ones are listed as
			// duplicates. Example: key A goes to 0, the private key to 1, and key B is recorded as
			// duplicate index 2.
			if(PUBKindex>=0)
			{
				if(DUPLICATED_PUBKindex==null) DUPLICATED_PUBKindex = new Vector();
				DUPLICATED_PUBKindex.addElement(new Integer(objs.size()));
				if(debug) print("found multiple PubKey having same label/ID...");
			}
			else
			{
				PUBKindex = objs.size();
				if(debug) print("savePubKey index="+PUBKindex);
			}
			objs.addElement(newObj);
			break;
		case PRVK:
			if(label==null) label = newLabel;
			if(objs==null) objs = new Vector();
			// A second private key makes the record WRONG, but PRVKindex still points to the first
			// one.
			if(PRVKindex>=0)
			{
				type=WRONG;
			}
			else
			{
				PRVKindex = objs.size();
				if(debug) print("savePrvKey index="+PRVKindex);
			}
			objs.addElement(newObj);
			break;
		default:
			// A second data or certificate object makes the record WRONG and joins the labels, so
			// "a" and "b" become "a__b".
			if(obj!=null)
			{
				type=WRONG;
				label += "__"+newLabel;
				if(objs==null) objs = new Vector();
				objs.addElement(newObj);
			}
			else
			{
				// The modulus match runs only when the first non-key object is a certificate. Keys
				// added after that certificate are never re-matched.
				if(newType==CERT && PRVKindex>=0 && PUBKindex>=0 && DUPLICATED_PUBKindex!=null)
				{
					// Searching and setting the good PubKey (288 = CKA_MODULUS)
					if(debug) print("setting the good Public Key ...");
					BigInteger keyData = ((PKCS11Object)objs.elementAt(PRVKindex)).getBigIntegerAttributeValue(288);
					if(keyData.compareTo(((PKCS11Object)objs.elementAt(PUBKindex)).getBigIntegerAttributeValue(288))!=0)
					{
						for(int i=0;i<DUPLICATED_PUBKindex.size();i++)
						{
							Integer kIndex = (Integer)DUPLICATED_PUBKindex.elementAt(i);
							if(kIndex.intValue()<objs.size() && keyData.compareTo(((PKCS11Object)objs.elementAt(kIndex.intValue())).getBigIntegerAttributeValue(288))==0)
							{
								PUBKindex = kIndex.intValue();
								if(debug) print("Public Key correctly found and configured. Index "+kIndex.intValue());
								break;
							}
						}
					}
					else if(debug) print("Public Key is already good.");
				}
				// The certificate or data label replaces any label taken from a key.
				label=newLabel;
				obj=newObj;
				type=newType;
			}
			break;
		}
	}

	/**
	 * Returns 4 for a certificate with a private key, 16 for one with only a public key, and 2 for
	 * a bare certificate. Returns 1 for data and 8 for keys with a private key. Every other case
	 * gives 16.
	 */
	byte getType()
	{
		switch(type)
		{
		case CERT:
			if(PRVKindex>=0) return (byte)4;
			if(PUBKindex>=0) return (byte)16;
			return (byte)2;
		case DATA:
			return (byte)1;
		case -1:
			if(PRVKindex>=0) return (byte)8;
			return (byte)16;
		default:
			return (byte)16;
		}
	}

	String getLabel(){return label;}
	String getID(){return id;}
	Object getData(){return obj;}
	Object getCert(){return obj;}
	Object getPublicKey()
	{
		try
		{
			if(debug) print("getPubKey index="+PUBKindex);
			// When no public key was added, the index is -1 or objs is null, so the caught
			// exception yields null.
			return objs.elementAt(PUBKindex);
		}
		catch(Exception e)
		{
			if(debug) Trace.print(e);
		}
		return null;
	}

	Object getPrivateKey()
	{
		try
		{
			if(debug) print("getPrivKey index="+PRVKindex);
			return objs.elementAt(PRVKindex);
		}
		catch(Exception e)
		{
			if(debug) Trace.print(e);
		}
		return null;
	}

	Object[] getAllObjects()
	{
		// Returns a one-element array, holding null when obj is unset. Otherwise obj comes first,
		// followed by objs in insertion order.
		if(objs==null) return new Object[]{obj};
		int nullItem = 0;
		if(obj!=null){nullItem++;}
		Object [] objects = new Object[objs.size()+nullItem];
		if(nullItem==1) objects[0] = obj;
		Enumeration e = objs.elements();
		for(int i=nullItem;e.hasMoreElements();i++){objects[i] = e.nextElement();}
		return objects;
	}

	/**
	 * Resetting type to -1 makes getType report the keys alone. The stored module is kept.
	 */
	Object removeCert(){type=-1;Object retVal=obj;obj=null;b64cert=null;return retVal;}
	void rename(String uid){label = uid;}

	private void print(String s){Trace.print("[Sellatec_Object]"+s);}

	BigInteger getModule()
	{
		if(debug) print("***getting module");
		return module;
	}

	void setModule(BigInteger module)
	{
		if(debug) print("***setting module ? PrvKey index="+PRVKindex+" PubKey index="+PUBKindex);
		// Values set for DATA, SECK or WRONG records are dropped without notice.
		switch(type)
		{
		case -1: case CERT: case PUBK: case PRVK:
			if(debug) print("***set module ");
			this.module = module;
			break;
		default:
			if(debug) print("***skip set module for type "+type);
			break;
		}
	}

	String getB64Cert()
	{
		if(debug) print("");
		return this.b64cert;
	}

	void setB64Cert(String b64cert)
	{
		if(debug) print("***setting b64cert ? PrvKey index="+PRVKindex+" PubKey index="+PUBKindex);
		switch(type)
		{
		case -1: case CERT: case PUBK: case PRVK:
			if(debug) print("");
			this.b64cert = b64cert;
			break;
		default:
			if(debug) print("***skip set b64cert for type "+type);
			break;
		}
	}
}
