package it.sellatec.ellips.capi.ldap;

import it.sellatec.ellips.capi.core.Trace;

public class LdapFilter {
	
	public static final int OP_EQUAL         = 0;    
	public static final int OP_NOT_EQUAL     = 1;    
	public static final int OP_CONTAIN       = 2;    
	public static final int OP_NOT_CONTAIN   = 3;    
	public static final int OP_END_WITH      = 4;
	public static final int OP_START_WITH    = 5;
	public static final int OP_LIKE          = 6;
	public static final int OP_GTE           = 7;
	public static final int OP_LTE           = 8;


	public static final int AND = 0;    
	public static final int OR  = 1;    
    
    private String filter = null;
  
    private String[] prefixes = {  
    	"(",         	
        "(!(",
        "(",         	
        "(!(",
        "(",
        "(",	
        "(",
        "(",
        "("
        };

    private String[] operators = {  
    	"=", 
    	"=", 
    	"=*", 
    	"=*",
    	"=*", 
    	"=", 
    	"~=", 
    	">=", 
    	"<=" 
        };
        
        private String[] suffixes = {  
    	")", 
    	"))", 
    	"*)", 
    	"*))",
    	")", 
    	"*)", 
    	")", 
    	")", 
    	")" 
        };
        
   	static boolean debug = false;     
    
    /**
     * Constructs a LdapFilter object defining it's boolean operation. 
     * @param op should be AND or OR.
     */

    public LdapFilter (int op) {
        
    	if (op==AND)
    		filter = "(& ";
    	else
    		filter = "(| ";
    }
    
     /**
     * Resets the Filter object defining it's boolean operation. 
     * @param op should be AND or OR.
     */
    
    public void resetFilter (int op) {
        
    	if (op==AND)
    		filter = "(& ";
    	else
    		filter = "(| ";
    }
    
    /**
     * Adds a LDAP condition filter, built as concatenation of the following three items: 
     * <br>
     *         <br>
     *  <left> <middle> <right>       
     * <br>
     * <br>
     * where 
     * <br>
     * <br>
     * left    = <attribute>.
     * <br> 
     * middle  = LdapFilter operation ( predefined constant ).
     * <br>
     * right   = <value>     
     * @param  attribute the LdapAttribute entry for the condition. 
     * @param op  the LdapFilter operation constant.
     * @param value  the right element for the condition. 
     * @return false if an error occurs.
     */ 
    
    public boolean addCondition (String attribute, int op, String value) {
            try {
                filter = filter+prefixes[op]+attribute+operators[op]+escapeValue(value)+suffixes[op];
            } catch (Exception e) {
                if (debug)
                    Trace.getLogger("LDAP").debug(e.getMessage(), e);
                return false;
            }
    	return true;
    }

    /**
     * Return the LDAP filter query.
     * @return String.
     */ 
        
    public String  getFilter () {
        return filter+")";
    }
        
    private static String escapeValue (String value) {
        if (value == null)
            return value;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\5c"); break;
                case '*':  sb.append("\\2a"); break;
                case '(':  sb.append("\\28"); break;
                case ')':  sb.append("\\29"); break;
                case '\0': sb.append("\\00"); break;
                default:   sb.append(c);
            }
        }
        return sb.toString();
    }

    private static void  print (String msg) {
            Trace.getLogger("LDAP").debug("[LdapFilter] "+msg);
    }
    
}
