package it.sellatec.ellips.fp;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

import it.sellatec.ellips.capi.core.CapiException;

/*
 * CertTreeCellRenderer
 *
 * This class extends DefaultTreeCellRenderer in order to customize the
 * icon of certificate tree nodes according to their status.
 */

class CertTreeCellRenderer extends DefaultTreeCellRenderer
{
    private ImageIcon imageCertOK;
    private ImageIcon imageCertWarn;
    private ImageIcon imageCertKO;

    /**
     * All three icons are loaded once from the classpath and shared by every node.
     */
    CertTreeCellRenderer ()
    {
        super();
        
        // Initialize certs status icon
        imageCertOK=new ImageIcon(getClass().getResource("/images/certificato-16.png"));
        imageCertWarn=new ImageIcon(getClass().getResource("/images/certificato-avvertenza-16.png"));
        imageCertKO=new ImageIcon(getClass().getResource("/images/certificato-errore-16.png"));
    }
    
    /**
     * Extension of DefaultTreeCellRenderer.getTreeCellRendererComponent.
     */
    public Component getTreeCellRendererComponent (
            JTree tree,
            Object value,
            boolean sel,
            boolean expanded,
            boolean leaf,
            int row,
            boolean hasFocus)
    {
        // The superclass returns this renderer, so the setIcon/setText calls below change the
        // returned component. Nodes that are not CertTreeMutableTreeNode keep the default icon,
        // but every value must still be a DefaultMutableTreeNode for the text cast.
        Component c=super.getTreeCellRendererComponent(tree,value,sel,expanded,leaf,row,hasFocus);
       
        // Show correct cert status icon
        if (value instanceof CertTreeMutableTreeNode)
            switch (((CertTreeMutableTreeNode)value).getStatus())
            {
            	// Certificates in warned status
            case -14:
            case -13:
            case -10:
            case CapiException.CDB_VERIFYSTATUS_NOT_EVAL_OR_INHERIT:
            case CapiException.CDB_VERIFYSTATUS_UNSUPPORTED_CRIT_EXT:
            	setIcon(imageCertWarn);
            	break;
            // Certificates in OK status
            case CapiException.CDB_VERIFYSTATUS_VERIFIED:
            case CapiException.CDB_VERIFYSTATUS_TRUSTED:
                setIcon(imageCertOK);
                break;
            	// Certificates in error status
            default:
           	    		setIcon(imageCertKO);
                    break;
            }
        
        // Build text for the tree node
        setText(((DefaultMutableTreeNode)value).toString());

        // Exit
        return c;
    }

    /*****
     * Debug log print routines 
     */
    private void trace(String msg){SaveOutput.println("[TokenTreeCellRenderer]"+msg);}
}
