/*
 * Declares a public class with no fields, constructors or methods.
 */
package it.sellatec.ellips.capi.asic.validator;

public class ASiCValidator_BAK {
}
