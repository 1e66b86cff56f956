/*
 * Keeps the catalog of card libraries, card families and ATRs, loaded from and saved to
 * pretty-printed JSON through Gson. Only the three lists are written, because the per-type ATR
 * lists are transient and Gson skips them. Every getInstance overload ends in the InputStream one,
 * which deserializes the store and then calls rebuild. rebuild re-registers each ATR through
 * addAtr, which links it to this store and sorts it into the complete, regex or historical list,
 * and then links each family. A store is usable for lookups only after that rebuild step.
 */
package it.ralvanex.ca.pkcs11.card;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import it.sellatec.ellips.capi.core.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class CardStore {
	/**
	 * A single shared Gson is used both to read and to write, so saved files use the same layout
	 * that loading expects.
	 */
	private static final Gson gson = new GsonBuilder().setPrettyPrinting().create();
	
	private List<CardLibrary> cardLibraries;
	private List<CardFamily> cardFamilies;
	private List<Atr> atrs;
	
	/**
	 * These per-type indexes are filled only by addAtr and are never serialized, so after loading
	 * they must be rebuilt from atrs.
	 */
	private transient final List<Atr> completeAtr = new ArrayList<Atr>(); 
	private transient final List<Atr> regexAtr = new ArrayList<Atr>(); 
	private transient List<Atr> historicalAtr = new ArrayList<Atr>();
	
	/**
	 * Gson uses this no-argument constructor, so the transient lists get their field initializers.
	 * Any JSON key that is absent keeps the empty list set here instead of becoming null.
	 */
	private CardStore() {
		atrs = new ArrayList<Atr>();
		cardFamilies = new ArrayList<CardFamily>();
		cardLibraries = new ArrayList<CardLibrary>();
	}
	
	
	public List<CardLibrary> getCardLibraries() {
		return cardLibraries;
	}
	public void setCardLibraries(List<CardLibrary> cardLibraries) {
		this.cardLibraries = cardLibraries;
	}
	public List<CardFamily> getCardFamilies() {
		return cardFamilies;
	}
	public void setCardFamilies(List<CardFamily> cardFamilies) {
		this.cardFamilies = cardFamilies;
	}

	/**
	 * atr.rebuild(this) runs first so the ATR is linked to this store before it is indexed. An ATR
	 * already present in atrs by equals is not added again, but it is still appended to its type
	 * list. A type other than the three handled here leaves it only in atrs.
	 */
	public void addAtr(Atr atr) throws IOException {
		atr.rebuild(this);
		if (!atrs.contains(atr)) {
			atrs.add(atr);
		}
		if (atr.getType() == AtrType.COMPLETE) {
			completeAtr.add(atr);
		} else if (atr.getType() == AtrType.REGEX) {
			regexAtr.add(atr);
		} else if (atr.getType() == AtrType.HISTORICAL) {
			historicalAtr.add(atr);
		} 
	}
	
	public void setAtrs(List<Atr> atrs) {
		this.atrs = atrs;
	}
	
	/**
	 * The text is encoded as UTF-8 to match the reader in getInstance(InputStream).
	 */
	public void save(OutputStream os) throws IOException {
		final JsonWriter writer = gson.newJsonWriter(new OutputStreamWriter(os, "UTF-8"));
		gson.toJson(this, CardStore.class, writer);
		// Closing the JsonWriter also closes the OutputStreamWriter and therefore os, so callers
		// must not write to the stream afterwards.
		writer.close();
	}
	
	public void save(File jsonFile) throws IOException {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(jsonFile);
			save(fos);
		} finally {
			Util.closeQuietly(fos);
		}
	}
	
	/**
	 * ATRs are indexed first, and then each family's rebuild receives the store with those indexes
	 * already filled.
	 */
	private void rebuild() throws IOException {
		// Each ATR here already sits in atrs, so addAtr's contains check stops it from being
		// appended a second time while the list is iterated.
		for (Atr atr : atrs) {
			addAtr(atr);
		}
		
		for (CardFamily family : getCardFamilies() ) {
			family.rebuild(this);
		}
	}
	
	/**
	 * Loads the bundled default catalog from the classpath.
	 */
	public static CardStore getInstance() throws IOException {
		final InputStream is = CardStore.class.getResourceAsStream("/zalmeno/card/store.json");
		return CardStore.getInstance(is);
	}
	
	public static CardStore getInstance(File jsonStore) throws IOException {
		FileInputStream fis = null;
		try {
			// A null or nonexistent file falls back to the bundled catalog instead of failing.
			if (jsonStore != null && jsonStore.exists()) {
				fis = new FileInputStream(jsonStore);
				return CardStore.getInstance(fis);
			} else {
				return CardStore.getInstance();
			}
		} finally {
			Util.closeQuietly(fis);
		}
	}
	
	/**
	 * Closing the reader also closes is, so the caller's stream is consumed and closed.
	 */
	public static CardStore getInstance(InputStream is) throws IOException {
		CardStore store = null;
		final JsonReader reader = gson.newJsonReader(new InputStreamReader(is, "UTF-8"));
		store = gson.fromJson(reader, CardStore.class);
		reader.close();
		// rebuild must follow deserialization, otherwise getCompleteAtr, getRegexAtr and
		// getHistoricalAtr stay empty.
		store.rebuild();
		return store;
	}
	
	
	public List<Atr> getCompleteAtr() {
		return completeAtr;
	}


	public List<Atr> getRegexAtr() {
		return regexAtr;
	}


	public List<Atr> getHistoricalAtr() {
		return historicalAtr;
	}
	
	
	/**
	 * This overloads Object.equals rather than overriding it, and it checks containment in only
	 * one direction. It returns true when every library, family and typed ATR of store has an
	 * equal entry here. For example, if store has libraries [A] and this store has [A, B], the
	 * result is true; with the two swapped, B is not found and the result is false.
	 */
	public boolean equals(CardStore store) {
		boolean found = false;
		for (CardLibrary lib : store.getCardLibraries() ) {
			found = false;
			for (CardLibrary lib2 : getCardLibraries() ) {
				if (lib2.equals(lib)) {
					found = true;
					break;
				}
			}
			if (!found) {
				return false;
			}
		}

		for (CardFamily family : store.getCardFamilies() ) {
			found = false;
			for (CardFamily family2 : getCardFamilies() ) {
				if (family2.equals(family)) {
					found = true;
					break;
				}
			}
			if (!found) {
				return false;
			}
		}
		
		// ATRs are compared through the three type lists, not through atrs, so an ATR of any other
		// type is never compared.
		for (Atr atr : store.getCompleteAtr() ) {
			found = false;
			for (Atr atr2 : getCompleteAtr() ) {
				if (atr2.equals(atr)) {
					found = true;
					break;
				}
			}
			if (!found) {
				return false;
			}
		}
		
		for (Atr atr : store.getRegexAtr() ) {
			found = false;
			for (Atr atr2 : getRegexAtr() ) {
				if (atr2.equals(atr)) {
					found = true;
					break;
				}
			}
			if (!found) {
				return false;
			}
		}
		
		for (Atr atr : store.getHistoricalAtr() ) {
			found = false;
			for (Atr atr2 : getHistoricalAtr() ) {
				if (atr2.equals(atr)) {
					found = true;
					break;
				}
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}
}
