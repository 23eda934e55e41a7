package com.ralrito.agent.task;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.ralrito.agent.extension.IDeviceTask;
import com.ralrito.client.DeviceTask;
import com.ralrito.agent.ObjectMapperHelper;
import com.ralrito.client.ParameterNameValuePair;

import java.io.IOException;
import java.util.HashMap;

/**
 * Device task implementation.
 */
public class DeviceTaskImpl implements IDeviceTask {
    protected String mId;
    /**
     * See IDeviceTask.getName().
     */
    protected String mName;
    /**
     * See IDeviceTask.getDeviceId().
     */
    private String mDeviceId;
    /**
     * See IDeviceTask.getParameters().
     */
    private HashMap<String, String> mParameters = new HashMap<String, String>();
    /**
     * See IDeviceTask.getTimeout().
     */
    private int mTimeout;

    public DeviceTaskImpl(DeviceTask deviceTask) {
        mId = deviceTask.getId();
        mName = deviceTask.getName();
        mDeviceId = deviceTask.getDeviceId();
        mTimeout = deviceTask.getTimeout();
        if (deviceTask.getParameters() != null && deviceTask.getParameters().length > 0) {
            mParameters = new HashMap<String, String>();
            for (ParameterNameValuePair pair : deviceTask.getParameters()) {
                mParameters.put(pair.getParameterName(), pair.getParameterValue());
            }
        }
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getDeviceId() {
        return mDeviceId;
    }

    @Override
    public HashMap<String, String> getParameters() {
        return mParameters;
    }

    @Override
    public int getTimeout() {
        return mTimeout;
    }

    /**
     * Gets a task parameter value with the parsed JSON with the specified target type.
     *
     * @param paramName The name of task parameter.
     * @param valueType The type of the parsed class.
     * @return The parsed JSON string of a parameter value casted to the specified target type.
     */
    public <T> T getParameterValueByName(String paramName, Class<T> valueType) throws JsonParseException, JsonMappingException, IOException {
        String value = mParameters.containsKey(paramName) ? mParameters.get(paramName) : null;
        if(value == null || value.isEmpty()){
            return null;
        }
        return ObjectMapperHelper.parseJson(value, valueType);
    }
}
