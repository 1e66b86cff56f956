package it.sellatec.ellips.fp;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * An extension of the class DefaultMutableTreeNode which holds a certificate node and its status.
 *
 */

class CertTreeMutableTreeNode extends DefaultMutableTreeNode
{
    /******************************************
     *	Constructor & subcomponents setup	  *
     ******************************************/
    /**
     * Constructor.
     */
    public CertTreeMutableTreeNode (Object value, int status)
    {
        // The value becomes the user object, whose toString() is the text shown in the tree.
        super(value);
        // The status is fixed here; there is no setter, so a changed status needs a new node.
        this.status=status;
    }

    /******************************************
     *			Access routines				  *
     ******************************************/
    public int getStatus()
    {
        return status;
    }
    
    /********************************************
     *          Instance data                   *
     ********************************************/
    
    private int status = 0;
}
