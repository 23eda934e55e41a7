/*
 * Checks GenUtil's substitution of system tokens and environment variables, using an
 * ExecutionContext whose only parameter is OutputDir. When a name is unknown, the calls that take
 * a DeviceTaskExecutionResult return null and mark that result failed, so each test gives them a
 * fresh result.
 */
package com.ralrito.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;

import org.junit.Test;

import com.ralrito.agent.extension.DeviceTaskExecutionResult;
import com.ralrito.agent.extension.ResultLevel;
import com.ralrito.agent.task.GenUtil;

public class GenUtilTest {

	/**
	 * Null first argument; the map, filled by an initializer block, holds OutputDir = /data/out.
	 */
	private final ExecutionContext context = new ExecutionContext(null, new HashMap<String, String>() {
		{
			put("OutputDir", "/data/out");
		}
	});

	@Test
	public void systemTokensIgnoreCaseAndUnknownOnesFailTheResult() {
		DeviceTaskExecutionResult result = new DeviceTaskExecutionResult();
		// $(outputdir) matches OutputDir with case ignored, and success leaves the result level
		// unset.
		assertEquals("/data/out/a.txt", GenUtil.substituteSystemTokens(context, "$(outputdir)/a.txt", result));
		assertNull(result.getResultLevel());
		assertNull(GenUtil.substituteSystemTokens(context, "$(Missing)/a.txt", result));
		assertEquals(ResultLevel.Failed, result.getResultLevel());
		assertEquals(Integer.valueOf(1), result.getFailCount());
		// Without a result argument, the unknown token stays in the text and nothing is failed.
		assertEquals("$(Missing)/x", GenUtil.substituteSystemTokens(context, "$(Missing)/x"));
		assertNull(GenUtil.substituteSystemTokens(context, null, result));
	}

	@Test
	public void environmentVariablesAreReplacedAndUndefinedOnesFailTheResult() {
		DeviceTaskExecutionResult result = new DeviceTaskExecutionResult();
		// ${PATH} becomes the PATH value of this process.
		assertEquals(System.getenv("PATH") + "/x", GenUtil.substituteEnvironmentVariables("${PATH}/x", result));
		assertNull(GenUtil.substituteEnvironmentVariables("${NO_SUCH_VARIABLE_42}/x", result));
		assertEquals(ResultLevel.Failed, result.getResultLevel());
		assertEquals("Environment variable 'NO_SUCH_VARIABLE_42' is not defined.", result.getMessage());
	}
}
