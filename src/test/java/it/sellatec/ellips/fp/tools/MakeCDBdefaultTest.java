/*
 * Runs the tool that builds the default certificate store on a folder describing one CA. It then
 * checks that the resulting file holds that CA with its name and LDAP address, and that it opens
 * only with the fixed profile password.
 */
package it.sellatec.ellips.fp.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.ellips.capi.certdb.CertDBException;
import it.sellatec.ellips.capi.certdb.CertDBItem;
import zalmeno.validator.TestPki;

/**
 * The tool that makes the default certificate store new profiles start from.
 */
class MakeCDBdefaultTest {

	@TempDir
	Path dir;

	@Test
	void buildsTheStoreFromCaFilesWithThePasswordProfilesOpenItWith() throws Exception {
		TestPki pki = new TestPki("Default");
		Path ca = Files.createDirectories(dir.resolve("ca"));
		Path cert = dir.resolve("root.cer");
		Files.write(cert, pki.caCert.getEncoded());
		// The descriptor lists one CA with one certificate file. The path uses forward slashes so
		// it reads the same on any platform, and the text is ISO-8859-1.
		Files.write(ca.resolve("CA.test"), ("CA.N=1\n" + "CA.ldap.1=ldap://localhost/cn=Test CA,c=IT\n"
				+ "CA.cert.1.N=1\n" + "CA.cert.1.1=" + cert.toString().replace("\\", "/") + "\n"
				+ "CA.name.force.1.1=\n").getBytes(StandardCharsets.ISO_8859_1));
		// The tool writes this file in the working directory, not in the temp folder, so the
		// finally block has to delete it.
		File store = new File("default_certdb.cdb");
		try {
			makeCDBdefault.main(new String[] { ca.toString(), "no" });

			// DBLogin opens the copy of this store with DBLogin.stp when it creates a profile
			CertDB db = new CertDB(store.getPath(), "q7<Mhj)klp09;", false);
			CertDBItem[] items = db.list(7);
			assertEquals(1, items.length);
			assertEquals("Default Test CA", items[0].getName());
			assertEquals("ldap://localhost/cn=Test CA,c=IT", items[0].getCDP());
			// A wrong password must fail to open the store, which shows it is really protected by
			// the profile password.
			assertThrows(CertDBException.class, () -> new CertDB(store.getPath(), "CHANGE_ME", false));
		} finally {
			store.delete();
		}
	}
}
