package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.core.CapiException;

import java.util.Hashtable;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * Implementa il modello dell'albero relativo al token.
 */
class TokenTreeModel extends DefaultTreeModel {
    
    /** Il nodo di primo livello */
    private TreeNode tokenRoot;
    /** Il collezionatore di eventi */
    private Vector fModelListeners = new Vector();
    /** Stora le informazioni sui nodi del token */
    private Hashtable tokenObjects = new Hashtable();
    
    /**
     * Costruttore del modello.
     * 
     * @param   tokenAlias  l'alias del token da riportare come radice dell'albero.
     */
    public TokenTreeModel(String tokenAlias) {
        super(new DefaultMutableTreeNode(tokenAlias));
    }
    
    /**
     * Inserisce un oggetto nell'albero del token.
     * 
     * @param   objAlias    alias dell'oggetto nel token.
     * @param   objType     tipo di oggetto che si desidera inserire.
     * @param   cert        certificato associato all'oggetto, null altrimenti.
     * @throws  Exception caso in cui il tipo di oggetto non sia riconosciuto.
     */
    public void insertTokenObject(String objAlias, int objType, String cert) 
        throws Exception {
        // The root is always the DefaultMutableTreeNode built in the constructor, so this cast
        // holds.
        DefaultMutableTreeNode tokenRoot = (DefaultMutableTreeNode)getRoot();
        DefaultMutableTreeNode tokenLeaf = new DefaultMutableTreeNode(objAlias);
        DefaultMutableTreeNode credLeaf = null;
        // Only types 1, 2, 4, 8 and 16 are accepted; any other value throws before the tree or the
        // table is changed.
        switch(objType) {
            case 1:
            case 2:
            case 4:
            case 8:
            case 16:
                // Adding through the node itself does not notify the model's listeners.
                tokenRoot.add(tokenLeaf);
                // Entries are keyed by alias, so a repeated alias adds a second leaf but
                // overwrites the stored type.
                tokenObjects.put(objAlias, new Integer(objType));
                if (cert != null) {
                    // The certificate shares the table under the alias plus "cert", e.g. "key1" is
                    // stored as "key1cert".
                    tokenObjects.put(objAlias+"cert", cert);
                }
                break;
            default:
                throw new Exception("Not a supported type");
        }
    }
    
    /**
     * Ritorna il tipo di un definito nodo dell'albero
     * 
     * @param   treeObj il nodo in esame.
     * @return  il tipo del nodo, -1 se non conosciuto.
     */
    public int getTokenObjetcType(Object treeObj) {
    	// toString of a DefaultMutableTreeNode gives its user object, here the alias; the root and
    	// unknown nodes give -1.
    	Integer objInt = (Integer)tokenObjects.get(treeObj.toString());
    	if (objInt != null) {
    	    return objInt.intValue();
    	}
    	return -1;
    }
    
	/**
	 * Ritorna l'utilizzo dato alla credenziale.
	 * 
	 * @param treeObj oggetto da analizzare.
	 * @return la stringa da stampare a monitor.
	 */
	public String getTokenCredUsage(Object treeObj) {
        // Call only for nodes inserted with a certificate, since the lookup yields null otherwise.
        String cert = (String)tokenObjects.get(treeObj.toString()+"cert");
        try {
            // getBytes uses the platform default charset.
            CertDBItem item = new CertDBItem("", cert.getBytes());
            // Code 32 and any unlisted code share the "Other" label.
            switch(item.getUsage()) {
            case 1:
                return FPMainFrame.dictionary.getString(
                		"TokenNode.KeyUsage.SignOnly");
            case 2:
                return FPMainFrame.dictionary.getString(
                		"TokenNode.KeyUsage.Sign");
            case 4:
                return FPMainFrame.dictionary.getString(
                    		"TokenNode.KeyUsage.CiphOnly");
            case 8:
                return FPMainFrame.dictionary.getString(
                		"TokenNode.KeyUsage.Ciph");
            case 16:
                return FPMainFrame.dictionary.getString(
                		"TokenNode.KeyUsage.Any");
            case 32:
                return FPMainFrame.dictionary.getString(
                		"TokenNode.KeyUsage.Other");
            case 64:
               return FPMainFrame.dictionary.getString(
               			"TokenNode.KeyUsage.OtherOnly");
           default:
           		return FPMainFrame.dictionary.getString(
       					"TokenNode.KeyUsage.Other");
            }
        } catch (CapiException cEx) {
        	// A certificate that cannot be parsed falls back to "Other"; the trace is printed only
        	// while logging is active.
        	if (SaveOutput.isLogginActive())
        		cEx.printStackTrace();
        }
        return FPMainFrame.dictionary.getString(
        		"TokenNode.KeyUsage.Other");
        
	}
	
    /**
     * Controlla se un nodo dell'albero è la radice o meno
     * 
     * @param   value   il valore dell'oggetto in esame.
     * @return  vero nel caso in cui l'oggetto sia la radice dell'albero.
     */
    public boolean isRoot(Object value) {
        // Values that are not tree nodes are never treated as the root.
        if (value instanceof DefaultMutableTreeNode) {
            if (((DefaultMutableTreeNode)value).isRoot())
                return true;
        }
        return false;
        
    }
}
