/*
 * Checks that ConfigParameter saves its TSA, proxy, CRL-cache and language settings into the given
 * user folder and that a new instance reads them back. It also checks that proxy settings come out
 * through NetworkConfig and that LockApplication refuses a second lock on the same file.
 */
package it.ralvanex.ca.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.tsa.TSAData;

class ConfigParameterTest {

	@TempDir
	Path dir;

	@Test
	void savedSettingsAreReadBackByANewInstance() throws Exception {
		File folder = dir.resolve("user").toFile();
		// A new folder has no saved settings, so the TSA URL starts as null. The logger argument
		// is null here.
		ConfigParameter conf = new ConfigParameter(1, null, folder);
		assertNull(conf.getTSAUrl());
		conf.setTSAUrl("http://localhost:3180/tsa");
		conf.setTSAUser("tsauser");
		conf.setTSAPassword("tsapwd");
		conf.setTSAPolicy("1.2.3.4");
		conf.setProxy("localhost");
		conf.setProxyPort("3128");
		conf.setUserProxy("puser");
		conf.setProxyNoHosts(new String[] { "a.local", "b.local" });
		conf.setSocksProxy("localhost");
		conf.setSocksProxyPort("1080");
		conf.setCacheCRL("S");
		conf.setLang("EN");
		conf.save();

		// A second instance on the same folder sees only what save wrote, which shows the values
		// were written to the folder and not just kept in the first object.
		ConfigParameter read = new ConfigParameter(1, null, folder);
		TSAData tsa = read.getTSAData();
		assertEquals("http://localhost:3180/tsa", tsa.getTSAUrl());
		assertEquals("tsauser", tsa.getTSAUser());
		assertEquals("tsapwd", tsa.getTSAPassword());
		assertEquals("1.2.3.4", tsa.getTSAPolicy());
		assertEquals("S", read.getCacheCRL());
		assertEquals("EN", read.getLang());
		NetworkConfig net = read.getNetConf();
		assertEquals("localhost", net.getProxy());
		assertEquals("3128", net.getProxyPort());
		assertEquals("puser", net.getUserProxy());
		assertArrayEquals(new String[] { "a.local", "b.local" }, net.getProxynohosts());
		// The SOCKS host set earlier comes back as the LDAP proxy, with type socks.
		assertEquals("localhost", net.getLdapProxy());
		assertEquals("socks", net.getLdapProxyType());
		// a setter after getNetConf reaches the shared network settings
		read.setProxyPort("8081");
		assertEquals("8081", net.getProxyPort());
	}

	@Test
	void aProxyHostWhoseNameBeginsWithHttpIsKeptAsTheHost() throws Exception {
		ConfigParameter conf = new ConfigParameter(1, null, dir.resolve("user").toFile());
		// The host begins with http but has no scheme, and the test requires it to come back
		// unchanged.
		conf.setProxy("httpproxy.local");
		conf.setProxyPort("3128");
		assertEquals("httpproxy.local", conf.getNetConf().getProxy());
	}

	@Test
	void aSecondLockOnTheSameFileIsRefused() {
		String lock = dir.resolve("use.lck").toString();
		assertTrue(LockApplication.lockInstance(lock));
		// The path and the JVM are the same, and the first lock is still held, so the second call
		// returns false.
		assertFalse(LockApplication.lockInstance(lock));
	}
}
