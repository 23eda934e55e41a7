// Stand-in part shared by the maker's runner tools, junit-runner.jar and testng-runner.jar (can't be had here):
// their common command line.
package com.ralrito.tools;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads "--option value" pairs: --dependency (a jar, or a folder: the folder and the jars in it) goes onto the
 * class path, --D key=value becomes a system property, and the options a tool names are collected. A problem
 * leaves its text in getError().
 */
public class RunnerArguments {
	private final Map<String, List<String>> mValues = new HashMap<String, List<String>>();
	private final List<URL> mClassPath = new ArrayList<URL>();
	private String mError;

	public RunnerArguments(String[] args, String... options) throws MalformedURLException {
		for (String option : options) {
			mValues.put(option, new ArrayList<String>());
		}
		for (int i = 0; i < args.length && mError == null; i += 2) {
			if (i + 1 >= args.length) {
				mError = "missing value for " + args[i];
			} else if (args[i].equals("--dependency")) {
				addDependency(new File(args[i + 1]));
			} else if (args[i].equals("--D")) {
				int eq = args[i + 1].indexOf('=');
				if (eq <= 0) {
					mError = "bad --D " + args[i + 1];
				} else {
					System.setProperty(args[i + 1].substring(0, eq), args[i + 1].substring(eq + 1));
				}
			} else if (mValues.containsKey(args[i])) {
				mValues.get(args[i]).add(args[i + 1]);
			} else {
				mError = "unknown argument " + args[i];
			}
		}
	}

	private void addDependency(File dependency) throws MalformedURLException {
		mClassPath.add(dependency.toURI().toURL());
		File[] jars = dependency.isDirectory() ? dependency.listFiles((dir, name) -> name.toLowerCase().endsWith(".jar")) : null;
		if (jars != null) {
			for (File jar : jars) {
				mClassPath.add(jar.toURI().toURL());
			}
		}
	}

	public String getError() {
		return mError;
	}

	/** The last value of the option, or null. */
	public String get(String option) {
		List<String> values = mValues.get(option);
		return values.isEmpty() ? null : values.get(values.size() - 1);
	}

	public List<String> getAll(String option) {
		return mValues.get(option);
	}

	/** The test jar first, then the dependencies. */
	public URL[] getClassPath(String testJar) throws MalformedURLException {
		List<URL> classPath = new ArrayList<URL>(mClassPath);
		classPath.add(0, new File(testJar).toURI().toURL());
		return classPath.toArray(new URL[0]);
	}
}
