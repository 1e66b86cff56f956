package it.ralvanex.ca.pkcs11.card;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import it.sellatec.pkcs11.SoftHsmToken;
import it.sellatec.pkcs11.nat.NativePKCS11;

/**
 * The bundled card store (/zalmeno/card/store.json) and a family's library over SoftHSM2.
 */
class CardStoreTest {

	@BeforeAll
	static void token() throws Exception {
		SoftHsmToken.setUp();
	}

	@Test
	void bundledFamilyLoadsItsLibrary() throws Exception {
		CardStore store = CardStore.getInstance();
		CardFamily family = store.getCardFamilies().get(0);
		assertEquals("SOFTHSM", family.getName());
		assertEquals(SoftHsmToken.MODULE, family.getLib().getFirst().getDrive());
		assertTrue(store.getCompleteAtr().isEmpty());

		NativePKCS11 pkcs11 = family.getPKCS11();
		assertEquals("Security test", pkcs11.getFirstTokenSlot().getTokenInfo().label());
		assertEquals(family.getLib().getFirst(), family.getSelected_lib());
	}

	@Test
	void aFamilyNamingAnUnknownLibraryIsRefused() {
		String json = "{\"cardLibraries\":[],\"cardFamilies\":[{\"name\":\"X\",\"libReferences\":[\"none\"]}],\"atrs\":[]}";
		IOException e = assertThrows(IOException.class,
				() -> CardStore.getInstance(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8))));
		assertEquals("No Drive Found --> none", e.getMessage());
	}

	@Test
	void keyIdsAreListedOnTheGivenCardWhenNoReaderFindsIt() throws Exception {
		CardFamily family = CardStore.getInstance().getCardFamilies().get(0);
		Card card = new Card();
		card.setCardFamily(family);
		card.setSlot(family.getPKCS11().getFirstTokenSlot());
		card.setSerial(card.getSlot().getTokenInfo().serialNumber());
		card.setSetup(new CardUtilsConfig());

		ObjectsInfo info = CardUtils.retrieveKeysIDList(card, SoftHsmToken.PIN, true);
		assertEquals("OK", info.getEsito());
		assertEquals(List.of("\u0001"), info.getIDs());
	}
}
