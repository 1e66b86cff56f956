/*
 * Fills a single Table, created with the builder, by writing each setter's argument into the
 * matching field. Each setter returns the builder so calls can be chained, and build() returns
 * that same instance rather than a copy.
 */
package it.sellatec.ellips.capi.report.pdf;

import it.sellatec.ellips.capi.report.info.VerifyBean;

import java.util.List;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;

/**
 * Fills a Table step by step; build() hands it over.
 */
public class TableBuilder {

	/**
	 * Because one instance is shared, a setter called after build() still changes the Table
	 * already handed out, and a second build() returns the same object.
	 */
	private final Table table = new Table();

	public TableBuilder setHeight(float height) {
		table.height = height;
		return this;
	}

	public TableBuilder setMargin(float margin) {
		table.margin = margin;
		return this;
	}

	public TableBuilder setPageSize(PDRectangle pageSize) {
		table.pageSize = pageSize;
		return this;
	}

	public TableBuilder setLandscape(boolean isLandscape) {
		table.isLandscape = isLandscape;
		return this;
	}

	public TableBuilder setRowHeight(float rowHeight) {
		table.rowHeight = rowHeight;
		return this;
	}

	public TableBuilder setTextFont(PDFont textFont) {
		table.textFont = textFont;
		return this;
	}

	public TableBuilder setFontSize(float fontSize) {
		table.fontSize = fontSize;
		return this;
	}

	public TableBuilder setCellMargin(float cellMargin) {
		table.cellMargin = cellMargin;
		return this;
	}

	public TableBuilder setColumns(List<Column> columns) {
		// The list is stored by reference, so later changes to the caller's list show up in the
		// table.
		table.columns = columns;
		return this;
	}

	public TableBuilder setContent(VerifyBean content) {
		table.content = content;
		return this;
	}

	public Table build() {
		return table;
	}
}
