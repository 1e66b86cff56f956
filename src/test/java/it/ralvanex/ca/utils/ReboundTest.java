package it.ralvanex.ca.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import it.sellatec.ellips.capi.logging.FileAppender;
import it.sellatec.ellips.capi.logging.RandomFileAppender;
import it.sellatec.ellips.capi.logging.StreamFileAppender;

class ReboundTest {

	@Test
	void findsTheSubclassesInThePackageScanned() {
		Rebound rebound = new Rebound("it.sellatec.ellips.capi.logging", FileAppender.class.getClassLoader());
		Set<Class<?>> expected = new HashSet<>();
		expected.add(StreamFileAppender.class);
		expected.add(RandomFileAppender.class);
		assertEquals(expected, new HashSet<Class<?>>(rebound.getSubClassesOf(FileAppender.class)));
		// a package without subclasses gives none
		assertEquals(0, new Rebound("it.ralvanex.ca.utils", FileAppender.class.getClassLoader()).getSubClassesOf(FileAppender.class).size());
	}
}
