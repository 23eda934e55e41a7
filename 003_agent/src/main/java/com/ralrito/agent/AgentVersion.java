/*
 * Holds one agent version's settings as plain strings, which Jackson fills from a JSON object
 * whose keys match the capitalized names in the @JsonProperty annotations. Each field has a getter
 * and setter that do no checking.
 */
package com.ralrito.agent;

import com.fasterxml.jackson.annotation.JsonProperty;

class AgentVersion {
	@JsonProperty("Version")
	private String mVersion;
	@JsonProperty("DownloadUri")
	private String mDownloadUri;
	@JsonProperty("EntryPointJar")
	private String mEntryPointJar;
	@JsonProperty("LocalDirectory")
	private String mLocalDirectory;
	/**
	 * Jackson matches the JSON key AuthenticationEndpint exactly as written here, not the field or
	 * method name.
	 */
	@JsonProperty("AuthenticationEndpint")
	private String mAuthenticationEndpint;
	@JsonProperty("ApiEndpoint")
	private String mApiEndpoint;

	/**
	 * Returns null if the JSON had no Version key, because no default is assigned.
	 */
	public String getVersion() {
		return mVersion;
	}

	public void setVersion(String version) {
		mVersion = version;
	}

	public String getDownloadUri() {
		return mDownloadUri;
	}

	public void setDownloadUri(String downloadUri) {
		mDownloadUri = downloadUri;
	}

	public String getEntryPointJar() {
		return mEntryPointJar;
	}

	public void setEntryPointJar(String entryPointJar) {
		this.mEntryPointJar = entryPointJar;
	}

	public String getLocalDirectory() {
		return mLocalDirectory;
	}

	public void setLocalDirectory(String localDirectory) {
		mLocalDirectory = localDirectory;
	}

	public String getAuthenticationEndpint() {
		return mAuthenticationEndpint;
	}

	public void setAuthenticationEndpint(String authenticationEndpint) {
		mAuthenticationEndpint = authenticationEndpint;
	}

	public String getApiEndpoint() {
		return mApiEndpoint;
	}

	public void setApiEndpoint(String apiEndpoint) {
		mApiEndpoint = apiEndpoint;
	}

}
