package it.ralvanex.ca.update;

import it.ralvanex.ca.update.logger.UpdateLogger;
import it.ralvanex.ca.utils.ConfigParameter;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.http.arubautils.UrlReturn;
import it.sellatec.ellips.capi.http.arubautils.provider.DownloadProgressNotifier;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JProgressBar;

import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;

/**
 * Compares a folder with the update list that the update server publishes beside its files, and
 * downloads and applies what differs.
 * <p>
 * The list {@value #UPDATE_LIST} (and {@value #INSTALLER_LIST} for the installer) holds one line a
 * file, in the order to apply them: {@code <relative path>=<SHA-256 in hex>;<size in bytes>}.
 */
public class UpdaterUtils {

	private static final Logger log = UpdateLogger.get();

	public static final String UPDATE_LIST = "update.lst";
	public static final String INSTALLER_LIST = "installer.lst";

	private static String installerName = "";

	/** A file to download: where from, where to, and its size. */
	public static class DownloadFile {
		private final String strUrl;
		private final File target;
		private final long size;
		private final String sha256;

		public DownloadFile(String strUrl, File target, long size) {
			this(strUrl, target, size, null);
		}

		DownloadFile(String strUrl, File target, long size, String sha256) {
			this.strUrl = strUrl;
			this.target = target;
			this.size = size;
			this.sha256 = sha256;
		}

		public String getStrUrl() {
			return strUrl;
		}

		public File getTarget() {
			return target;
		}

		public long getSize() {
			return size;
		}
	}

	/**
	 * True when a file of the server's list is missing from path or differs from it; the names in
	 * disabledList are not looked at.
	 */
	public static boolean haveNewVersion(String path, String url, ConfigParameter conf, List<String> disabledList) throws IOException {
		for (StringListEntry e : readList(url, UPDATE_LIST, conf)) {
			if (disabledList != null && disabledList.contains(e.name))
				continue;
			if (!isCurrent(new File(path, e.name), e)) {
				log.info("new version of " + e.name);
				return true;
			}
		}
		return false;
	}

	/**
	 * True when the server lists an installer other than the one recorded in path's
	 * {@value #INSTALLER_LIST}; false when the server lists none.
	 */
	public static boolean haveNewInstallerVersion(String path, String url, ConfigParameter conf) {
		List<StringListEntry> remote;
		try {
			remote = readList(url, INSTALLER_LIST, conf);
		} catch (IOException ex) {
			log.info("no installer list: " + ex.getMessage());
			return false;
		}
		if (remote.isEmpty())
			return false;
		StringListEntry last = remote.get(remote.size() - 1);
		installerName = last.name;
		File local = new File(path, INSTALLER_LIST);
		if (local.exists()) {
			try (InputStream in = new FileInputStream(local)) {
				for (StringListEntry e : parseList(in))
					if (e.name.equals(last.name) && e.values.equals(last.values))
						return false;
			} catch (IOException ex) {
				log.warn(ex.getMessage());
			}
		}
		return true;
	}

	public static String getInstallerName() {
		return installerName;
	}

	/** The files of the server's list that path lacks or holds in another version. */
	public static Map<String, DownloadFile> prepareDownloadMap(String path, String downloadPath, String url, ConfigParameter conf) throws IOException {
		Map<String, DownloadFile> map = new LinkedHashMap<>();
		for (StringListEntry e : readList(url, UPDATE_LIST, conf))
			if (!isCurrent(new File(path, e.name), e))
				map.put(e.name, new DownloadFile(join(url, e.name), new File(downloadPath, e.name), size(e), e.values.get(0)));
		return map;
	}

	/** The installer the server lists, to download into downloadPath. */
	public static Map<String, DownloadFile> prepareInstallerMap(String path, String downloadPath, String url, ConfigParameter conf) throws IOException {
		Map<String, DownloadFile> map = new LinkedHashMap<>();
		List<StringListEntry> remote = readList(url, INSTALLER_LIST, conf);
		if (!remote.isEmpty()) {
			StringListEntry last = remote.get(remote.size() - 1);
			installerName = last.name;
			map.put(last.name, new DownloadFile(join(url, last.name), new File(downloadPath, last.name), size(last), last.values.get(0)));
		}
		return map;
	}

	/** Downloads into downloadPath every file that path lacks or holds in another version. */
	public static void prepareImage(String path, String downloadPath, String url, ConfigParameter conf) throws IOException {
		for (DownloadFile df : prepareDownloadMap(path, downloadPath, url, conf).values())
			downloadFileFromURL2(df, conf, null);
	}

	public static void downloadFileFromURL2(DownloadFile resource, ConfigParameter conf, DownloadProgressNotifier cb) throws IOException {
		File target = resource.getTarget();
		if (target.getParentFile() != null)
			target.getParentFile().mkdirs();
		UrlReturn ret;
		try (OutputStream os = new FileOutputStream(target)) {
			ret = new UrlClient(conf.getNetConf(), log).downloadHttpUrl(resource.getStrUrl(), null, null, os, cb);
		}
		if (!"OK".equals(ret.getStatus())) {
			target.delete();
			throw new IOException("download of " + resource.getStrUrl() + " failed: " + ret.getStatusMessage());
		}
		if ((resource.size > 0 && target.length() != resource.size)
				|| (resource.sha256 != null && !isCurrent(target, new StringListEntry(target.getName(), Arrays.asList(resource.sha256))))) {
			target.delete();
			throw new IOException("download of " + resource.getStrUrl() + " does not match the update list");
		}
	}

	/**
	 * Moves every file of downloadPath to the same place under path, advancing the bar file by file.
	 */
	public static boolean applyUpdate(String path, String downloadPath, JProgressBar bar) {
		Path from = new File(downloadPath).toPath();
		try {
			List<Path> files;
			try (Stream<Path> s = Files.walk(from)) {
				files = s.filter(Files::isRegularFile).collect(Collectors.toList());
			}
			if (bar != null)
				bar.setMaximum(files.size());
			int i = 0;
			for (Path f : files) {
				Path to = new File(path).toPath().resolve(from.relativize(f).toString());
				Files.createDirectories(to.getParent());
				Files.move(f, to, StandardCopyOption.REPLACE_EXISTING);
				if (bar != null)
					bar.setValue(++i);
			}
			return true;
		} catch (IOException ex) {
			log.error("applyUpdate: " + ex.getMessage(), ex);
			return false;
		}
	}

	private static List<StringListEntry> readList(String url, String name, ConfigParameter conf) throws IOException {
		UrlReturn ret = new UrlClient(conf.getNetConf(), log).downloadUrl(join(url, name), null, null);
		if (!"OK".equals(ret.getStatus()) || ret.getData() == null)
			throw new IOException("cannot read " + join(url, name) + ": " + ret.getStatusMessage());
		return parseList(new ByteArrayInputStream(ret.getData()));
	}

	private static List<StringListEntry> parseList(InputStream in) throws IOException {
		OrderedProperties p = new OrderedProperties();
		p.load(in);
		List<StringListEntry> list = new ArrayList<>();
		for (Enumeration<Object> keys = p.keys(); keys.hasMoreElements();) {
			String k = (String) keys.nextElement();
			list.add(new StringListEntry(k, Arrays.asList(p.getProperty(k).trim().split(";"))));
		}
		return list;
	}

	private static boolean isCurrent(File f, StringListEntry e) throws IOException {
		if (!f.isFile())
			return false;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			return Hex.toHexString(md.digest(Files.readAllBytes(f.toPath()))).equalsIgnoreCase(e.values.get(0));
		} catch (java.security.NoSuchAlgorithmException ex) {
			throw new IOException(ex);
		}
	}

	private static long size(StringListEntry e) {
		return e.values.size() > 1 ? Long.parseLong(e.values.get(1)) : 0;
	}

	private static String join(String url, String name) {
		return url.endsWith("/") ? url + name : url + "/" + name;
	}
}
