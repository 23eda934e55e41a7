package com.ralrito.agent.task;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * App entry read from JSON with the lowercase keys "name", "package", "url" and "index". Index is
 * boxed, so a missing key leaves it null rather than 0.
 */
public class App {
	@JsonProperty("name")
	private String mName;

	@JsonProperty("package")
	private String mPackage;

	@JsonProperty("url")
	private String mUrl;

	@JsonProperty("index")
	private Integer mIndex;

	/**
	 * @return the mName
	 */
	public String getName() {
		return mName;
	}

	/**
	 * @param mName
	 *            the mName to set
	 */
	public void setName(String mName) {
		this.mName = mName;
	}

	/**
	 * @return the mPackage
	 */
	public String getPackage() {
		return mPackage;
	}

	/**
	 * @param mPackage
	 *            the mPackage to set
	 */
	public void setPackage(String mPackage) {
		this.mPackage = mPackage;
	}

	/**
	 * @return the mUrl
	 */
	public String getUrl() {
		return mUrl;
	}

	/**
	 * @param mUrl
	 *            the mUrl to set
	 */
	public void setUrl(String mUrl) {
		this.mUrl = mUrl;
	}

	/**
	 * @return the mIndex
	 */
	public Integer getIndex() {
		return mIndex;
	}

	/**
	 * @param mIndex
	 *            the mIndex to set
	 */
	public void setIndex(Integer mIndex) {
		this.mIndex = mIndex;
	}
}
