package it.sellatec.pkcs11;

import java.math.BigInteger;
import java.util.Date;

/**
 * This class represents a PKCS11 object.
 */
public abstract class PKCS11Object {

    /**
     * Attribute type codes from PKCS#11 (the CKA_ values). They are the keys for getAttributeValue
     * and setAttributeValue, and for the lookup tables below.
     */
    public static final int CLASS = 0;
    public static final int TOKEN = 1;
    public static final int PRIVATE = 2;
    public static final int LABEL = 3;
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
    public static final int VERIFY = 0x0000010A;
    public static final int VERIFY_RECOVER = 0x0000010B;
    public static final int DERIVE = 0x0000010C;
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
    public static final int COPYABLE = 0x00000171;
    public static final int DESTROYABLE = 0x00000172;
    public static final int ECDSA_PARAMS = 0x00000180;
    public static final int EC_POINT = 0x00000181;
    /**
     * 0x80000000 is Integer.MIN_VALUE as a Java int, so this constant is negative. It is not in
     * attributeTypes, so valueClass returns null for it.
     */
    public static final int VENDOR_DEFINED = 0x80000000;
    /**
     * Not in attributeTypes either, so the typed getters and setters reject it with code 18.
     */
    public static final int INVALID = -1;

    /**
     * Object class codes held in the CLASS attribute. classToString uses each value directly as an
     * index into classNames, so these must stay 0..4 in the same order.
     */
    public static final Integer DATA = 0;
    public static final Integer CERTIFICATE = 1;
    public static final Integer PUBLIC_KEY = 2;
    public static final Integer PRIVATE_KEY = 3;
    public static final Integer SECRET_KEY = 4;

    /**
     * Key type codes held in the KEY_TYPE attribute. keyToString looks them up by value, so adding
     * one means adding it to keyTypeValues and keyTypeNames at the same index.
     */
    public static final Integer RSA = 0x00000000;
    public static final Integer DSA = 1;
    public static final Integer DH = 2;
    public static final Integer ECDSA = 3;
    public static final Integer MAYFLY = 4;
    public static final Integer KEA = 5;
    public static final Integer GENERIC_SECRET = 0x00000010;
    public static final Integer RC2 = 0x00000011;
    public static final Integer RC4 = 0x00000012;
    public static final Integer DES = 0x00000013;
    public static final Integer DES2 = 0x00000014;
    public static final Integer DES3 = 0x00000015;
    public static final Integer CAST = 0x00000016;
    public static final Integer CAST3 = 0x00000017;
    public static final Integer CAST5 = 0x00000018;
    /**
     * Same value as CAST5, so keyToString prints a CAST128 key as "CAST5".
     */
    public static final Integer CAST128 = CAST5;
    public static final Integer RC5 = 0x00000019;
    public static final Integer IDEA = 0x0000001A;
    public static final Integer SKIPJACK = 0x0000001B;
    public static final Integer BATON = 0x0000001C;
    public static final Integer JUNIPER = 0x0000001D;
    public static final Integer CDMF = 0x0000001E;

    /**
     * Only certificate type that certToString names; any other CERTIFICATE_TYPE value prints in
     * decimal.
     */
    public static final Integer X_509 = 0;

    /**
     * Boxed aliases for filling Object[] value arrays next to int[] templates.
     */
    public static final Boolean TRUE = Boolean.TRUE;
    public static final Boolean FALSE = Boolean.FALSE;

    private static final String[] classNames = { "DATA", "CERTIFICATE", "PUBLIC_KEY", "PRIVATE_KEY", "SECRET_KEY" };
    /**
     * attributeTypes, attributeNames and attributeValueClasses are parallel: index i of each
     * describes the same attribute. Inserting or removing an entry in one without the others
     * misnames or mistypes every later attribute. COPYABLE, DESTROYABLE, VENDOR_DEFINED and
     * INVALID are absent. For them valueClass gives null, typeToString gives hex, and toString
     * does not list them.
     */
    private static final int[] attributeTypes = { CLASS, TOKEN, PRIVATE, LABEL, APPLICATION, VALUE, CERTIFICATE_TYPE,
            ISSUER, SERIAL_NUMBER, KEY_TYPE, SUBJECT, ID, SENSITIVE, ENCRYPT, DECRYPT, WRAP, UNWRAP, SIGN, SIGN_RECOVER,
            VERIFY, VERIFY_RECOVER, DERIVE, START_DATE, END_DATE, MODULUS, MODULUS_BITS, PUBLIC_EXPONENT,
            PRIVATE_EXPONENT, PRIME_1, PRIME_2, EXPONENT_1, EXPONENT_2, COEFFICIENT, PRIME, SUBPRIME, BASE,
            VALUE_BITS, VALUE_LEN, EXTRACTABLE, LOCAL, NEVER_EXTRACTABLE, ALWAYS_SENSITIVE, MODIFIABLE, ECDSA_PARAMS,
            EC_POINT
    };
    /**
     * Must match attributeTypes entry for entry. toString pads to 20 columns, so a name longer
     * than 20 characters would make pads.substring throw.
     */
    private static final String[] attributeNames = { "CLASS", "TOKEN", "PRIVATE", "LABEL", "APPLICATION", "VALUE",
            "CERTIFICATE_TYPE", "ISSUER", "SERIAL_NUMBER", "KEY_TYPE", "SUBJECT", "ID", "SENSITIVE", "ENCRYPT",
            "DECRYPT", "WRAP", "UNWRAP", "SIGN", "SIGN_RECOVER", "VERIFY", "VERIFY_RECOVER", "DERIVE", "START_DATE",
            "END_DATE", "MODULUS", "MODULUS_BITS", "PUBLIC_EXPONENT", "PRIVATE_EXPONENT", "PRIME_1", "PRIME_2",
            "EXPONENT_1", "EXPONENT_2", "COEFFICIENT", "PRIME", "SUBPRIME", "BASE", "VALUE_BITS", "VALUE_LEN",
            "EXTRACTABLE", "LOCAL", "NEVER_EXTRACTABLE", "ALWAYS_SENSITIVE", "MODIFIABLE", "ECDSA_PARAMS", "EC_POINT"
    };
    /**
     * Java value type per attribute, in the order of attributeTypes. The typed getters and setters
     * check against this, so a wrong entry makes them throw code 18 or fail the cast.
     */
    private static final Class[] attributeValueClasses = {
            Integer.class /*CLASS*/, Boolean.class /*TOKEN*/, Boolean.class /*PRIVATE*/, String.class /*LABEL*/,
            String.class /*APPLICATION*/, byte[].class /*VALUE*/, Integer.class /*CERTIFICATE_TYPE*/, byte[].class /*ISSUER*/,
            byte[].class /*SERIAL_NUMBER*/, Integer.class /*KEY_TYPE*/, byte[].class /*SUBJECT*/, byte[].class /*ID*/,
            Boolean.class /*SENSITIVE*/, Boolean.class /*ENCRYPT*/, Boolean.class /*DECRYPT*/, Boolean.class /*WRAP*/,
            Boolean.class /*UNWRAP*/, Boolean.class /*SIGN*/, Boolean.class /*SIGN_RECOVER*/, Boolean.class /*VERIFY*/,
            Boolean.class /*VERIFY_RECOVER*/, Boolean.class /*DERIVE*/, Date.class /*START_DATE*/, Date.class /*END_DATE*/,
            BigInteger.class /*MODULUS*/, Integer.class /*MODULUS_BITS*/, BigInteger.class /*PUBLIC_EXPONENT*/,
            BigInteger.class /*PRIVATE_EXPONENT*/, BigInteger.class /*PRIME_1*/, BigInteger.class /*PRIME_2*/,
            BigInteger.class /*EXPONENT_1*/, BigInteger.class /*EXPONENT_2*/, BigInteger.class /*COEFFICIENT*/,
            BigInteger.class /*PRIME*/, BigInteger.class /*SUBPRIME*/, BigInteger.class /*BASE*/, Integer.class /*VALUE_BITS*/,
            Integer.class /*VALUE_LEN*/, Boolean.class /*EXTRACTABLE*/, Boolean.class /*LOCAL*/, Boolean.class /*NEVER_EXTRACTABLE*/,
            Boolean.class /*ALWAYS_SENSITIVE*/, Boolean.class /*MODIFIABLE*/, byte[].class /*ECDSA_PARAMS*/,
            byte[].class /*EC_POINT*/
    };
    /**
     * Parallel to keyTypeNames; keyToString returns the name at the index where the value matches.
     */
    private static final Integer[] keyTypeValues = { RSA, DSA, DH, ECDSA, MAYFLY, KEA, GENERIC_SECRET, RC2, RC4, DES,
            DES2, DES3, CAST, CAST3, CAST5, RC5, IDEA, SKIPJACK, BATON, JUNIPER, CDMF
    };

    private static final String[] keyTypeNames = { "RSA", "DSA", "DH", "ECDSA", "MAYFLY", "KEA", "GENERIC_SECRET",
            "RC2", "RC4", "DES", "DES2", "DES3", "CAST", "CAST3", "CAST5", "RC5", "IDEA", "SKIPJACK", "BATON",
            "JUNIPER", "CDMF"
    };

    /**
     * Upper-case digits, so bytesToString prints e.g. "AB", not "ab".
     */
    private static final char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D',
            'E', 'F'
    };


    /**
     * Only subclasses create objects; the session methods that return them are abstract here.
     */
    protected PKCS11Object() {
    }

    /**
     * Returns the default session associated with this PKCS#11 object.
     *
     * @exception PKCS11Exception if no session is associated with this object.
     */
    public abstract PKCS11Session getSession() throws PKCS11Exception;

    /**
     * Creates a new object by copying this object.
     */
    public abstract PKCS11Object copy(int[] template, Object[] values) throws PKCS11Exception;

    /**
     * Deletes this object.
     */
    public abstract void destroy() throws PKCS11Exception;

    /**
     * Returns the size in bytes of this object.
     */
    public abstract int size() throws PKCS11Exception;

    /**
     * Read the values of the specified attributes.
     *
     * @return array
     */
    public Object[] getAttributeValues(int[] attr) throws PKCS11Exception {
        // One getAttributeValue call per entry, and results keep the order of attr. An empty array
        // gives an empty result. The first failing attribute throws, and values already read are
        // discarded.
        Object[] ret = new Object[attr.length];
        for (int i = 0; i < attr.length; i++)
            ret[i] = getAttributeValue(attr[i]);
        return ret;
    }

    /**
     * Read the value of the specified attribute.
     *
     * @return Object the value of attribute
     */
    public abstract Object getAttributeValue(int attr) throws PKCS11Exception;

    /**
     * Read the value of the specified attribute.<br>
     *
     * @param attr           - get the value of this attribute
     * @return  if attribute value if false or true
     * @throws PKCS11Exception - if attr is not of bool type, or some other token error
     */
    public boolean getBoolAttributeValue(int attr) throws PKCS11Exception {
        if (valueClass(attr) != Boolean.class)
            throw new PKCS11Exception(PKCS11Exception.ATTRIBUTE_TYPE_INVALID);
        // The type check runs before any token access, so an unknown or non-Boolean attribute
        // fails with 18 without reading. A null value from getAttributeValue fails on unboxing
        // with NullPointerException, not PKCS11Exception.
        return ((Boolean) getAttributeValue(attr)).booleanValue();
    }

    /**
     * Read the value of the specified attribute.<br>
     *
     * @param attr           - get the value of this attribute
     * @return  the attribute value
     * @throws PKCS11Exception - if attr is not of int type, or some other token error
     */
    public int getIntAttributeValue(int attr) throws PKCS11Exception {
        // Unknown attributes also fail here, because valueClass returns null and null !=
        // Integer.class. A null value fails on unboxing.
        if (valueClass(attr) != Integer.class)
            throw new PKCS11Exception(PKCS11Exception.ATTRIBUTE_TYPE_INVALID);
        return ((Integer) getAttributeValue(attr)).intValue();
    }

    /**
     * Read the value of the specified attribute.<br>
     *
     * @param attr           - get the value of this attribute
     *
     * @return  the attribute value
     * @throws PKCS11Exception - if attr is not of String type, or some other token error
     */
    public String getStringAttributeValue(int attr) throws PKCS11Exception {
        // Unlike the boolean and int getters, no unboxing happens, so a null attribute value is
        // returned as null.
        if (valueClass(attr) != String.class)
            throw new PKCS11Exception(PKCS11Exception.ATTRIBUTE_TYPE_INVALID);
        return (String) getAttributeValue(attr);
    }

    /**
     * Read the value of the specified attribute.<br>
     *
     * @param attr           - get the value of this attribute
     * @return  the attribute value
     * @throws PKCS11Exception - if attr is not of byte[] type, or some other token error
     */
    public byte[] getByteArrayAttributeValue(int attr) throws PKCS11Exception {
        // The returned array is whatever getAttributeValue returned; this method makes no copy.
        if (valueClass(attr) != byte[].class)
            throw new PKCS11Exception(PKCS11Exception.ATTRIBUTE_TYPE_INVALID);
        return (byte[]) getAttributeValue(attr);
    }

    /**
     * Read the value of the specified attribute.<br>
     *
     * @param attr           - get the value of this attribute
     *
     * @return  the attribute value
     * @throws PKCS11Exception - if attr is not of DATE type, or some other token error
     */
    public Date getDateAttributeValue(int attr) throws PKCS11Exception {
        // A null value is returned as null.
        if (valueClass(attr) != Date.class)
            throw new PKCS11Exception(PKCS11Exception.ATTRIBUTE_TYPE_INVALID);
        return (Date) getAttributeValue(attr);
    }

    /**
     * Read the value of the specified attribute.<br>
     *
     * @param attr           - get the value of this attribute
     *
     * @return  the attribute value
     * @throws PKCS11Exception - if attr is not of BigInteger type, or some other token error
     */
    public BigInteger getBigIntegerAttributeValue(int attr) throws PKCS11Exception {
        // Covers the RSA, DSA and DH number attributes listed as BigInteger in
        // attributeValueClasses.
        if (valueClass(attr) != BigInteger.class)
            throw new PKCS11Exception(PKCS11Exception.ATTRIBUTE_TYPE_INVALID);
        return (BigInteger) getAttributeValue(attr);
    }

    /**
     * Set the values of the specified attributes.
     *
     * @param attr array of attributes
     * @param values the values to set
     */
    public abstract void setAttributeValues(int[] attr, Object[] values) throws PKCS11Exception;

    /**
     * Set the value of an attribute.
     *
     * @param attr
     *            the attribute
     * @param value
     *            the values to set
     */
    public abstract void setAttributeValue(int attr, Object value) throws PKCS11Exception;

    /**
     * Set the value of an attribute.
     *
     * @param attr
     *            the attribute
     * @param value
     *            the values to set
     * @throws PKCS11Exception if attr is not of BOOLEAN type, or some other problem
     */
    public void setBoolAttributeValue(int attr, boolean value) throws PKCS11Exception {
        // value is autoboxed to Boolean, matching the class checked above, before the abstract
        // setter sees it.
        if (valueClass(attr) != Boolean.class)
            throw new PKCS11Exception(PKCS11Exception.ATTRIBUTE_TYPE_INVALID);
        setAttributeValue(attr, value);
    }

    /**
     * Set the value of an attribute.
     *
     * @param attr
     *            the attribute
     * @param value
     *            the values to set
     * @throws PKCS11Exception if attr is not of INT type, or some other problem
     */
    public void setIntAttributeValue(int attr, int value) throws PKCS11Exception {
        // value is autoboxed to Integer before being passed on.
        if (valueClass(attr) != Integer.class)
            throw new PKCS11Exception(PKCS11Exception.ATTRIBUTE_TYPE_INVALID);
        setAttributeValue(attr, value);
    }

    @Override
    public String toString() {
        // 256 is only the initial capacity; the buffer grows as needed.
        StringBuffer sb = new StringBuffer(256);
        // 20 spaces. pads.substring(name.length()) pads each name to a fixed column: "ID" gets 18
        // spaces, "NEVER_EXTRACTABLE" (17 characters) gets 3.
        String pads = "                    ";
        sb.append("object:\n");
        // Walks every known attribute. A token may refuse many of them, so each read is handled
        // separately.
        for (int i = 0; i < attributeTypes.length; i++) {
            int type = attributeTypes[i];
            String name = typeToString(type);
            Object value = null;
            String s = null;
            // A PKCS11Exception other than ATTRIBUTE_SENSITIVE leaves s null, so that attribute
            // line is omitted rather than aborting the dump.
            try {
                value = getAttributeValue(type);
                s = attrToString(type, value);
            } catch (PKCS11Exception ex) {
                if (ex.getCode() == PKCS11Exception.ATTRIBUTE_SENSITIVE)
                    s = "(ATTRIBUTE_SENSITIVE)";
            }
            // Attributes with a null value still print, as "null", because attrToString maps null
            // to that string.
            if (s != null) {
                sb.append("\t").append(name).append(":").append(pads.substring(name.length()))
                        .append(s).append("\n");
            }
        }
        // size() failing just omits the SIZE line; toString itself never throws PKCS11Exception.
        try {
            int s = size();
            // substring(4) allows for the 4-character "SIZE" label, so the value lines up with the
            // attribute values.
            sb.append("\tSIZE:").append(pads.substring(4)).append(s).append("\n");
        } catch (PKCS11Exception ex) {
        }
        return sb.toString();
    }

    /**
     * Returns the class of the values of an attribute type.
     *
     * @param type
     *            the attribute type.
     * @return the value class of the given attribute type, or null if the type is unknown.
     */
    public static Class valueClass(int type) {
        // Linear search over the 45 known types. Returns null for anything not in attributeTypes;
        // callers compare with != and so treat null as a type mismatch.
        Class valueClass = null;
        for (int i = 0; i < attributeTypes.length; i++)
            if (attributeTypes[i] == type) {
                valueClass = attributeValueClasses[i];
                break;
            }
        return valueClass;
    }

    /**
     * Maps an attribute type to its String. In case it is unknown, a string containing the hex-value
     * is returned.
     */
    public static String typeToString(int type) {
        // Uses the same attributeTypes to attributeNames index pairing as valueClass.
        for (int i = 0; i < attributeTypes.length; i++)
            if (attributeTypes[i] == type)
                return attributeNames[i];
        // Unknown types print in hex, e.g. COPYABLE (0x171) gives "0x171".
        return "0x" + Integer.toString(type, 16);
    }

    /**
     * Maps an class value to its String.
     */
    public static String classToString(Integer val) {
        // val must not be null, or intValue throws; attrToString checks for null before calling.
        int val2 = val.intValue();
        // Values 0..4 index classNames directly; anything else prints in hex, e.g. 7 gives "0x7".
        if ((val2 < 0) || (val2 >= classNames.length))
            return "0x" + Integer.toString(val2, 16);
        else
            return classNames[val2];
    }

    /**
     * Maps an key_type value to its String.
     */
    public static String keyToString(Integer val) {
        // val must be non-null.
        int val2 = val.intValue();
        for (int i = 0; i < keyTypeValues.length; i++) {
            // First match wins, so CAST128 resolves to "CAST5".
            if (keyTypeValues[i].intValue() == val2)
                return keyTypeNames[i];
        }
        // Unknown key types print unsigned hex, e.g. 0x20 gives "0x20".
        return "0x" + Integer.toHexString(val2);
    }

    /**
     * Maps an cert_type value to its String.
     */
    public static String certToString(Integer val) {
        // equals compares by value, so any Integer holding 0 matches, not only the X_509 instance.
        if (val.equals(X_509))
            return "X_509";
        // Decimal, not hex, e.g. 1 gives "1".
        return val.toString();
    }

    /**
     * Returns a String representation for the given value.
     *
     * @param value
     *            the value
     * @return the String representation
     */
    public static String attrToString(int type, Object value) {
        // The null check comes before any cast, so absent values print "null" whatever their type.
        String ret = null;
        if (value == null)
            ret = "null";
        else {
            // The cases assume the value has the type listed in attributeValueClasses; another
            // type throws ClassCastException.
            switch (type) {
                case CLASS:
                    ret = classToString((Integer) value);
                    break;
                case KEY_TYPE:
                    ret = keyToString((Integer) value);
                    break;
                case CERTIFICATE_TYPE:
                    ret = certToString((Integer) value);
                    break;
                // Byte fields are cut off after the first 10 bytes; see bytesToString.
                case VALUE:
                case SUBJECT:
                case ID:
                case ISSUER:
                case SERIAL_NUMBER:
                    ret = bytesToString((byte[]) value, 10);
                    break;
                case MODULUS:
                case PRIME:
                case SUBPRIME:
                case BASE:
                case PUBLIC_EXPONENT:
                case PRIVATE_EXPONENT:
                case PRIME_1:
                case PRIME_2:
                case EXPONENT_1:
                case EXPONENT_2:
                case COEFFICIENT:
                    // Hex without leading zeros or fixed width, e.g. a public exponent of 65537
                    // prints "0x10001".
                    ret = "0x" + ((BigInteger) value).toString(16);
                    break;
                default:
                    // Boolean, String, Date and plain Integer attributes fall through to their own
                    // toString.
                    ret = value.toString();
            }
        }
        return ret;
    }

    /**
     * Returns a hexadecimal representation for the given sequence of bytes.
     *
     * @param bytes              the sequence of bytes
     * @param maxBytes           the limit after which the rest is summarized by "...".
     *                           If maxBytes is 0, an unlimited number of bytes is printed.
     * @return the dump of the bytes in hex
     */
    public static String bytesToString(byte[] bytes, int maxBytes) {
        // A null array gives "null"; an empty array gives "".
        if (bytes == null)
            return "null";
        StringBuffer sb = new StringBuffer(256);
        int p = 0;
        for (int i = 0; i < bytes.length; i++) {
            // The check is i >= maxBytes, so bytes 0..maxBytes-1 are printed: with maxBytes 10, a
            // 20-byte array shows 10 bytes then " ... (20 bytes)". A negative maxBytes trips at i
            // = 0, giving only the ellipsis.
            if ((maxBytes != 0) && (i >= maxBytes)) {
                sb.append(" ... (").append(bytes.length).append(" bytes)");
                break;
            }
            // Starts a new line every 16 bytes; the space separator is suppressed at each line
            // start.
            if (p == 16) {
                sb.append('\n');
                p = 0;
            }
            if (p > 0)
                sb.append(' ');
            // The mask undoes sign extension: byte 0xAB is -85, >> 4 gives -6, and & 0xF gives
            // 0xA.
            sb.append(hexDigits[(bytes[i] >> 4) & 0xF]);
            sb.append(hexDigits[bytes[i] & 0xF]);
            p++;
        }
        return sb.toString();
    }

    /**
     * Returns the javadoc table describing all implemented attributes an their type.
     *
     * @return the javadoc table as a String.
     */
    public static String docuTable() {
        // Output lines start with "  * " so they can be pasted straight into a Javadoc comment.
        StringBuffer sb = new StringBuffer(1024);
        sb.append("  * <TABLE BORDER RULES=ALL CELLPADDING=3>\n");
        sb.append("  * <TR> <TH> attribute type     <TH> object type\n");
        for (int i = 0; i < attributeTypes.length; i++) {
            // Relies on attributeValueClasses having the same order as attributeNames.
            String clazz = attributeValueClasses[i].getName();
            String type;
            // byte[].class.getName() is "[B", which has no package part to strip.
            if (clazz.endsWith("[B"))
                type = "byte[]";
            else
                type = clazz.substring(clazz.lastIndexOf('.') + 1);
            sb.append("  * <TR> <TD> <TT>").append(attributeNames[i]);
            sb.append("</TT> <TD> <TT>").append(type).append("</TT>\n");
        }
        sb.append("  * </TABLE> <P>\n");
        return sb.toString();
    }

}
