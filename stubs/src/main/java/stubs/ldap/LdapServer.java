/*
 * STAND-IN, not part of the product: the LDAP directory of the program's LDAP jobs (encryption for
 * LDAP recipients, certificate store import from LDAP, CRLs at ldap:// addresses), in place of a
 * real directory. It is UnboundID's in-memory directory server (com.unboundid:unboundid-ldapsdk)
 * on 127.0.0.1, loaded from an LDIF file; the first entry of the file is the base DN. No schema is
 * checked, so attributes such as userCertificate;binary, cACertificate;binary and
 * certificateRevocationList;binary are taken as they are (values base64 with "::" or from a file
 * with ":< file:name", relative to the LDIF file's folder).
 * Start: java -cp target/classes:target/lib/* stubs.ldap.LdapServer <port> <ldif file>
 */
package stubs.ldap;

import java.io.File;
import java.net.InetAddress;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldif.LDIFReader;

public class LdapServer {

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("Usage: LdapServer <port> <ldif file>");
			System.exit(1);
		}
		String base;
		try (LDIFReader ldif = new LDIFReader(args[1])) {
			base = ldif.readEntry().getDN();
		}
		InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig(base);
		cfg.setSchema(null);
		cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(),
				Integer.parseInt(args[0]), null));
		InMemoryDirectoryServer ds = new InMemoryDirectoryServer(cfg);
		LDIFReader ldif = new LDIFReader(args[1]);
		ldif.setRelativeBasePath(new File(args[1]).getAbsoluteFile().getParent());
		int entries = ds.importFromLDIF(true, ldif);
		ds.startListening();
		System.out.println("LDAP stand-in: ldap://127.0.0.1:" + ds.getListenPort() + ", base " + base + ", " + entries + " entries");
	}
}
