/*
 * Stand-in for an Android device (none exists here): an APK as the stand-in knows it. Its AndroidManifest.xml
 * is plain-text XML, either an entry of the file (a zip, which may also hold compiled JUnit test classes) or
 * the file itself; it names the package, the activities (the first is the launcher activity) and optionally
 * an <instrumentation android:name android:targetPackage>. Binary manifests of real APKs are not read.
 */
package com.ralrito.stubs.device;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class Apk {
	final Path file;
	final String pkg, instrumentation, target;
	/** Fully qualified activity class names in manifest order. */
	final List<String> activities = new ArrayList<>();

	private Apk(Path file, Element manifest) {
		this.file = file;
		pkg = manifest.getAttribute("package");
		NodeList list = manifest.getElementsByTagName("activity");
		for (int i = 0; i < list.getLength(); i++)
			activities.add(resolve(pkg, ((Element) list.item(i)).getAttribute("android:name")));
		Element instr = (Element) manifest.getElementsByTagName("instrumentation").item(0);
		instrumentation = instr == null ? null : resolve(pkg, instr.getAttribute("android:name"));
		target = instr == null ? null : instr.getAttribute("android:targetPackage");
	}

	/** The APK in file, or null when it has no readable manifest naming a package. */
	static Apk read(Path file) {
		try {
			byte[] bytes = Files.readAllBytes(file);
			if (bytes.length > 1 && bytes[0] == 'P' && bytes[1] == 'K')
				try (ZipFile zip = new ZipFile(file.toFile())) {
					bytes = zip.getInputStream(zip.getEntry("AndroidManifest.xml")).readAllBytes();
				}
			Element manifest = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(bytes)).getDocumentElement();
			return manifest.getTagName().equals("manifest") && !manifest.getAttribute("package").isEmpty()
					? new Apk(file, manifest) : null;
		} catch (Exception e) {
			return null;
		}
	}

	/** A class name of a manifest or of a component: ".X" and "X" (no dot) are relative to the package. */
	static String resolve(String pkg, String name) {
		return name.startsWith(".") ? pkg + name : name.contains(".") ? name : pkg + "." + name;
	}

	/** The short component form pkg/.Act that Android prints for an activity inside its package. */
	static String flat(String pkg, String cls) {
		return pkg + "/" + (cls.startsWith(pkg + ".") ? cls.substring(pkg.length()) : cls);
	}
}
