/*
 * Describes a device through lazy getters. While a getter's protected field is null, the getter
 * fills it from the matching abstract query method, which a subclass implements. A non-null answer
 * is kept for the life of the object. A null answer leaves the field null, so the query runs again
 * on the next call. isVirtual and getConnectionState skip the cache and query every time. The id
 * comes from the hardware id resolver, which is handed this object and may read other getters; the
 * custom hardware id and name come from JSON that the subclass returns.
 */
package com.ralrito.agent.device;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.ralrito.agent.DeviceConnectionState;
import com.ralrito.agent.extension.ISmartDevice;
import com.ralrito.agent.extension.ISmartDeviceHardwareIdResolver;
import com.ralrito.client.DeviceCategory;
import com.ralrito.client.OSFamily;

import java.io.IOException;

public abstract class SmartDevice implements ISmartDevice
{
    /**
     * Decides which device property becomes the id; queryId passes this object to it.
     */
    private ISmartDeviceHardwareIdResolver mHardwareIdResolver;
    
    /**
     * The constructor is package-private, so only classes in this package can subclass directly.
     */
    SmartDevice(ISmartDeviceHardwareIdResolver hardwareIdResolver)
    {
        mHardwareIdResolver = hardwareIdResolver;
    }
    
    /**
     * Cache fields for the getters below; null means not fetched yet or unknown. They are
     * protected, so a subclass can fill one ahead of time, and the matching query then never runs.
     */
    protected String mId;
    protected String mCustomHardwareId;
    protected String mName;
    protected String mCustomHardwareName;
    protected DeviceCategory mCategory;
    protected String mManufacturer;
    protected String mModel;
    protected String mBrand;
    protected String mSerialNumber;
    protected String mImei;
    protected String mCPUAbi;
    protected String mCPUAbi2;
    protected String mResolution;
    /**
     * Boxed so that null can mark a size that has not been fetched or is unknown.
     */
    protected Integer mDisplayHeight;
    protected Integer mDisplayWidth;
    protected Integer mPhysicalRAM;
    protected Integer mBuiltInStorage;
    protected Integer mExternalStorage;
    protected String mOSName;
    protected OSFamily mOSFamily;
    protected String mOSVersion;
    protected String mOSArch;
    protected String mLanguage;
    protected String mRegion;
    protected String mFirmwareVersion;
    protected String mSdkVersion;
    protected String mWLanIPAddress;
    protected String mEthernetIPAddress;
    protected String mWLanMacAddress;
    protected String mEthernetMacAddress;
    protected String mBluetoothMacAddress;
    protected String mHardwarePlatform;
       
    /**
     * Raw JSON for the custom properties, or null or empty when there are none;
     * queryCustomProperty parses it.
     */
    protected abstract String queryCustomPropertyJsonString();
    
    /**
     * Returns null for null or empty output, for the shell's "no such file" message about a
     * custom id file, and for JSON that cannot be parsed.
     */
    protected SmartDeviceCustomProperty queryCustomProperty()
    {
        String propertiesString = queryCustomPropertyJsonString();
        // The shell-message check makes a missing file count as having no custom properties,
        // instead of reaching the parser and printing a stack trace.
        if (propertiesString != null &&
                !propertiesString.isEmpty() &&
                !propertiesString.contains("No such file or directory"))
        {
            // A new mapper is made on each call, so repeated calls each configure and parse
            // afresh.
            ObjectMapper mapper = new ObjectMapper();
            // Keys that match no property are ignored instead of failing the whole parse.
            mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
            // JSON keys are expected in Pascal case; for example, a key HardwareId fills the
            // property that getHardwareId reads.
            mapper.setPropertyNamingStrategy(PropertyNamingStrategy.PASCAL_CASE_TO_CAMEL_CASE);
            try {
                return mapper.readValue(propertiesString, SmartDeviceCustomProperty.class);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        
        return null;
    }
    
    @Override
    public String getId()
    {
        // No lock guards this cache, so two threads making the first call together may both run
        // the query, and the last assignment wins.
        if (mId == null)
        {
            mId = queryId();
        }
        
        return mId;
    }
    
    /**
     * With SmartDeviceBluetoothMacAddressHardwareIdResolver, for example, this returns
     * getBluetoothMacAddress(), so mId and mBluetoothMacAddress end up holding the same value.
     */
    protected String queryId()
    {
        return mHardwareIdResolver.getHardwareId(this);
    }
    
    @Override
    public String getCustomHardwareId()
    {
        // A null custom id, as when no custom JSON exists, is not cached, so each later call
        // fetches and parses the JSON again.
        if (mCustomHardwareId == null)
        {
            mCustomHardwareId = queryCustomHardwareId();
        }
        
        return mCustomHardwareId;
    }
    
    /**
     * Shares no parsed result with queryCustomHardwareName; each one fetches and parses the JSON
     * itself, so filling both costs two queries.
     */
    protected String queryCustomHardwareId()
    {
        SmartDeviceCustomProperty properties = queryCustomProperty();
        if (properties != null)
        {
            return properties.getHardwareId();
        }
        else
        {
            return null;
        }
    }
        
    @Override
    public String getName()
    {
        if (mName == null)
        {
            mName = queryName();
        }
        
        return mName;
    }
    protected abstract String queryName();
    
    @Override
    public String getCustomHardwareName()
    {
        if (mCustomHardwareName == null)
        {
            mCustomHardwareName = queryCustomHardwareName();
        }
        
        return mCustomHardwareName;
    }
    protected String queryCustomHardwareName()
    {
        SmartDeviceCustomProperty properties = queryCustomProperty();
        if (properties != null)
        {
            return properties.getHardwareName();
        }
        else
        {
            return null;
        }
    }    
    
    @Override
    public boolean isVirtual()
    {    
        // Not cached, so each call asks the subclass again.
        return queryIsVirtual();
    }
    
    protected abstract boolean queryIsVirtual();

    @Override
    public DeviceCategory getCategory()
    {
        if (mCategory == null)
        {
            mCategory = queryCategory();
        }
        
        // A null category is reported as Generic but not stored, so the next call queries again; a
        // non-null category is cached.
        if (mCategory == null)
        {
            return DeviceCategory.Generic;
        }
        else
        {
            return mCategory;
        }
    }
    /**
     * May return null, in which case getCategory substitutes Generic.
     */
    protected abstract DeviceCategory queryCategory();
    
    @Override
    public String getManufacturer()
    {
        if (mManufacturer == null)
        {
            mManufacturer = queryManufacturer();
        }
        
        return mManufacturer;
    }
    
    protected abstract String queryManufacturer();
    
    @Override
    public String getModel()
    {
        if (mModel == null)
        {
            mModel = queryModel();
        }
        
        return mModel;
    }
    
    protected abstract String queryModel();
    
    @Override
    public String getBrand()
    {
        if (mBrand == null)
        {
            mBrand = queryBrand();
        }
        
        return mBrand;
    }
    
    protected abstract String queryBrand();
    
    @Override
    public String getSerialNumber()
    {
        if (mSerialNumber == null)
        {
            mSerialNumber = querySerialNumber();
        }
        
        return mSerialNumber;
    }

    protected abstract String querySerialNumber();
    
    @Override
    public String getImei()
    {
        if (mImei == null)
        {
            mImei = queryImei();
        }
        
        return mImei;
    }
    
    protected abstract String queryImei();
    
    @Override
    public String getCPUAbi()
    {
        if (mCPUAbi == null)
        {
            mCPUAbi = queryCPUAbi();
        }
        
        return mCPUAbi;
    }

    protected abstract String queryCPUAbi();
    
    @Override
    public String getCPUAbi2()
    {
        if (mCPUAbi2 == null)
        {
            mCPUAbi2 = queryCPUAbi2();
        }
        
        return mCPUAbi2;
    }

    protected abstract String queryCPUAbi2();
    
    @Override
    public String getResolution()
    {
        if (mResolution == null)
        {
            mResolution = queryResolution();
        }
        
        return mResolution;
    }
    
    protected abstract String queryResolution();
    
    /**
     * Height and width are cached apart from getResolution, and each comes from its own query.
     */
    @Override
    public Integer getDisplayHeight()
    {
        if (mDisplayHeight == null)
        {
            mDisplayHeight = queryDisplayHeight();
        }
        
        return mDisplayHeight;
    }
    
    protected abstract Integer queryDisplayHeight();
    
    @Override
    public Integer getDisplayWidth()
    {
        if (mDisplayWidth == null)
        {
            mDisplayWidth = queryDisplayWidth();
        }
        
        return mDisplayWidth;
    }
    
    protected abstract Integer queryDisplayWidth();
    
    @Override
    public Integer getPhysicalRAM()
    {
        if (mPhysicalRAM == null)
        {
            mPhysicalRAM = queryPhysicalRAM();
        }
        
        return mPhysicalRAM;
    }    
    
    protected abstract Integer queryPhysicalRAM();

    @Override
    public Integer getBuiltInStorage()
    {
        if (mBuiltInStorage == null)
        {
            mBuiltInStorage = queryBuiltInStorage();
        }
        
        return mBuiltInStorage;
    }
    
    protected abstract Integer queryBuiltInStorage();

    @Override
    public Integer getExternalStorage()
    {
        if (mExternalStorage == null)
        {
            mExternalStorage = queryExternalStorage();
        }
        
        return mExternalStorage;
    }
    
    protected abstract Integer queryExternalStorage();
    
    @Override
    public String getOSName()
    {
        if (mOSName == null)
        {
            mOSName = queryOSName();
        }
        
        return mOSName;
    }
    
    protected abstract String queryOSName();
    
    @Override
    public OSFamily getOSFamily()
    {
        // Unlike getCategory there is no fallback, so callers can receive null here.
        if (mOSFamily == null)
        {
            mOSFamily = queryOSFamily();
        }
        
        return mOSFamily;
    }
    
    protected abstract OSFamily queryOSFamily();
    
    @Override
    public String getOSVersion()
    {
        if (mOSVersion == null)
        {
            mOSVersion = queryOSVersion();
        }
        
        return mOSVersion;
    }
    
    protected abstract String queryOSVersion();

    @Override
    public String getOSArch()
    {
        if (mOSArch == null)
        {
            mOSArch = queryOSArch();
        }
        
        return mOSArch;
    }
    
    protected abstract String queryOSArch();
    
    @Override
    public String getLanguage()
    {
        if (mLanguage == null)
        {
            mLanguage = queryLanguage();
        }
        
        return mLanguage;
    }
    
    protected abstract String queryLanguage();
    
    @Override
    public String getRegion()
    {
        if (mRegion == null)
        {
            mRegion = queryRegion();
        }
        
        return mRegion;
    }
    
    protected abstract String queryRegion();

    @Override
    public String getFirmwareVersion()
    {
        if (mFirmwareVersion == null)
        {
            mFirmwareVersion = queryFirmwareVersion();
        }
        
        return mFirmwareVersion;
    }
    
    protected abstract String queryFirmwareVersion();
    
    @Override
    public String getSdkVersion()
    {
        if (mSdkVersion == null)
        {
            mSdkVersion = querySdkVersion();
        }
        
        return mSdkVersion;
    }
    
    protected abstract String querySdkVersion();
    
    @Override
    public String getWLanIPAddress()
    {
        if (mWLanIPAddress == null)
        {
            mWLanIPAddress = queryWLanIPAddress();
        }
        
        return mWLanIPAddress;
    }
    
    protected abstract String queryWLanIPAddress();
    
    @Override
    public String getEthernetIPAddress()
    {
        if (mEthernetIPAddress == null)
        {
            mEthernetIPAddress = queryEthernetIPAddress();
        }
        
        return mEthernetIPAddress;
    }
    
    protected abstract String queryEthernetIPAddress();
    
    @Override
    public String getWLanMacAddress()
    {
        if (mWLanMacAddress == null)
        {
            mWLanMacAddress = queryWLanMacAddress();
        }
        
        return mWLanMacAddress;
    }
    
    protected abstract String queryWLanMacAddress();
    
    @Override
    public String getEthernetMacAddress()
    {
        if (mEthernetMacAddress == null)
        {
            mEthernetMacAddress = queryEthernetMacAddress();
        }
        
        return mEthernetMacAddress;
    }
    
    protected abstract String queryEthernetMacAddress();
    
    @Override
    public String getBluetoothMacAddress()
    {
        // SmartDeviceBluetoothMacAddressHardwareIdResolver reads this, so with that resolver a
        // null result here gives a null id, and getId then retries on every call.
        if (mBluetoothMacAddress == null)
        {
            mBluetoothMacAddress = queryBluetoothMacAddress();
        }
        
        return mBluetoothMacAddress;
    }
    
    protected abstract String queryBluetoothMacAddress();
    
    @Override
    public String getHardwarePlatform()
    {
        if (mHardwarePlatform == null)
        {
            mHardwarePlatform = queryHardwarePlatform();
        }
        
        return mHardwarePlatform;
    }
    
    protected abstract String queryHardwarePlatform();
    
    @Override
    public DeviceConnectionState getConnectionState()
    {
        // Queried on every call, so the state is current each time it is read.
        return queryConnectionState();
    }
    
    protected abstract DeviceConnectionState queryConnectionState();
}
