package com.ralrito.agent.extension;

/**
 * Package metadata. Bound by Jackson from the JobPackages task parameter, whose PascalCase keys
 * (Id, Name, FileName, Version, SubscriptionId, Compressed) map to these properties.
 */
public class JobPackage implements IJobPackage {
	private String mId;
	private String mSubscriptionId;
	private String mName;
	private String mFileName;
	private String mVersion;
	private boolean mCompressed;

	public JobPackage() {
	}

	public String getId() {
		return mId;
	}

	public void setId(String value) {
		mId = value;
	}

	public String getSubscriptionId() {
		return mSubscriptionId;
	}

	public void setSubscriptionId(String value) {
		mSubscriptionId = value;
	}

	public String getName() {
		return mName;
	}

	public void setName(String value) {
		mName = value;
	}

	public String getFileName() {
		return mFileName;
	}

	public void setFileName(String value) {
		mFileName = value;
	}

	public String getVersion() {
		return mVersion;
	}

	public void setVersion(String value) {
		mVersion = value;
	}

	public boolean isCompressed() {
		return mCompressed;
	}

	public void setCompressed(boolean value) {
		mCompressed = value;
	}
}
