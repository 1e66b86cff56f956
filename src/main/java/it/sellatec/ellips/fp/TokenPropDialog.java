/*
 * Token properties dialog that adds a panel with a read-only import checkbox and a key-length
 * label to the inherited general panel, then lets TokenPropertiesWK fill them through the three
 * setters once the provider has answered.
 */
package it.sellatec.ellips.fp;

import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

//
// TokenPropDialog: 
// token (smart card or software certificate holder) properties, certificates information 
// and credential details 
//

class TokenPropDialog 
	extends DefaultPropDialog 
{   
	
	JPanel 		jPanelTokenInfo = new JPanel();
	JLabel			jLabelKeysLength = new JLabel();
	
	/**
	 * Disabled checkboxes act as display-only indicators; the user cannot change them.
	 */
	JCheckBox		jCheckBoxImpPKCS12 = new JCheckBox();
	JCheckBox		jCheckBoxExpPKCS12 = new JCheckBox();
	
	
	
	TokenPropDialog(KeyManager caller, TokenNode tk) 
	{
		super ( caller, tk );
		// Runs after the superclass constructor, so jPanelGeneral and downBorder from
		// DefaultPropDialog already exist.
		cryptoInit();
	}	
	
	void cryptoInit()
	{
		jPanelTokenInfo.setLayout(new GridLayout(3,1));
		jPanelTokenInfo.setBorder(downBorder);				
		
		jLabelKeysLength.setFont(FPMainFrame.currentFont);
		jLabelKeysLength.setText(FPMainFrame.dictionary.getString("TokenPropDialog.jLabelKeysLength.label"));
		
		jCheckBoxImpPKCS12.setFont(FPMainFrame.currentFont);
		jCheckBoxImpPKCS12.setEnabled(false);
		jCheckBoxImpPKCS12.setText(FPMainFrame.dictionary.getString("TokenPropDialog.jCheckBoxImpPKCS12.label"));
		
		jCheckBoxExpPKCS12.setFont(FPMainFrame.currentFont);
		jCheckBoxExpPKCS12.setEnabled(false);
		jCheckBoxExpPKCS12.setText(FPMainFrame.dictionary.getString("TokenPropDialog.jCheckBoxExpPKCS12.label"));
		
		// adding the various options to jPanelTokenInfo
		jPanelTokenInfo.add(jCheckBoxImpPKCS12);
		jPanelTokenInfo.add(jLabelKeysLength);
				
		// adding jPanelTokenInfo to jPanelGeneral (super class)
		jPanelGeneral.add(jPanelTokenInfo);
	}
	
	void setKeyLength(String keyLength)
	{
		// The label keeps its localised prefix, so passing "2048 bit" shows the prefix, a space,
		// then 2048 bit.
		jLabelKeysLength.setText(FPMainFrame.dictionary.getString("TokenPropDialog.jLabelKeysLength.label") + " " + keyLength);
	}
	
	void setImpPKCS12(boolean imp)
	{
		jCheckBoxImpPKCS12.setSelected(imp);
	}
	
	void setExpPKCS12(boolean exp)
	{
		jCheckBoxExpPKCS12.setSelected(exp);
	}
}
