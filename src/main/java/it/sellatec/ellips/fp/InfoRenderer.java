/*
 * Draws every list entry as an opaque label with the same info icon and the value's text, dark
 * blue with white text when selected and white with black text otherwise.
 */
package it.sellatec.ellips.fp;

import java.awt.Color;
import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

class InfoRenderer extends JLabel implements ListCellRenderer
{
	
	
	private ImageIcon normalIcon;
	ImageIcon imageInfo = new ImageIcon(getClass().getResource("/images/cdb_cert_info.gif")); 

	InfoRenderer()
	{
		// Opacity is needed for the background colour set in each cell to be painted.
		setOpaque(true);
	}
	
	
	public Component getListCellRendererComponent
	(
	JList  list, Object value, int index, boolean isSelected, boolean cellHasFocus
	)
	{
		//  Set the background and foreground depending on selection
		Color selectionColor = new Color(37, 7, 149);
		ImageIcon icon = imageInfo;
		setIcon(icon);
		// The value must be non-null, because its toString supplies the label text.
		setText(value.toString());
		setBackground(isSelected ? selectionColor : Color.white);
		setForeground(isSelected ? Color.white : Color.black);
		return this;
	}
}
