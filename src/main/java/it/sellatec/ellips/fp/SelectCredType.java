/*
 * Asks the user, through two radio buttons in an option dialog, which kind of credential to use,
 * and returns a code: 1 for the sign choice, 3 for the any choice, or CANCEL_OPTION when the
 * dialog is not confirmed.
 */
package it.sellatec.ellips.fp;

import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.ButtonGroup;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;

public class SelectCredType {
	/**
	 * At -100 it cannot be confused with the choice codes 1 and 3.
	 */
	public static int CANCEL_OPTION = -100;
	
	public static int showCredOptionDialog(Component component) {
		JPanel options = new JPanel();
		JTextArea jLabelHeader = new JTextArea(FPMainFrame.dictionary.getString("SelectCredType.OptionPane.message"));
		jLabelHeader.setFont(FPMainFrame.currentFont);
		jLabelHeader.setBackground(options.getBackground());
		jLabelHeader.setEditable(false);
		jLabelHeader.setWrapStyleWord(true);
		JRadioButton jRadioButtonSign = new JRadioButton(FPMainFrame.dictionary.getString("SelectCredType.jRadioButtonSign.label"));
		jRadioButtonSign.setFont(FPMainFrame.currentFont);
		JRadioButton jRadioButtonAny = new JRadioButton(FPMainFrame.dictionary.getString("SelectCredType.jRadioButtonAny.label"));
		jRadioButtonAny.setFont(FPMainFrame.currentFont);
		
		ButtonGroup bg = new ButtonGroup(); 
	    bg.add(jRadioButtonSign); 
	    bg.add(jRadioButtonAny); 
	    // The any choice is preselected, and the button group keeps one button selected, so an OK
	    // answer yields 1 or 3.
	    bg.setSelected(jRadioButtonAny.getModel(), true);
	    // Four rows for three components leave the last row empty.
	    options.setLayout(new GridLayout(4, 1));
	    options.add(jLabelHeader);
	    options.add(jRadioButtonSign);
	    options.add(jRadioButtonAny);
		int answer =
				Utils.showOptionDialog(component, options,
						FPMainFrame.dictionary.getString("SelectCredType.OptionPane.title"), 
						JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
		
		trace("selectcredtype answer is " + answer);
		if(answer != JOptionPane.OK_OPTION)
			return CANCEL_OPTION;
		else if(bg.isSelected(jRadioButtonSign.getModel()))
			return 1;
		else if (bg.isSelected(jRadioButtonAny.getModel())) 
			return 3;

		return CANCEL_OPTION;
		
	}
	
    private static void trace(String msg){
    	SaveOutput.println("[SelectCredType]"+msg); //$NON-NLS-1$
    }
}
