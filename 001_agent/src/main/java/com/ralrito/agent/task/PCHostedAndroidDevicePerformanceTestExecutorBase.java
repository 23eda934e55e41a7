/*
 * Checks and stores the parameters that performance test executors share: the device type, a
 * required positive iteration count and an optional label. The results are kept in mIterations and
 * mLabel for the subclasses. When a check fails, the result is marked aborted with a message, and
 * the method returns false.
 */
package com.ralrito.agent.task;

import com.ralrito.agent.common.IDeviceTaskExecutorPlatformServices;
import com.ralrito.agent.extension.DeviceTaskExecutionResult;
import com.ralrito.agent.extension.IDeviceTask;
import com.ralrito.agent.extension.IExecutionContext;
import com.ralrito.agent.extension.ISmartDevice;
import com.ralrito.agent.extension.ResultLevel;

public abstract class PCHostedAndroidDevicePerformanceTestExecutorBase extends PCHostedAndroidDeviceExecutorBase {
    private static final String ITERATIONS_PARAMETER_NAME = "Iterations";
    private static final String LABEL_PARAMETER_NAME = "Label";

    private static final int LABEL_PARAMETER_MAX_LEN = 100;

    /**
     * Filled by VerifyParameters, and read only after it has returned true.
     */
    protected int mIterations = 0;
    protected String mLabel = null;

    public PCHostedAndroidDevicePerformanceTestExecutorBase(IDeviceTaskExecutorPlatformServices platformServices) {
        super(platformServices);
    }

    protected boolean VerifyParameters(IExecutionContext executionContext,
            ISmartDevice device,
            IDeviceTask task,
            DeviceTaskExecutionResult result) {
        if (verifyDeviceType(device, result)) {
            if (verifyRequiredParameter(task, ITERATIONS_PARAMETER_NAME, result)) {
                String iterationsStr = task.getParameters().get(ITERATIONS_PARAMETER_NAME);
                try {
                    // A value that is not a number leaves mIterations unchanged, so with its
                    // starting value of 0 the check below rejects it.
                    mIterations = Integer.parseInt(iterationsStr);
                } catch (NumberFormatException exception) {
                    // mIterations <= 0
                }
                if (mIterations <= 0) {
                    result.setResultLevel(ResultLevel.Aborted);
                    result.setAbortCount(1);
                    result.setMessage("Parameter '%s' must be a positive integer.", ITERATIONS_PARAMETER_NAME);
                } else {
                    mLabel = task.getParameters().get(LABEL_PARAMETER_NAME);
                    if (mLabel != null && !mLabel.isEmpty()) {
                        // System tokens in the label are substituted before the length check, so
                        // the 100-character limit applies to the expanded text.
                        mLabel = GenUtil.substituteSystemTokens(executionContext, mLabel);
                    }
                    // A label of exactly 100 characters is accepted; only longer labels are
                    // rejected.
                    if (mLabel != null && mLabel.length() > LABEL_PARAMETER_MAX_LEN) {
                        result.setResultLevel(ResultLevel.Aborted);
                        result.setAbortCount(1);
                        result.setMessage("Parameter '%s' must be less than %s characters in length.",
                                LABEL_PARAMETER_NAME,
                                LABEL_PARAMETER_MAX_LEN);
                    } else {
                        // A label made only of whitespace is treated the same as no label.
                        if (mLabel != null && mLabel.trim().length() == 0) {
                            mLabel = null;
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
