// Stand-in for the maker's TestNG runner tool, testng-runner.jar (can't be had here): runs a TestNG suite xml
// against a test jar and leaves TestNG's results XML (testng-results.xml) at the --log-file.
// Usage: --test-jar <jar> --suite-xml <suite.xml> --output-dir <dir> --log-file <report.xml>
//        [--dependency <jar or folder>]... [--D key=value]...
// Exit 0 when tests ran (failing ones included); 1 when nothing could run; 2 on bad arguments.
package com.ralrito.tools.testng;

import com.ralrito.tools.RunnerArguments;

import java.io.File;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.testng.ISuite;
import org.testng.ISuiteListener;
import org.testng.ITestNGMethod;
import org.testng.TestNG;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TestNGRunner {
	public static void main(String[] args) {
		try {
			System.exit(run(args));
		} catch (Throwable e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	static int run(String[] args) throws Exception {
		RunnerArguments arguments = new RunnerArguments(args, "--test-jar", "--suite-xml", "--output-dir", "--log-file");
		if (arguments.getError() != null) {
			return usage(arguments.getError());
		}
		String testJar = arguments.get("--test-jar");
		String suiteXml = arguments.get("--suite-xml");
		String outputDir = arguments.get("--output-dir");
		String logFile = arguments.get("--log-file");
		if (testJar == null || suiteXml == null || outputDir == null || logFile == null) {
			return usage("--test-jar, --suite-xml, --output-dir and --log-file are required");
		}
		if (!new File(testJar).isFile() || !new File(suiteXml).isFile()) {
			return usage("test jar or suite xml not found");
		}

		// TestNG loads the suite's classes through the thread context class loader.
		Thread.currentThread().setContextClassLoader(
				new URLClassLoader(arguments.getClassPath(testJar), TestNGRunner.class.getClassLoader()));
		File results = new File(outputDir, "testng-results.xml");
		results.delete();
		TestNG testng = new TestNG();
		testng.setTestSuites(Collections.singletonList(suiteXml));
		testng.setOutputDirectory(outputDir);
		final List<ISuite> suites = new ArrayList<ISuite>();
		testng.addListener(new ISuiteListener() {
			@Override
			public void onFinish(ISuite suite) {
				suites.add(suite);
			}
		});
		testng.run();

		if (!results.isFile()) {
			System.err.println("TestNG wrote no results.");
			return 1;
		}
		Files.copy(results.toPath(), new File(logFile).toPath(), StandardCopyOption.REPLACE_EXISTING);

		// TestNG 7.10 leaves disabled tests (@Test(enabled = false), @Ignore) out of the results' "ignored"
		// count (it counts 0), so the copy gets their number, and the total grows by it.
		int disabled = 0;
		for (ISuite suite : suites) {
			for (ITestNGMethod method : suite.getExcludedMethods()) {
				if (!method.getEnabled()) {
					disabled++;
				}
			}
		}
		if (disabled > 0) {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(logFile));
			Element root = doc.getDocumentElement();
			if ("0".equals(root.getAttribute("ignored"))) {
				root.setAttribute("ignored", String.valueOf(disabled));
				root.setAttribute("total", String.valueOf(Integer.parseInt(root.getAttribute("total")) + disabled));
				TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(new File(logFile)));
			}
		}
		System.out.println("Results: " + logFile);
		return 0;
	}

	private static int usage(String problem) {
		System.err.println(problem);
		System.err.println("Usage: --test-jar <jar> --suite-xml <suite.xml> --output-dir <dir> --log-file <report.xml>"
				+ " [--dependency <jar or folder>]... [--D key=value]...");
		return 2;
	}
}
