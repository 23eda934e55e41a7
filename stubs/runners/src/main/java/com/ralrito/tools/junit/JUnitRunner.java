// Stand-in for the maker's JUnit runner tool, junit-runner.jar (can't be had here): runs JUnit 4 test classes
// from a test jar and writes a JUnit XML report.
// Usage: --test-jar <jar> --log-file <report.xml> --class <name>... [--filter <text>]... [--dependency <jar or folder>]...
//        [--D key=value]...
// Exit 0 when tests ran (failing ones included); 1 when nothing could run; 2 on bad arguments.
package com.ralrito.tools.junit;

import com.ralrito.tools.RunnerArguments;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLClassLoader;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.manipulation.Filter;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class JUnitRunner {
	public static void main(String[] args) {
		try {
			System.exit(run(args));
		} catch (Throwable e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	static int run(String[] args) throws Exception {
		RunnerArguments arguments = new RunnerArguments(args, "--test-jar", "--log-file", "--class", "--filter");
		if (arguments.getError() != null) {
			return usage(arguments.getError());
		}
		String testJar = arguments.get("--test-jar");
		String logFile = arguments.get("--log-file");
		List<String> classes = arguments.getAll("--class");
		final List<String> filters = arguments.getAll("--filter");
		if (testJar == null || logFile == null || classes.isEmpty()) {
			return usage("--test-jar, --log-file and --class are required");
		}
		if (!new File(testJar).isFile()) {
			return usage("test jar not found: " + testJar);
		}

		ClassLoader loader = new URLClassLoader(arguments.getClassPath(testJar), JUnitRunner.class.getClassLoader());
		Thread.currentThread().setContextClassLoader(loader);
		Class<?>[] testClasses = new Class<?>[classes.size()];
		for (int i = 0; i < testClasses.length; i++) {
			try {
				testClasses[i] = Class.forName(classes.get(i), true, loader);
			} catch (Throwable e) {
				System.err.println("Cannot load test class " + classes.get(i) + ": " + e);
				return 1;
			}
		}

		Request request = Request.classes(testClasses);
		if (!filters.isEmpty()) {
			request = request.filterWith(new Filter() {
				@Override
				public boolean shouldRun(Description description) {
					if (description.isTest()) {
						String id = description.getClassName() + "#" + description.getMethodName();
						for (String filter : filters) {
							if (id.contains(filter)) {
								return true;
							}
						}
						return false;
					}
					for (Description child : description.getChildren()) {
						if (shouldRun(child)) {
							return true;
						}
					}
					return false;
				}

				@Override
				public String describe() {
					return "name contains one of " + filters;
				}
			});
		}

		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element suite = doc.createElement("testsuite");
		doc.appendChild(suite);
		ReportListener listener = new ReportListener(doc, suite);
		JUnitCore core = new JUnitCore();
		core.addListener(listener);
		Result result = core.run(request);

		suite.setAttribute("name", new File(testJar).getName());
		suite.setAttribute("tests", String.valueOf(listener.tests));
		suite.setAttribute("failures", String.valueOf(listener.failures));
		suite.setAttribute("errors", String.valueOf(listener.errors));
		suite.setAttribute("skipped", String.valueOf(listener.skipped));
		suite.setAttribute("time", seconds(result.getRunTime()));
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.transform(new DOMSource(doc), new StreamResult(new File(logFile)));

		System.out.printf("Tests run: %d, Failures: %d, Errors: %d, Skipped: %d%n", listener.tests,
				listener.failures, listener.errors, listener.skipped);
		return listener.tests == 0 ? 1 : 0;
	}

	private static int usage(String problem) {
		System.err.println(problem);
		System.err.println("Usage: --test-jar <jar> --log-file <report.xml> --class <name>... [--filter <text>]..."
				+ " [--dependency <jar or folder>]... [--D key=value]...");
		return 2;
	}

	private static String seconds(long millis) {
		return String.format(java.util.Locale.ROOT, "%.3f", millis / 1000.0);
	}

	/** Adds one testcase element per finished or ignored test. */
	private static class ReportListener extends RunListener {
		private final Document doc;
		private final Element suite;
		private Element current;
		private Description currentDescription;
		private long started;
		int tests, failures, errors, skipped;

		ReportListener(Document doc, Element suite) {
			this.doc = doc;
			this.suite = suite;
		}

		private Element testCase(Description description) {
			Element testCase = doc.createElement("testcase");
			testCase.setAttribute("classname", description.getClassName());
			testCase.setAttribute("name", description.getMethodName() != null ? description.getMethodName()
					: description.getDisplayName());
			suite.appendChild(testCase);
			tests++;
			return testCase;
		}

		@Override
		public void testStarted(Description description) {
			System.out.println("Running " + description.getDisplayName());
			current = testCase(description);
			currentDescription = description;
			started = System.currentTimeMillis();
		}

		@Override
		public void testFinished(Description description) {
			current.setAttribute("time", seconds(System.currentTimeMillis() - started));
			currentDescription = null;
		}

		/** The running test's testcase, or a new one for a failure outside a test (e.g. in @BeforeClass). */
		private Element caseOf(Description description) {
			if (description.equals(currentDescription)) {
				return current;
			}
			Element testCase = testCase(description);
			testCase.setAttribute("time", "0.000");
			return testCase;
		}

		@Override
		public void testFailure(Failure failure) {
			boolean assertion = failure.getException() instanceof AssertionError;
			System.out.println((assertion ? "FAILED " : "ERROR ") + failure.getTestHeader() + ": " + failure.getMessage());
			Element testCase = caseOf(failure.getDescription());
			Element problem = doc.createElement(assertion ? "failure" : "error");
			if (failure.getMessage() != null) {
				problem.setAttribute("message", failure.getMessage());
			}
			problem.setAttribute("type", failure.getException().getClass().getName());
			StringWriter trace = new StringWriter();
			failure.getException().printStackTrace(new PrintWriter(trace));
			problem.setTextContent(trace.toString());
			testCase.appendChild(problem);
			if (assertion) {
				failures++;
			} else {
				errors++;
			}
		}

		@Override
		public void testAssumptionFailure(Failure failure) {
			System.out.println("SKIPPED " + failure.getTestHeader() + ": " + failure.getMessage());
			caseOf(failure.getDescription()).appendChild(doc.createElement("skipped"));
			skipped++;
		}

		@Override
		public void testIgnored(Description description) {
			System.out.println("IGNORED " + description.getDisplayName());
			testCase(description).appendChild(doc.createElement("skipped"));
			skipped++;
		}
	}
}
