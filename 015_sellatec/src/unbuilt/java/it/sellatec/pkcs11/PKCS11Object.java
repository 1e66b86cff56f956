/*
 * Abstract base for a token object handle that keeps integer attribute type codes and the object
 * class, key type and certificate type values in one place. Subclasses supply the session, copy,
 * destroy, size and the raw per-attribute read and write. This class adds typed getters and
 * setters that look up an attribute's expected Java class in the index-aligned tables
 * attributeCodes and attributeClasses before delegating to the raw calls. The same tables, with
 * attributeNames and the shared strings array, drive the text rendering used by toString and
 * docuTable.
 */
package it.sellatec.pkcs11;

import java.math.BigInteger;
import java.util.Date;

/**
 * Subclasses supply all token access; the concrete methods here only check types against the
 * static tables and format values.
 */
public abstract class PKCS11Object {

    // Constants definitions: //////////////////////////////////////////////////////////////////
    public static final int CLASS = 0x00000000;
    /**
     * These codes, together with CLASS, are what attributeCodes lists, so they are the attributes
     * toString prints and the typed accessors accept.
     */
    public static final int TOKEN = 0x00000001;
    public static final int PRIVATE = 0x00000002;
    public static final int LABEL = 0x00000003;
    public static final int APPLICATION = 0x00000010;
    public static final int VALUE = 0x00000011;
    public static final int CERTIFICATE_TYPE = 0x00000080;
    public static final int ISSUER = 0x00000081;
    public static final int SERIAL_NUMBER = 0x00000082;
    public static final int KEY_TYPE = 0x00000100;
    public static final int SUBJECT = 0x00000101;
    public static final int ID = 0x00000102;
    public static final int SENSITIVE = 0x00000103;
    public static final int ENCRYPT = 0x00000104;
    public static final int DECRYPT = 0x00000105;
    public static final int WRAP = 0x00000106;
    public static final int UNWRAP = 0x00000107;
    public static final int SIGN = 0x00000108;
    public static final int SIGN_RECOVER = 0x00000109;
    public static final int VERIFY = 0x0000010a;
    public static final int VERIFY_RECOVER = 0x0000010b;
    public static final int DERIVE = 0x0000010c;
    public static final int START_DATE = 0x00000110;
    public static final int END_DATE = 0x00000111;
    public static final int MODULUS = 0x00000120;
    public static final int MODULUS_BITS = 0x00000121;
    public static final int PUBLIC_EXPONENT = 0x00000122;
    public static final int PRIVATE_EXPONENT = 0x00000123;
    public static final int PRIME_1 = 0x00000124;
    public static final int PRIME_2 = 0x00000125;
    public static final int EXPONENT_1 = 0x00000126;
    public static final int EXPONENT_2 = 0x00000127;
    public static final int COEFFICIENT = 0x00000128;
    public static final int PRIME = 0x00000130;
    public static final int SUBPRIME = 0x00000131;
    public static final int BASE = 0x00000132;
    public static final int VALUE_BITS = 0x00000160;
    public static final int VALUE_LEN = 0x00000161;
    public static final int EXTRACTABLE = 0x00000162;
    public static final int LOCAL = 0x00000163;
    public static final int NEVER_EXTRACTABLE = 0x00000164;
    public static final int ALWAYS_SENSITIVE = 0x00000165;
    public static final int MODIFIABLE = 0x00000170;
    public static final int ECDSA_PARAMS = 0x00000180;
    public static final int EC_POINT = 0x00000181;
    /**
     * As an int this is Integer.MIN_VALUE and it is absent from attributeCodes, so valueClass
     * returns null and typeToString falls back to hex, with "-80000000" as the digits.
     */
    public static final int VENDOR_DEFINED = 0x80000000;

    public static final int INVALID = -1;

    /**
     * Object class values 0 to 4; classToString uses the value directly as an index into
     * classNames, so these must stay consecutive and in the same order as that table.
     */
    public static final Integer DATA = new Integer(0x00000000);
    public static final Integer CERTIFICATE = new Integer(0x00000001);
    public static final Integer PUBLIC_KEY = new Integer(0x00000002);
    public static final Integer PRIVATE_KEY = new Integer(0x00000003);
    public static final Integer SECRET_KEY = new Integer(0x00000004);

    /**
     * Key type values; keyToString finds the name by searching keyTypes for an equal int, so a new
     * key type needs entries in both keyTypes and keyTypeNames at the same index.
     */
    public static final Integer RSA = new Integer(0x00000000);
    public static final Integer DSA = new Integer(0x00000001);
    public static final Integer DH = new Integer(0x00000002);
    public static final Integer ECDSA = new Integer(0x00000003);
    public static final Integer MAYFLY = new Integer(0x00000004);
    public static final Integer KEA = new Integer(0x00000005);
    public static final Integer GENERIC_SECRET = new Integer(0x00000010);
    public static final Integer RC2 = new Integer(0x00000011);
    public static final Integer RC4 = new Integer(0x00000012);
    public static final Integer DES = new Integer(0x00000013);
    public static final Integer DES2 = new Integer(0x00000014);
    public static final Integer DES3 = new Integer(0x00000015);
    public static final Integer CAST = new Integer(0x00000016);
    public static final Integer CAST3 = new Integer(0x00000017);
    public static final Integer CAST128 = new Integer(0x00000018);
    /**
     * Same value as CAST128, and keyTypes holds only CAST5, so a key type of 0x18 renders with the
     * CAST5 entry's name.
     */
    public static final Integer CAST5 = new Integer(0x00000018);
    public static final Integer RC5 = new Integer(0x00000019);
    public static final Integer IDEA = new Integer(0x0000001a);
    public static final Integer SKIPJACK = new Integer(0x0000001b);
    public static final Integer BATON = new Integer(0x0000001c);
    public static final Integer JUNIPER = new Integer(0x0000001d);
    public static final Integer CDMF = new Integer(0x0000001e);

    /**
     * Shares the value 0 with DATA and RSA; which meaning applies depends only on the attribute
     * the value was read from, as chosen in attrToString.
     */
    public static final Integer X_509 = new Integer(0x00000000);
    
    public static final Boolean TRUE = Boolean.TRUE;
    public static final Boolean FALSE = Boolean.FALSE;

    // Constructor: ////////////////////////////////////////////////////////////////////////////
    protected PKCS11Object () {

    } // PKCS11Object

    // Abstract methods declarations: //////////////////////////////////////////////////////////

    public abstract PKCS11Session getSession () throws PKCS11Exception;

    public abstract PKCS11Object copy (int[] types, Object[] values) throws PKCS11Exception;

    public abstract void destroy ()  throws PKCS11Exception;

    public abstract int size ()  throws PKCS11Exception;

    /**
     * Reads each type in turn through getAttributeValue, so result[i] belongs to types[i]; an
     * empty array gives an empty result, and the first failing read aborts the whole call.
     */
    public Object[] getAttributeValues (int[] types)  throws PKCS11Exception {
        Object[] result = new Object[types.length];
        for (int i = 0; i < types.length; i++)
            result[i] = getAttributeValue(types[i]);
        return result;
    } // getAttributeValues

    /**
     * toString treats a PKCS11Exception with code 17 from this method as a known case and prints a
     * placeholder; any other code drops that attribute from the output.
     */
    public abstract Object getAttributeValue (int type)  throws PKCS11Exception;


    /**
     * Checks the declared class before touching the token, so an unknown code (valueClass returns
     * null) or a non-Boolean attribute throws code 18 without a read.
     */
    public boolean getBoolAttributeValue (int type)  throws PKCS11Exception {
        Class valueClass = valueClass(type);
        Object result;
        if (valueClass != Boolean.class)
            throw new PKCS11Exception(18);
        else
            result = getAttributeValue(type);
        return ((Boolean) result).booleanValue();
    } // getBoolAttributeValue

    /**
     * Same check as the boolean getter; in the tables the Integer attributes are CLASS,
     * CERTIFICATE_TYPE, KEY_TYPE, MODULUS_BITS, VALUE_BITS and VALUE_LEN.
     */
    public int getIntAttributeValue (int type)  throws PKCS11Exception {
        Class valueClass = valueClass(type);
        Object result;
        if (valueClass != Integer.class)
            throw new PKCS11Exception(18);
        else
            result = getAttributeValue(type);
        return ((Integer) result).intValue();
    } // getIntAttributeValue

    /**
     * String-typed attributes in the tables are LABEL and APPLICATION only.
     */
    public String getStringAttributeValue (int type)  throws PKCS11Exception {
        Class valueClass = valueClass(type);
        Object result;
        if (valueClass != String.class)
            throw new PKCS11Exception(18);
        else
            result = getAttributeValue(type);
        return (String) result;
    } // getStringAttributeValue

    /**
     * Covers VALUE, ISSUER, SERIAL_NUMBER, SUBJECT, ID, ECDSA_PARAMS and EC_POINT; the class test
     * works because byte[].class is a single shared Class object.
     */
    public byte[] getByteArrayAttributeValue (int type)  throws PKCS11Exception {
        Class valueClass = valueClass(type);
        Object result;
        if (valueClass != byte[].class)
            throw new PKCS11Exception(18);
        else
            result = getAttributeValue(type);
        return (byte[]) result;
    } // getByteArrayAttributeValue

    /**
     * Only START_DATE and END_DATE are declared as Date.
     */
    public Date getDateAttributeValue (int type)  throws PKCS11Exception {
        Class valueClass = valueClass(type);
        Object result;
        if (valueClass != Date.class)
            throw new PKCS11Exception(18);
        else
            result = getAttributeValue(type);
        return (Date) result;
    } // getDateAttributeValue

    /**
     * Covers MODULUS, the exponents, primes, COEFFICIENT, PRIME, SUBPRIME and BASE; MODULUS_BITS
     * is Integer and is rejected here.
     */
    public BigInteger getBigIntegerAttributeValue (int type)  throws PKCS11Exception {
        Class valueClass = valueClass(type);
        Object result;
        if (valueClass != BigInteger.class)
            throw new PKCS11Exception(18);
        else
            result = getAttributeValue(type);
        return (BigInteger) result;
    } // getBigIntegerAttributeValue

    public abstract void setAttributeValues (int[] types, Object[] values)
        throws PKCS11Exception;

    /**
     * The typed setters call this only after the class check, so it receives a boxed value
     * matching attributeClasses.
     */
    public abstract void setAttributeValue (int type, Object value)  throws PKCS11Exception;


    /**
     * Rejects codes whose declared class is not Boolean with code 18, then boxes the primitive and
     * delegates to setAttributeValue.
     */
    public void setBoolAttributeValue (int type, boolean value)  throws PKCS11Exception {
        Class valueClass = valueClass(type);
        if (valueClass != Boolean.class)
            throw new PKCS11Exception(18);
        else
            setAttributeValue(type, new Boolean ( value ));
    } // setBoolAttributeValue

    public void setIntAttributeValue (int type, int value)  throws PKCS11Exception {
        Class valueClass = valueClass(type);
        if (valueClass != Integer.class)
            throw new PKCS11Exception(18);
        else
            setAttributeValue(type, new Integer ( value ));
    } // setIntAttributeValue
    
    // Overridden methods: /////////////////////////////////////////////////////////////////////

    @Override
    public String toString () {
        // Renders one line per entry of attributeCodes in table order, then a size line, each line
        // being a name padded to a fixed column and followed by the value text.
        StringBuffer sb = new StringBuffer(256);
        String indentationAndPad = strings[15];
        sb.append(strings[16]);
        for (int i = 0; i < attributeCodes.length; i++) {
            int attrType = attributeCodes[i];
            // Padding takes the tail of the pad string after the name's length, so each name must
            // be no longer than strings[15]; for example a 20-character pad and a 5-character name
            // leave 15 padding characters.
            String atName = typeToString(attrType);
            String atValue = null;
            try {
                Object val = getAttributeValue(attrType);
                atValue = attrToString(attrType, val);
            } catch (PKCS11Exception e) {
                if (e.getCode() == 17)
                    atValue = strings[13];
            }
            if (atValue != null)
                sb.append("\t").append(atName).append(indentationAndPad.substring(atName.length())).append(atValue).append("\n");
        } // for
        try {
            // The padding here skips four characters, so it assumes a four-character label; any
            // exception from size() omits the line and leaves the rest of the output intact.
            int keySize = size();
            sb.append(strings[14]).append(indentationAndPad.substring(4)).append(keySize).append("\n");
            } catch (PKCS11Exception e) { }
        return sb.toString();
    } // toString

    // Utility methods: ////////////////////////////////////////////////////////////////////////

    /**
     * Returns the value class of an attribute type, or
     * {@code null} if the attribute type is not supported by this wrapper
     * implementation.
     */
    public static Class valueClass (int type) {
        // Linear search of the parallel tables; the typed accessors treat the null result for an
        // unlisted code as a type mismatch.
        for (int i = 0; i < attributeCodes.length; i++)
            if (attributeCodes[i] == type)
                return attributeClasses[i];
        return null;
    } // valueClass


    /**
     * Returns the name of an attribute type.
     * This function does not perform any attribute check.
     */
    public static String typeToString (int type) {
        for (int i = 0; i < attributeCodes.length; i++)
            if (attributeCodes[i] == type)
                return attributeNames[i];
        // Unlisted codes get a prefix plus signed hex, for example 0x200 gives "200".
        return strings[0] + Integer.toString(type, 16);
    } // typeToString


     /**
     * Returns the (class) name of an object class identifier.
     */
    public static String classToString (Integer t) {
        // Values 0 to classNames.length-1 index the table directly; for example 7 or -2 falls
        // through to the hex form.
        int i = t.intValue();
        if ((i >= 0) && (i < classNames.length))
            return classNames[i];
        return strings[0] + Integer.toString(i, 16);
    } // classToString


     /**
     * Returns the name of a key type identifier.
     */
    public static String keyToString (Integer t) {
        // Unlike typeToString this uses toHexString, so a negative value is shown unsigned, for
        // example -1 gives "ffffffff".
        int i = t.intValue();
        for (int j = 0; j < keyTypes.length; j++)
            if (keyTypes[j].intValue() == i) {
                return keyTypeNames[j];
            }
        return strings[0] + Integer.toHexString(i);
    } // keyToString


    public static String certToString (Integer t) {
        // Compares by value, so any Integer 0 matches; other values print in plain decimal with no
        // prefix, for example 1 gives "1".
        if (t.equals(X_509))
            return strings[12];
        return t.toString();
    } // certToString


    /**
     * A null value is handled before the switch; the casts assume the value has the class declared
     * in attributeClasses, and a value of another class throws ClassCastException.
     */
    public static String attrToString (int type, Object val) {
        if (val == null)
            return strings[9];
        switch (type) {
            case CERTIFICATE_TYPE :
                return certToString ((Integer) val);
            case CLASS :
                return classToString ((Integer) val);
            case KEY_TYPE :
                return keyToString ((Integer) val);
            case SUBJECT :
            case ISSUER :
            case ID :
            case SERIAL_NUMBER :
            case VALUE :
                // With max 10, the first 11 bytes (indices 0 to 10) are printed; a 20-byte value
                // shows 11 bytes and then the marker carrying the length 20.
                return bytesToString((byte[]) val, 10);
            case COEFFICIENT :
            case EXPONENT_1 :
            case EXPONENT_2 :
            case MODULUS :
            case PRIME_1 :
            case PRIME_2 :
            case PRIVATE_EXPONENT :
            case PUBLIC_EXPONENT :
            case BASE :
            case PRIME :
            case SUBPRIME :
                // Big integers print as prefix plus lowercase hex from BigInteger.toString(16),
                // unlike the uppercase digits used for byte arrays.
                return strings[0] + ((BigInteger) val).toString(16);
            default :
                // Booleans, Integers outside the three coded attributes, Strings and Dates use
                // their own toString.
                return val.toString();
        } // switch
    } // attrToString


    /**
     * A max of 0 disables truncation; a null array returns the same text attrToString uses for
     * null.
     */
    public static String bytesToString (byte[] data, int max) {
        if (data == null)
            return strings[9];
        StringBuffer r = new StringBuffer(256);
        int len = 0;
        for (int i = 0; i < data.length; i++) {
            // truncation for long byte array
            if ((max != 0) && (i > max)) {
                // The marker carries the full array length, so the reader can see how many bytes
                // were cut.
                r.append(strings[10]).append(data.length).append(strings[11]);
                break;
            }

            // line break every 16 bytes
            if (len == 16) {
                // len counts bytes on the current line, so a line break comes before every 17th
                // byte and the count restarts.
                r.append('\n');
                len = 0;
            }
            // The space goes only between bytes on the same line, so no line starts with a space.
            if (len > 0)
                r.append(' ');
            // The mask removes the sign bits that the arithmetic shift copies in; byte 0xAB is
            // -85, -85 >> 4 is -6, and -6 & 0xf is 10, giving 'A', then 0xB gives 'B'.
            r.append(hexDigits[(data[i] >> 4) & 0xf]);
            r.append(hexDigits[data[i] & 0xf]);
            len++;
        }
        return r.toString();
    } // bytesToString


    /**
     * Lists every attribute name with the simple name of its value class, between opening and
     * closing fragments from strings.
     */
    public static String docuTable () {
        StringBuffer sb = new StringBuffer(1024);
        sb.append(strings[3]);
        sb.append(strings[5]);
        for (int t = 0; t < attributeCodes.length; t++) {
            String vc = attributeClasses[t].getName();
            // Class names ending in strings[8] are replaced by strings[7]; byte[] has the JVM name
            // "[B" with no dot, so without this branch lastIndexOf would give -1 and the whole
            // name would remain.
            if (vc.endsWith(strings[8]))
                vc = strings[7];
            else {
                int dot = vc.lastIndexOf('.');
                // Drops the package, for example java.math.BigInteger becomes BigInteger.
                vc = vc.substring(dot + 1);
            }
            sb.append(strings[6]).append(attributeNames[t]);
            sb.append(strings[4]).append(vc).append(strings[2]);
        } // for
        sb.append(strings[1]);
        return sb.toString();
    } // docuTable
    
    /**
     * Uppercase so that bytesToString writes bytes such as 0xAB as "AB".
     */
    private static final char[] hexDigits = {
        '0', '1', '2', '3', '4', '5', '6', '7',
        '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    }; // hexDigits


    /**
     * Indexed by object class value (DATA through SECRET_KEY), not searched, so the order is
     * significant.
     */
    private static final String[] classNames = {
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
    }; // classNames
    

    /**
     * Sets which attributes toString, valueClass and docuTable cover and in what order;
     * attributeNames and attributeClasses must stay aligned with it entry by entry.
     */
    private static final int[] attributeCodes = {
        CLASS, TOKEN, PRIVATE, LABEL, APPLICATION, VALUE, CERTIFICATE_TYPE, ISSUER, SERIAL_NUMBER,
        KEY_TYPE, SUBJECT, ID, SENSITIVE, ENCRYPT, DECRYPT, WRAP, UNWRAP, SIGN, SIGN_RECOVER, VERIFY,
        VERIFY_RECOVER, DERIVE, START_DATE, END_DATE, MODULUS, MODULUS_BITS, PUBLIC_EXPONENT,
        PRIVATE_EXPONENT, PRIME_1, PRIME_2, EXPONENT_1, EXPONENT_2, COEFFICIENT, PRIME, SUBPRIME, BASE,
        VALUE_BITS, VALUE_LEN, EXTRACTABLE, LOCAL, NEVER_EXTRACTABLE, ALWAYS_SENSITIVE, MODIFIABLE,
        ECDSA_PARAMS, EC_POINT
    }; // attributeCodes


    /**
     * Name for the code at the same index of attributeCodes; shifting an entry mislabels every
     * later attribute.
     */
    private static final String[] attributeNames = {
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
    }; // attributeNames



    /**
     * Declared value class for the code at the same index; this table alone decides which typed
     * accessor accepts an attribute.
     */
    private static final Class[] attributeClasses = {
        Integer.class,
        Boolean.class,
        Boolean.class,
        String.class,
        String.class,
        byte[].class,
        Integer.class,
        byte[].class,
        byte[].class,
        Integer.class,
        byte[].class,
        byte[].class,
        Boolean.class,
        Boolean.class,
        Boolean.class,
        Boolean.class,
        Boolean.class,
        Boolean.class,
        Boolean.class,
        Boolean.class,
        Boolean.class,
        Boolean.class,
        Date.class,
        Date.class,
        BigInteger.class,
        Integer.class,
        BigInteger.class,
        BigInteger.class,
        BigInteger.class,
        BigInteger.class,
        BigInteger.class,
        BigInteger.class,
        BigInteger.class,
        BigInteger.class,
        BigInteger.class,
        BigInteger.class,
        Integer.class,
        Integer.class,
        Boolean.class,
        Boolean.class,
        Boolean.class,
        Boolean.class,
        Boolean.class,
        byte[].class,
        byte[].class
    }; // attributeClasses



    /**
     * Searched by value in keyToString; CAST128 is covered through CAST5, which has the same
     * value.
     */
    private static final Integer[] keyTypes = {
        RSA,
        DSA,
        DH,
        ECDSA,
        MAYFLY,
        KEA,
        GENERIC_SECRET,
        RC2,
        RC4,
        DES,
        DES2,
        DES3,
        CAST,
        CAST3,
        CAST5,
        RC5,
        IDEA,
        SKIPJACK,
        BATON,
        JUNIPER,
        CDMF
    }; // keyTypes


    /**
     * Name for the key type at the same index of keyTypes.
     */
    private static final String[] keyTypeNames = {
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
    }; // keyTypeNames


    /**
     * Shared text fragments referenced by position throughout the class, so inserting or removing
     * an entry changes the meaning of every later index.
     */
    private static String[] strings = {
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
    };
    
    // Applies the repeating five-character XOR key to an encoded literal.
    private static String xorToString (char[] strXor) {
        // The key character repeats every five positions and is picked by i mod 5; the passed
        // array is changed in place.
        for (int i = 0, n = strXor.length; i < n; i++)
            strXor[i] ^= (i % 5) == 0 ? 'T' :
                         (i % 5) == 1 ? 'f' : 
                         (i % 5) == 2 ? 'V' : 
                         (i % 5) == 3 ? 'W' : 'P';
        // intern returns the pooled instance, so equal fragments share one String object.
        return new String(strXor).intern();
    } // xorToString
    
    // Single-character literals get an extra XOR with 'P'.
    private static char[] toXorChars (String str) {
        char[] strings = str.toCharArray();
        if (strings.length < 2)
            strings[0] ^= 'P';
        return strings;
    } // toXorChars

} // PKCS11Object
