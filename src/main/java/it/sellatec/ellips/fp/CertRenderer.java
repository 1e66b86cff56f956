/*
 * Renders each certificate list entry as a label showing a fixed icon and the item's string form,
 * adding a key-usage description when the item's type is 1 and the SHOW_CERT_TYPE setting is on.
 * One label instance is reused for every cell, so each call sets icon, text and colours again
 * rather than relying on earlier state.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.core.CapiException;

import java.awt.Color;
import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/*
 * CertRenderer
 *
 * List cell renderer showing a certificate item with its icon and,
 * optionally, its key usage.
 */

class CertRenderer extends JLabel
    implements ListCellRenderer
{
    private ImageIcon normalIcon;
    private ImageIcon greyedIcon;

    CertRenderer (ImageIcon icon)
    {
        super();
        normalIcon=icon;
        setOpaque(true);
    }
    
    public Component getListCellRendererComponent (
            JList list,
            Object value,
            int index,
            boolean isSelected,
            boolean cellHasFocus)
    {
    	// Selected cells get this dark blue background with white text; others are black on white.
    	final Color selectionColor=new Color(37,7,149);
        setIcon(normalIcon);
    	String descr=null;
        
    	// Certificates usage
    	boolean showCertType=FPMainFrame.cfg.getBinElement(FPConfigFile.SHOW_CERT_TYPE, true);
    	try {
	        // value is cast without a check, so the list must hold CertDBItem entries; a
	        // CapiException from getType or getUsage is only logged and the plain text is shown.
	        if (((CertDBItem)value).getType()==1 && showCertType) {
	        	// Show key usage
		        switch (((CertDBItem)value).getUsage()) {
		        case 		1:	descr=FPMainFrame.dictionary.getString("TokenNode.KeyUsage.SignOnly"); break;
		        case 		2:	descr=FPMainFrame.dictionary.getString("TokenNode.KeyUsage.Sign"); break;
		        case 		4:	descr=FPMainFrame.dictionary.getString("TokenNode.KeyUsage.CiphOnly"); break;
		        case 		8:	descr=FPMainFrame.dictionary.getString("TokenNode.KeyUsage.Ciph"); break;
		        case 	  	16:	descr=FPMainFrame.dictionary.getString("TokenNode.KeyUsage.Any"); break;
		        case 	  	32:	descr=FPMainFrame.dictionary.getString("TokenNode.KeyUsage.Other"); break;
		        case 	  	64:	descr=FPMainFrame.dictionary.getString("TokenNode.KeyUsage.OtherOnly"); break;
		        // Values other than the seven listed single bits, e.g. a combination such as 3,
		        // leave descr null.
		        default:
		        }
	        }
        } catch (CapiException e) {
        	if (SaveOutput.isLogginActive()) e.printStackTrace();
        }
        // With a description the text reads like "name - usage"; otherwise it is just
        // value.toString().
        setText(value.toString()+(descr==null?"":" - "+descr));
        setBackground(isSelected?selectionColor:Color.white);
        setForeground(isSelected?Color.white:Color.black);
        return this;
    }
}
