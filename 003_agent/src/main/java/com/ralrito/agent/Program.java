/*
 * Command-line tool that loads the stored current agent version for an installation directory. The
 * "getcurrent" command only checks and reports that version. The "update" command asks the manager
 * for the latest version and installs it when it is newer. main builds an AgentVersionManager from
 * the arguments, checks that the current version is complete, then dispatches on the command name.
 * Whenever a current version was loaded, it is printed, and the outcome becomes the process exit
 * code.
 */
package com.ralrito.agent;

import java.io.File;
import java.lang.module.ModuleDescriptor;

public class Program {

	private static final int ERROR_SUCCESS = 0;
	private static final int ERROR_BAD_ARGUMENTS = 0xA0;
	private static final int ERROR_GENERAL = 1;
	private static final int ERROR_NO_UPDATE_NEEDED = 3;
	private static final int ERROR_CONFIGURATION_CORRUPTED = 4;
	
	public static void main(String[] args) {
		int exitCode = ERROR_SUCCESS;
		AgentVersion currentVersion = null;
		try {
			if(args == null || args.length < 2) {
				System.out.println("Arguments Required.");
				printHelp();
				exitCode = ERROR_BAD_ARGUMENTS;
			} else {
				// The manager is created and the current version read before the command name is
				// checked, so even an unknown command prints the current version. The optional
				// third argument is the server address.
				AgentVersionManager mgr = new AgentVersionManager(	args[1],
																		args.length > 2 ? args[2] : null);
				currentVersion = mgr.getCurrentVersion();
				
				if("getcurrent".equalsIgnoreCase(args[0])) {
					if(args.length != 2) {
						System.out.println("'getcurrent' command does not allow any additional arguments.");
						printHelp();
						exitCode = ERROR_BAD_ARGUMENTS;	
					} else {	
						if(!verifyCurrentVersion(currentVersion)) {
							exitCode = ERROR_CONFIGURATION_CORRUPTED;
						} else {
							exitCode = ERROR_SUCCESS;
						}
					}
					
				} else if("update".equalsIgnoreCase(args[0])) {
					if(args.length != 3) {
						System.out.println("'update' command requires 3 arguments.");
						printHelp();
						exitCode = ERROR_BAD_ARGUMENTS;	
					} else {
						if(!verifyCurrentVersion(currentVersion)) {
							exitCode = ERROR_CONFIGURATION_CORRUPTED;
						} else {
							exitCode = doUpdate(args[1], args[2], currentVersion, mgr);
							// The version is read again so that the final printout shows a newly
							// installed version rather than the old one.
							currentVersion = mgr.getCurrentVersion();
						}
					}
				
				} else {
					System.out.println("Unknow command: " + args[0]);
					exitCode = ERROR_BAD_ARGUMENTS;	
				}
			}
		} catch(Exception e) {
			System.out.println(String.format("Unhandled Exception. %s: %s", e.getClass().getName(), e.getMessage()));
			exitCode = ERROR_GENERAL;
		}
		
		if(currentVersion != null) {
			printCurrentVersion(currentVersion);
		}
		
		System.exit(exitCode);
	}
	
	/**
	 * Returns true only when the version object and all six of its fields are non-null; otherwise
	 * it prints a corruption message.
	 */
	private static boolean verifyCurrentVersion(AgentVersion currentVersion) {
		if(currentVersion != null
			&& currentVersion.getVersion() != null
			&& currentVersion.getEntryPointJar() != null
			&& currentVersion.getDownloadUri() != null
			&& currentVersion.getLocalDirectory() != null
			&& currentVersion.getAuthenticationEndpint() != null
			&& currentVersion.getApiEndpoint() != null) {
			return true;
		}
		System.out.println("Failed to get current version of agent. Application configuration store may have been corrupted.");
		
		return false;
	}
	
	private static int doUpdate(String installationDir, String versionServiceEndpoint, AgentVersion currentVersion, AgentVersionManager mgr) {
		int exitCode = ERROR_SUCCESS;
		
		AgentVersion latestVersion = mgr.getLatestVersion();
		
		if(latestVersion == null) {
			System.out.println("Unable to get latest agent version from server.");
			exitCode = ERROR_GENERAL;
		} else if(ModuleDescriptor.Version.parse(latestVersion.getVersion())
					.compareTo(ModuleDescriptor.Version.parse(currentVersion.getVersion())) > 0) {
			System.out.println(String.format("Found new version: %s. Installing...", latestVersion.getVersion()));
			
			if(!mgr.installVersion(latestVersion)) {
				System.out.println("Installing new verion failed.");
				exitCode = ERROR_GENERAL;
			} else {
				System.out.println("Installing new verion succeeded.");
			}
		} else {
			// Reached when the latest version is equal to or older than the current one; this
			// returns exit code 3 rather than success.
			System.out.println(String.format(	"No update needed. CurrentVersion: %s, LatestVersion: %s",
													currentVersion.getVersion(), latestVersion.getVersion()));
			exitCode = ERROR_NO_UPDATE_NEEDED;
		}
		
		return exitCode;
	}
	
	private static void printCurrentVersion(AgentVersion currentVersion) {
		System.out.println("Current Version:");
		System.out.println("Version: " + currentVersion.getVersion());
		// The entry point jar is resolved against the local directory and shown as an absolute
		// path, or as "null" when no jar is set.
		System.out.println("Entry Point Jar: "
						+ (currentVersion.getEntryPointJar() == null ? null
								: new File(currentVersion.getLocalDirectory(), currentVersion.getEntryPointJar())
									.getAbsolutePath()));
		System.out.println("Authentication Endpoint: " + currentVersion.getAuthenticationEndpint());
		System.out.println("Api Endpoint: " + currentVersion.getApiEndpoint());		
	}
	
	private static void printHelp() {
		System.out.println("Usage:");
		System.out.println("java -jar agent-version-updator.jar getcurrent [AgentInstallationDir]");
		System.out.println("java -jar agent-version-updator.jar update [AgentInstallationDir] [ServerAddress]");
	}
}
