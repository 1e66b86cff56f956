package it.sellatec.ellips.capi.report.pdf;

/**
 * A column of the report table: its header and its width in points.
 */
public class Column {

	private final String name;
	private final float width;

	public Column(String name, float width) {
		this.name = name;
		this.width = width;
	}

	public String getName() {
		return name;
	}

	public float getWidth() {
		return width;
	}
}
