package it.sellatec.ellips.capi.signature;

/**
 * A profile of a signature format (e.g. the XAdES profiles), convertible to and from its name.
 */
public interface SignatureProfile<T> {

	T fromString(String type);

	String toString(T enumValue);

	T getDefault();
}
