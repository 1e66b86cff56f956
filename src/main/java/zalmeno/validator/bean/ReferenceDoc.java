/*
 * Pairs the id of a referenced document with a flag recording whether its message digest matched;
 * the no-argument constructor leaves id null and the flag false.
 */
package zalmeno.validator.bean;

public class ReferenceDoc {
	private String id;
    private boolean messageDigestMatch; 
    
    public ReferenceDoc(){}
    public ReferenceDoc(String id, boolean messageDigestMatch){
    	this.id = id;
    	this.messageDigestMatch = messageDigestMatch;
    }
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public boolean isMessageDigestMatch() {
		return messageDigestMatch;
	}
	public void setMessageDigestMatch(boolean messageDigestMatch) {
		this.messageDigestMatch = messageDigestMatch;
	}
    
    
}
