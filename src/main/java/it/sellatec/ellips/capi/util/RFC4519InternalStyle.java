package it.sellatec.ellips.capi.util;

import org.bouncycastle.asn1.x500.X500NameStyle;
import org.bouncycastle.asn1.x500.style.RFC4519Style;

/**
 * The RFC 4519 naming of X.500 attributes (BouncyCastle's RFC4519Style: the attribute OIDs as
 * static fields, fromString/toString of distinguished names) as the library's own instance.
 */
public class RFC4519InternalStyle extends RFC4519Style {

	public static final X500NameStyle INSTANCE = new RFC4519InternalStyle();

	protected RFC4519InternalStyle() {
		super();
	}
}
