/*
 * Holds the page geometry, font settings, column list and VerifyBean content for a PDF report
 * table. The fields are package-private, so TableBuilder in the same package writes them directly
 * and other code reads them through the getters. Nothing here checks values, and unset fields keep
 * Java defaults: zero, false or null.
 */
package it.sellatec.ellips.capi.report.pdf;

import it.sellatec.ellips.capi.report.info.VerifyBean;

import java.util.List;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;

/**
 * Layout of the report table and the verification it shows; built by TableBuilder.
 */
public class Table {

	float margin;
	float height;
	PDRectangle pageSize;
	boolean isLandscape;
	float rowHeight;
	PDFont textFont;
	float fontSize;
	float cellMargin;
	List<Column> columns;
	VerifyBean content;

	public float getMargin() {
		return margin;
	}

	public PDRectangle getPageSize() {
		return pageSize;
	}

	public boolean isLandscape() {
		return isLandscape;
	}

	public float getRowHeight() {
		return rowHeight;
	}

	public PDFont getTextFont() {
		return textFont;
	}

	public float getFontSize() {
		return fontSize;
	}

	public float getCellMargin() {
		return cellMargin;
	}

	public List<Column> getColumns() {
		return columns;
	}

	/**
	 * Throws NullPointerException if the columns were never set.
	 */
	public int getNumberOfColumns() {
		return columns.size();
	}

	/**
	 * Names come out in list order, one per column, so an empty list gives an empty array.
	 */
	public String[] getColumnsNamesAsArray() {
		String[] names = new String[columns.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = columns.get(i).getName();
		}
		return names;
	}

	public VerifyBean getContent() {
		return content;
	}
}
