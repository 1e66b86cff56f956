/*
 * Builds LDAP filter text in prefix form: the constructor or resetFilter starts an AND or OR
 * group, each addCondition appends one condition, and getFilter closes the group. getFilter leaves
 * the stored text as it is, so more conditions can be added after calling it.
 */
package it.sellatec.ellips.capi.ldap;

/**
 * Builds a prefix LDAP filter: "(& " or "(| ", then conditions, closed by getFilter.
 */
public class LdapFilter {

	public static final int OP_EQUAL = 0;
	public static final int OP_NOT_EQUAL = 1;
	public static final int OP_CONTAIN = 2;
	public static final int OP_NOT_CONTAIN = 3;
	public static final int OP_END_WITH = 4;
	public static final int OP_START_WITH = 5;
	public static final int OP_LIKE = 6;
	public static final int OP_GTE = 7;
	public static final int OP_LTE = 8;
	
	public static final int AND = 0;
	public static final int OR = 1;
	
	public LdapFilter(int type){
		
		// Any type other than AND yields an OR filter.
		if(type == AND)
			this.filter = "(& ";
		else 
			this.filter = "(| ";
	}
	
	public void resetFilter(int type)
	{
		if(type == AND)
			this.filter = "(& ";
		else 
			this.filter = "(| ";	
	}
	
	public boolean addCondition(String attrName, int op, String attrValue) {

		try{
		// addCondition("cn", OP_START_WITH, "Ro") appends "(cn=Ro*)"; an op outside 0 to 8 returns
		// false and leaves the filter unchanged.
		filter += prefixes[op] + attrName + operators[op] + escapeValue(attrValue) + suffixes[op];
		
		}catch(Exception e){return false;}
		
		return true;
	}
	
	public String getFilter() {
		
		// A filter with no conditions gives "(& )".
		String f = filter + ")";
		
		return f;
	}
	
	/**
	 * Escapes wildcard, parenthesis, backslash and NUL characters, so "a*b" becomes "a\2ab" and
	 * the star matches literally. A null value is returned unchanged and is then appended as the
	 * text "null".
	 */
	private static String escapeValue(String value) {
		if (value == null)
			return value;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '\\': sb.append("\\5c"); break;
				case '*': sb.append("\\2a"); break;
				case '(': sb.append("\\28"); break;
				case ')': sb.append("\\29"); break;
				case '\0': sb.append("\\00"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	private String filter = null; 
	
	//filter syntax
	private String prefixes[] = {"(", "(!(", "(", "(!(", "(", "(", "(", "(", "("};
	private String operators[] = {"=", "=", "=*", "=*", "=*", "=", "~=", ">=", "<="};
	private String suffixes[] = {")", "))", "*)", "*))",")", "*)", ")", ")", ")"}; 	
}
