/*
 * Holds monkey-test options that Jackson binds to and from JSON, each field tied to a capitalized
 * key such as "Packages" or "Throttle". Every option is a plain field with a getter and a setter,
 * and nothing here checks ranges or how options relate to each other. Boolean switches default to
 * false and the count to 0 when their key is absent. The boxed Integer options stay null instead,
 * so a caller can tell an unset value from an explicit 0.
 */
package com.ralrito.agent.task;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * No constructor is declared, so the implicit no-argument one leaves every field at its default
 * until JSON binding or the setters fill it.
 */
public class AndroidMonkeyTestConfig {
	/* Package names */
	@JsonProperty("Packages")
	private String[] mPackages;

	/* Category names */
	@JsonProperty("Categories")
	private String[] mCategories;

	/* Whether to ignore crashes */
	@JsonProperty("IgnoreCrashes")
	private boolean mIgnoreCrashes;

	/* Whether to ignore time outs */
	@JsonProperty("IgnoreTimeouts")
	private boolean mIgnoreTimeouts;

	/* Whether to ignore security exceptions */
	@JsonProperty("IgnoreSecurityExceptions")
	private boolean mIgnoreSecurityExceptions;

	/* Whether to ignore native crashes */
	@JsonProperty("IgnoreNativeCrashes")
	private boolean mIgnoreNativeCrashes;

	/* Whether to monitor native crashes. */
	@JsonProperty("MonitorNatvieCrashes")
	private boolean mMonitorNatvieCrashes;

	/* Whether to kill the process after an error happens */
	@JsonProperty("KillProcessAfterError")
	private boolean mKillProcessAfterError;

	/* Whether to collect HPROF file for oom errors */
	@JsonProperty("Hprof")
	private boolean mHprof;

	/* Touch percentage. */
	@JsonProperty("TouchPercentage")
	private Integer mTouchPercentage;

	/* Motion percentage. */
	@JsonProperty("MotionPercentage")
	private Integer mMotionPercentage;

	/* Trackball percentage. */
	@JsonProperty("TrackBallPercentage")
	private Integer mTrackBallPercentage;

	/* Sys keys percentage */
	@JsonProperty("SysKeysPercentage")
	private Integer mSysKeysPercentage;

	/* Nav percentage. */
	@JsonProperty("NavPercentage")
	private Integer mNavPercentage;

	/* Major nav percentage. */
	@JsonProperty("MajorNavPercentage")
	private Integer mMajorNavPercentage;

	/* AppSwitch percentage */
	@JsonProperty("AppSwitchPercentage")
	private Integer mAppSwitchPercentage;

	/* Flip percentage */
	@JsonProperty("FlipPercentage")
	private Integer mFlipPercentage;

	/* Any event percentage. */
	@JsonProperty("AnyEventPercentage")
	private Integer mAnyEventPercentage;

	/* Pinch and zoom percentage. */
	@JsonProperty("PinchZoomPercentage")
	private Integer mPinchZoomPercentage;

	/*
	 * Blacklist containing activities to be ignored during random selection.
	 */
	@JsonProperty("BlackListFile")
	private String mBlackListFile;

	/*
	 * White list containing activities that can be selected randomly.
	 */
	@JsonProperty("WhiteListFile")
	private String mWhiteListFile;

	/* Whether to WaitDbg is present */
	@JsonProperty("WaitDbg")
	private boolean mWaitDbg;

	/* Whether to DbgNoEvents is present */
	@JsonProperty("DbgNoEvents")
	private boolean mDbgNoEvents;

	/* Port used for monkey port calls */
	@JsonProperty("Port")
	private Integer mPort;

	/* Seed used for random number generator */
	@JsonProperty("Seed")
	private Integer mSeed;

	/* Sleep between events */
	@JsonProperty("Throttle")
	private Integer mThrottle;

	/* Randomize throttle */
	@JsonProperty("RandomizeThrottle")
	private boolean mRandomizeThrottle;

	/* Profile Wait */
	@JsonProperty("ProfileWait")
	private Integer mProfileWait;

	/* Device sleep time */
	@JsonProperty("DeviceSleepTime")
	private Integer mDeviceSleepTime;

	/* Randomize script */
	@JsonProperty("RandomizeScript")
	private boolean mRandomizeScript;

	/* Script log */
	@JsonProperty("ScriptLog")
	private boolean mScriptLog;

	/* Bug report */
	@JsonProperty("BugReport")
	private boolean mBugReport;

	/* Periodic bug report */
	@JsonProperty("PeriodicBugReport")
	private boolean mPeriodicBugReport;

	/**
	 * Primitive int, so an absent "Count" key reads back as 0 rather than null.
	 */
	@JsonProperty("Count")
	private int mCount;

	/**
	 * Returns the stored array itself, not a copy, so changes the caller makes to it change this
	 * config; it is null when "Packages" was not given.
	 */
	public String[] getPackages() {
		return mPackages;
	}

	/**
	 * Keeps the caller's array reference as is, so later edits to that array show through
	 * getPackages.
	 */
	public void setPackages(String[] packages) {
		this.mPackages = packages;
	}

	/**
	 * Same as getPackages: returns the stored array, or null when "Categories" is absent.
	 */
	public String[] getCategories() {
		return mCategories;
	}

	public void setCategories(String[] categories) {
		this.mCategories = categories;
	}

	/**
	 * Defaults to false when "IgnoreCrashes" is absent, since the field is a primitive boolean.
	 */
	public boolean getIgnoreCrashes() {
		return mIgnoreCrashes;
	}

	public void setIgnoreCrashes(boolean ignoreCrashes) {
		this.mIgnoreCrashes = ignoreCrashes;
	}

	public boolean getIgnoreTimeouts() {
		return mIgnoreTimeouts;
	}

	public void setIgnoreTimeouts(boolean ignoreTimeouts) {
		this.mIgnoreTimeouts = ignoreTimeouts;
	}

	public boolean getIgnoreSecurityExceptions() {
		return mIgnoreSecurityExceptions;
	}

	public void setIgnoreSecurityExceptions(boolean ignoreSecurityExceptions) {
		this.mIgnoreSecurityExceptions = ignoreSecurityExceptions;
	}

	/**
	 * Reads mIgnoreNativeCrashes, whose JSON key is "IgnoreNativeCrashes", even though this
	 * accessor and the monitor flag's key both use the spelling Natvie.
	 */
	public boolean getIgnoreNatvieCrashes() {
		return mIgnoreNativeCrashes;
	}

	public void setIgnoreNatvieCrashes(boolean ignoreNativeCrashes) {
		this.mIgnoreNativeCrashes = ignoreNativeCrashes;
	}

	/**
	 * The JSON key keeps the spelling "MonitorNatvieCrashes", so input spelled otherwise does not
	 * bind to this field.
	 */
	public boolean getMonitorNatvieCrashes() {
		return mMonitorNatvieCrashes;
	}

	public void setMonitorNatvieCrashes(boolean monitorNatvieCrashes) {
		this.mMonitorNatvieCrashes = monitorNatvieCrashes;
	}

	public boolean getKillProcessAfterError() {
		return mKillProcessAfterError;
	}

	public void setKillProcessAfterError(boolean killProcessAfterError) {
		this.mKillProcessAfterError = killProcessAfterError;
	}

	public boolean getHprof() {
		return mHprof;
	}

	public void setHprof(boolean hprof) {
		this.mHprof = hprof;
	}

	/**
	 * Null when "TouchPercentage" was not supplied; values are not checked against 0 to 100 or
	 * against the other percentages here, so the event mix they describe need not add up to 100.
	 */
	public Integer getTouchPercentage() {
		return mTouchPercentage;
	}

	/**
	 * Accepts null, which marks the percentage as unset again.
	 */
	public void setTouchPercentage(Integer percentage) {
		this.mTouchPercentage = percentage;
	}

	public Integer getMotionPercentage() {
		return mMotionPercentage;
	}

	public void setMotionPercentage(Integer percentage) {
		this.mMotionPercentage = percentage;
	}

	/**
	 * The key is "TrackBallPercentage" with a capital B, matching this accessor.
	 */
	public Integer getTrackBallPercentage() {
		return mTrackBallPercentage;
	}

	public void setTrackBallPercentage(Integer percentage) {
		this.mTrackBallPercentage = percentage;
	}

	public Integer getSysKeysPercentage() {
		return mSysKeysPercentage;
	}

	public void setSysKeysPercentage(Integer percentage) {
		this.mSysKeysPercentage = percentage;
	}

	public Integer getNavPercentage() {
		return mNavPercentage;
	}

	public void setNavPercentage(Integer percentage) {
		this.mNavPercentage = percentage;
	}

	public Integer getMajorNavPercentage() {
		return mMajorNavPercentage;
	}

	public void setMajorNavPercentage(Integer percentage) {
		this.mMajorNavPercentage = percentage;
	}

	public Integer getAppSwitchPercentage() {
		return mAppSwitchPercentage;
	}

	public void setAppSwitchPercentage(Integer percentage) {
		this.mAppSwitchPercentage = percentage;
	}

	public Integer getFlipPercentage() {
		return mFlipPercentage;
	}

	public void setFlipPercentage(Integer percentage) {
		this.mFlipPercentage = percentage;
	}

	public Integer getAnyEventPercentage() {
		return mAnyEventPercentage;
	}

	public void setAnyEventPercentage(Integer percentage) {
		this.mAnyEventPercentage = percentage;
	}

	public Integer getPinchZoomPercentage() {
		return mPinchZoomPercentage;
	}

	public void setPinchZoomPercentage(Integer percentage) {
		this.mPinchZoomPercentage = percentage;
	}

	/**
	 * Holds the path text as given; nothing here checks that the file exists.
	 */
	public String getBlackListFile() {
		return mBlackListFile;
	}

	public void setBlackListFile(String blackListFile) {
		this.mBlackListFile = blackListFile;
	}

	/**
	 * Stored like the black list path: text only, and null when absent.
	 */
	public String getWhiteListFile() {
		return mWhiteListFile;
	}

	public void setWhiteListFile(String whiteListFile) {
		this.mWhiteListFile = whiteListFile;
	}

	public boolean getWaitDbg() {
		return mWaitDbg;
	}

	public void setWaitDbg(boolean waitDbg) {
		this.mWaitDbg = waitDbg;
	}

	public boolean getDbgNoEvents() {
		return mDbgNoEvents;
	}

	public void setDbgNoEvents(boolean dbgNoEvents) {
		this.mDbgNoEvents = dbgNoEvents;
	}

	/**
	 * Null when "Port" is absent; the value is not checked against a valid port range.
	 */
	public Integer getPort() {
		return mPort;
	}

	public void setPort(Integer port) {
		this.mPort = port;
	}

	/**
	 * A null seed can be told apart from an explicit 0, since the field is boxed.
	 */
	public Integer getSeed() {
		return mSeed;
	}

	public void setSeed(Integer seed) {
		this.mSeed = seed;
	}

	/**
	 * Null when "Throttle" is absent; this class enforces no unit and no lower bound.
	 */
	public Integer getThrottle() {
		return mThrottle;
	}

	public void setThrottle(Integer throttle) {
		this.mThrottle = throttle;
	}

	public boolean getRandomizeThrottle() {
		return mRandomizeThrottle;
	}

	public void setRandomizeThrottle(boolean randomizeThrottle) {
		this.mRandomizeThrottle = randomizeThrottle;
	}

	/**
	 * Boxed like the other numeric options, so null means not supplied.
	 */
	public Integer getProfileWait() {
		return mProfileWait;
	}

	public void setProfileWait(Integer profileWait) {
		this.mProfileWait = profileWait;
	}

	/**
	 * Null when "DeviceSleepTime" is absent; the value is stored without validation.
	 */
	public Integer getDeviceSleepTime() {
		return mDeviceSleepTime;
	}

	public void setDeviceSleepTime(Integer deviceSleepTime) {
		this.mDeviceSleepTime = deviceSleepTime;
	}

	public boolean getRandomizeScript() {
		return mRandomizeScript;
	}

	public void setRandomizeScript(boolean randomizeScript) {
		this.mRandomizeScript = randomizeScript;
	}

	public boolean getScriptLog() {
		return mScriptLog;
	}

	public void setScriptLog(boolean scriptLog) {
		this.mScriptLog = scriptLog;
	}

	public boolean getBugReport() {
		return mBugReport;
	}

	public void setBugReport(boolean bugReport) {
		this.mBugReport = bugReport;
	}

	/**
	 * Independent of getBugReport; nothing here requires one flag when the other is set.
	 */
	public boolean getPeriodicBugReport() {
		return mPeriodicBugReport;
	}

	public void setPeriodicBugReport(boolean periodicBugReport) {
		this.mPeriodicBugReport = periodicBugReport;
	}

	/**
	 * Returns 0 both when "Count" was 0 and when it was left out.
	 */
	public int getCount() {
		return mCount;
	}

	/**
	 * Negative values are stored as given.
	 */
	public void setCount(int count) {
		this.mCount = count;
	}
}
