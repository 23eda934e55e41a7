/*
 * Stand-in for an Android device (none exists here): runs the JUnit tests of an installed test APK
 * (am instrument) or of pushed jars (uiautomator runtest) on this JVM. The classes are loaded from the
 * APK/jar zips by a URLClassLoader whose parent holds JUnit 4; without class specs every public test class
 * of the first zip runs; -e arguments are system properties during the run. Output forms:
 *   TEXT        what JUnit's TextListener prints (am instrument -w);
 *   RAW         INSTRUMENTATION_STATUS blocks per test (code 1 at the start, then 0, -2 for an assertion
 *               failure or -1 for another throwable) and the TextListener summary as INSTRUMENTATION_RESULT
 *               (am instrument -w -r);
 *   UIAUTOMATOR the same blocks, then Time and `OK (N tests)` or `FAILURES!!!` with
 *               `Tests run: T,  Failures: F,  Errors: E` (uiautomator runtest).
 */
package com.ralrito.stubs.device;

import java.io.PrintStream;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.internal.TextListener;
import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.Runner;
import org.junit.runner.manipulation.Filter;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;

import junit.framework.TestCase;

final class Instrumentation {
	static final int TEXT = 0, RAW = 1, UIAUTOMATOR = 2;

	/** specs: class names, or class#method; empty = all test classes of the first zip. */
	static void run(List<Path> zips, List<String> specs, Map<String, String> args, int mode, PrintStream out) {
		Thread thread = Thread.currentThread();
		ClassLoader context = thread.getContextClassLoader();
		try (URLClassLoader loader = loader(zips)) {
			List<Class<?>> classes = new ArrayList<>();
			for (String spec : specs)
				classes.add(Class.forName(spec.split("#")[0], true, loader));
			classes = specs.isEmpty() ? scan(zips.get(0), loader) : classes.stream().distinct().collect(Collectors.toList());
			Request request = Request.classes(classes.toArray(new Class<?>[0]));
			if (specs.stream().anyMatch(s -> s.contains("#")))
				request = request.filterWith(new Filter() {
					@Override
					public boolean shouldRun(Description d) {
						return d.isTest() ? specs.contains(d.getClassName()) || specs.contains(d.getClassName() + "#" + d.getMethodName())
								: d.getChildren().stream().anyMatch(this::shouldRun);
					}

					@Override
					public String describe() {
						return "methods " + specs;
					}
				});
			Runner runner = request.getRunner();
			JUnitCore core = new JUnitCore();
			core.addListener(mode == TEXT ? new TextListener(out) : status(mode, runner.getDescription().testCount(), out));
			args.forEach(System::setProperty);
			thread.setContextClassLoader(loader);
			Result result;
			try {
				result = core.run(runner);
			} finally {
				thread.setContextClassLoader(context);
				args.keySet().forEach(System::clearProperty);
			}
			if (mode == RAW) {
				out.print("INSTRUMENTATION_RESULT: stream=\n");
				new TextListener(out).testRunFinished(result);
				out.print("INSTRUMENTATION_CODE: -1\n");
			} else if (mode == UIAUTOMATOR) {
				long failures = result.getFailures().stream().filter(f -> f.getException() instanceof AssertionError).count();
				int n = result.getRunCount();
				out.print("INSTRUMENTATION_RESULT: stream=\nTime: " + NumberFormat.getInstance().format(result.getRunTime() / 1000.0) + "\n\n"
						+ (result.wasSuccessful() ? "OK (" + n + " test" + (n == 1 ? "" : "s") + ")"
								: "FAILURES!!!\nTests run: " + n + ",  Failures: " + failures + ",  Errors: " + (result.getFailureCount() - failures))
						+ "\n\n\nINSTRUMENTATION_CODE: -1\n");
			}
		} catch (Exception | LinkageError e) {
			out.print("INSTRUMENTATION_RESULT: shortMsg=java.lang.RuntimeException\nINSTRUMENTATION_RESULT: longMsg=" + e
					+ "\nINSTRUMENTATION_CODE: 0\n");
		}
	}

	private static URLClassLoader loader(List<Path> zips) throws MalformedURLException {
		URL[] urls = new URL[zips.size()];
		for (int i = 0; i < urls.length; i++)
			urls[i] = zips.get(i).toUri().toURL();
		return new URLClassLoader(urls, Instrumentation.class.getClassLoader());
	}

	private static List<Class<?>> scan(Path zip, ClassLoader loader) throws Exception {
		List<Class<?>> classes = new ArrayList<>();
		try (ZipFile z = new ZipFile(zip.toFile())) {
			for (Enumeration<? extends ZipEntry> e = z.entries(); e.hasMoreElements();) {
				String name = e.nextElement().getName();
				if (!name.endsWith(".class") || name.contains("$"))
					continue;
				try {
					Class<?> c = loader.loadClass(name.substring(0, name.length() - 6).replace('/', '.'));
					if (Modifier.isPublic(c.getModifiers()) && !Modifier.isAbstract(c.getModifiers()) && (TestCase.class.isAssignableFrom(c)
							|| Arrays.stream(c.getMethods()).anyMatch(m -> m.isAnnotationPresent(Test.class))))
						classes.add(c);
				} catch (ClassNotFoundException | LinkageError skipped) {
					// not loadable without classes the zip lacks: not a test to run
				}
			}
		}
		return classes;
	}

	private static RunListener status(int mode, int total, PrintStream out) {
		String id = mode == UIAUTOMATOR ? "UiAutomatorTestRunner" : "AndroidJUnitRunner";
		return new RunListener() {
			int current;
			Failure failure;

			void block(Description d, String stream, int code) {
				out.print("INSTRUMENTATION_STATUS: numtests=" + total + "\nINSTRUMENTATION_STATUS: stream=" + stream
						+ "\nINSTRUMENTATION_STATUS: id=" + id + "\nINSTRUMENTATION_STATUS: test=" + d.getMethodName()
						+ "\nINSTRUMENTATION_STATUS: class=" + d.getClassName() + "\nINSTRUMENTATION_STATUS: current=" + current
						+ "\nINSTRUMENTATION_STATUS_CODE: " + code + "\n");
			}

			@Override
			public void testStarted(Description d) {
				current++;
				failure = null;
				block(d, "\n" + d.getClassName() + ":", 1);
			}

			@Override
			public void testFailure(Failure f) {
				failure = f;
			}

			@Override
			public void testFinished(Description d) {
				boolean assertion = failure != null && failure.getException() instanceof AssertionError;
				block(d, failure == null ? "." : "\n" + (assertion ? "Failure" : "Error") + " in " + d.getMethodName() + ":\n"
						+ failure.getTrimmedTrace().stripTrailing(), failure == null ? 0 : assertion ? -2 : -1);
			}
		};
	}
}
