/*
 * Provides the shared groundwork for device task executors. Subclasses implement execute and call
 * the verify and lookup helpers while it runs. When one of those helpers fails, it marks the
 * passed result Aborted with an abort count of 1 and a message, then returns false or null so the
 * caller can skip the remaining work. Progress, messages, result details and result data reach
 * listeners through three EventHelper instances built in the constructor. Listeners are registered
 * through the add methods before execution, and close then closes and clears each helper, so no
 * add or send call should follow it.
 */
package com.ralrito.agent.task;

import com.ralrito.agent.common.EventHelper;
import com.ralrito.agent.common.IDeviceTaskExecutorPlatformServices;
import com.ralrito.agent.extension.DeviceTaskExecutionResult;
import com.ralrito.agent.extension.DeviceTaskExecutorMessageEventArgs;
import com.ralrito.agent.extension.DeviceTaskExecutorResultDataEventArgs;
import com.ralrito.agent.extension.DeviceTaskExecutorResultDetailEventArgs;
import com.ralrito.agent.extension.ICancellationToken;
import com.ralrito.agent.extension.IDeviceTask;
import com.ralrito.agent.extension.IDeviceTaskExecutor;
import com.ralrito.agent.extension.IDeviceTaskExecutorResultData;
import com.ralrito.agent.extension.IExecutionContext;
import com.ralrito.agent.extension.IOnDeviceTaskExecutorMessageListener;
import com.ralrito.agent.extension.IOnDeviceTaskExecutorResultDataListener;
import com.ralrito.agent.extension.IOnDeviceTaskExecutorResultDetailListener;
import com.ralrito.agent.extension.ISmartDevice;
import com.ralrito.agent.extension.ITestExecutionToken;
import com.ralrito.agent.extension.ResultLevel;
import com.ralrito.agent.extension.TaskCancelledException;

import java.io.File;

/**
 * Base class for device task executors.
 */
public abstract class DeviceTaskExecutorBase implements IDeviceTaskExecutor {
    protected static final String TEST_EXECUTION_TOKEN_PARAM_NAME = "testude365Token";
    protected static final String TEST_EXECUTION_TOKEN_SIGNATURE_PARAM_NAME = "testude365TokenSignature";

    /**
     * Protected so subclasses can reach platform facilities; the reboot executor uses it to run
     * its background refresh loop.
     */
    protected IDeviceTaskExecutorPlatformServices mPlatformServices;
    /**
     * Carries both progress updates and plain messages; the two are told apart by whether the
     * progress value is null.
     */
    private EventHelper<OnDeviceTaskExecutorMessageListener, DeviceTaskExecutorMessageEventArgs> mMessageListeners;
    private EventHelper<OnDeviceTaskExecutorResultDetailListener, DeviceTaskExecutorResultDetailEventArgs> mResultDetailListeners;
    private EventHelper<OnDeviceTaskExecutorResultDataListener, DeviceTaskExecutorResultDataEventArgs> mResultDataListeners;

    protected DeviceTaskExecutorBase(IDeviceTaskExecutorPlatformServices platformServices){
        mPlatformServices = platformServices;

        mMessageListeners = new EventHelper<OnDeviceTaskExecutorMessageListener, DeviceTaskExecutorMessageEventArgs>();
        mResultDetailListeners = new EventHelper<OnDeviceTaskExecutorResultDetailListener, DeviceTaskExecutorResultDetailEventArgs>();
        mResultDataListeners = new EventHelper<OnDeviceTaskExecutorResultDataListener, DeviceTaskExecutorResultDataEventArgs>();
    }

    /**
     * A null device aborts with a connection message. Otherwise the device's own runtime class
     * must match clazz by name, so a subclass of clazz is rejected as unsupported.
     */
    protected <T> boolean verifyDeviceType(ISmartDevice device, Class<T> clazz, DeviceTaskExecutionResult result){
        if(device == null){
            result.setResultLevel(ResultLevel.Aborted);
            result.setAbortCount(1);
            result.setMessage("Device is not connected or in an error state.");
            return false;
        }
        if(device.getClass().getName() != clazz.getName()){
            result.setResultLevel(ResultLevel.Aborted);
            result.setAbortCount(1);
            result.setMessage("Unsupported device type.");
            return false;
        }

        return true;
    }

    /**
     * A missing key, a null value and an empty string all abort with the same message. A
     * whitespace-only value such as " " passes.
     */
    protected boolean verifyRequiredParameter(IDeviceTask task, String parameterName, DeviceTaskExecutionResult result){
        if(!task.getParameters().containsKey(parameterName) || task.getParameters().get(parameterName) == null || task.getParameters().get(parameterName).isEmpty()){
            result.setResultLevel(ResultLevel.Aborted);
            result.setAbortCount(1);
            result.setMessage("Required parameter '%s' is not specified.", parameterName);
            return false;
        }

        return true;
    }

    /**
     * The device must be non-null because its id is read directly. On a missing token the result
     * is marked Aborted and null is returned, so callers must test the return value before using
     * it.
     */
    protected ITestExecutionToken getExecutionToken(IExecutionContext executionContext, ISmartDevice device, DeviceTaskExecutionResult result){
        ITestExecutionToken token = executionContext.getExecutionToken(device.getId());
        if(token == null){
            result.setResultLevel(ResultLevel.Aborted);
            result.setAbortCount(1);
            result.setMessage("Failed to get execution.");
        }
        return token;
    }

    /**
     * A null token means the task cannot be cancelled, so nothing is thrown.
     */
    protected void checkCancellationToken(ICancellationToken cancellationToken) throws TaskCancelledException {
        if(cancellationToken != null && cancellationToken.isCancellationRequested()){
            throw new TaskCancelledException();
        }
    }

    /**
     * An already existing path counts as success. Otherwise mkdirs must create the folder along
     * with any missing parents, or the result is aborted.
     */
    protected boolean createOutputDirectory(IExecutionContext executionContext, DeviceTaskExecutionResult result){
        File outputDir = new File(executionContext.getOutputDir());
        if(!outputDir.exists() && !outputDir.mkdirs()){
            result.setResultLevel(ResultLevel.Aborted);
            result.setAbortCount(1);
            result.setMessage("Failed to create output directory.");
            return false;
        }

        return true;
    }

    @Override
    public abstract DeviceTaskExecutionResult execute(IExecutionContext executionContext, ISmartDevice device, IDeviceTask task, ICancellationToken cancellationToken) throws TaskCancelledException;

    @Override
    public void addMessageListener(IOnDeviceTaskExecutorMessageListener listener) {
        mMessageListeners.addListener((OnDeviceTaskExecutorMessageListener)listener);
    }

    /**
     * The int progress is boxed into the event, unlike sendMessage, which passes null.
     */
    protected void sendProgress(int progress, String message) {
        mMessageListeners.fireEvent(new DeviceTaskExecutorMessageEventArgs(progress, message));
    }

    /**
     * Only this varargs form runs String.format. A single-argument call picks the plain overload,
     * so a literal % in a message is sent unchanged.
     */
    protected void sendProgress(int progress, String format, Object... args){
        sendProgress(progress, String.format(format, args));
    }

    /**
     * The null progress marks the event as a plain message rather than a progress step.
     */
    protected void sendMessage(String message){
        mMessageListeners.fireEvent(new DeviceTaskExecutorMessageEventArgs(null, message));
    }

    protected void sendMessage(String format, Object... args){
        sendMessage(String.format(format, args));
    }

    @Override
    public void addResultDetailListener(IOnDeviceTaskExecutorResultDetailListener listener) {
        mResultDetailListeners.addListener((OnDeviceTaskExecutorResultDetailListener)listener);
    }

    /**
     * The type and level are passed through unchanged; this class gives them no meaning.
     */
    protected void sendResultDetail(Byte type, ResultLevel result, String message){
        mResultDetailListeners.fireEvent(new DeviceTaskExecutorResultDetailEventArgs(type, result, message));
    }

    @Override
    public void addResultDataListener(IOnDeviceTaskExecutorResultDataListener listener) {
        mResultDataListeners.addListener((OnDeviceTaskExecutorResultDataListener)listener);
    }

    protected void sendResultData(Byte type, String label, IDeviceTaskExecutorResultData[] data){
        mResultDataListeners.fireEvent(new DeviceTaskExecutorResultDataEventArgs(type, label, data));
    }

    /**
     * Each helper is closed once and set to null, so a second close does nothing. A later send or
     * add call would hit a null helper.
     */
    @Override
    public void close(){
        if(mResultDataListeners != null){
            mResultDataListeners.close();
            mResultDataListeners = null;
        }

        if(mResultDetailListeners != null) {
            mResultDetailListeners.close();
            mResultDetailListeners = null;
        }

        if(mMessageListeners != null) {
            mMessageListeners.close();
            mMessageListeners = null;
        }
    }
}
