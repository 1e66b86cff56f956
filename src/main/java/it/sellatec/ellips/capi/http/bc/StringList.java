/*
 * Iterable list of strings with add, indexed access, size and whole or ranged array copies.
 */
package it.sellatec.ellips.capi.http.bc;

public interface StringList
    extends Iterable<String>
{
    boolean add(String s);

    String get(int index);

    int size();

    String[] toStringArray();

    String[] toStringArray(int from, int to);
}
