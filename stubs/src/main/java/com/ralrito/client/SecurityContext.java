// Stand-in for the lab service client library (com.ralrito.client), which can't be had here.
// Sign-in checks <auth>/applications.properties (appId=secret lines) in the auth folder given to
// ConnectionContext.init; tokens are random and never expire, so no refresh ever fires.
package com.ralrito.client;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

public class SecurityContext {
	public enum SignInStatus {
		Success, Failure, Error, InvalidClient
	}

	public static class AccessInfo {
		public SignInStatus Status;
		public String Message;
		public String AccessToken;
		public String RefreshToken;
	}

	public static class TokenRefreshedEventArgs {
		private final SignInStatus mStatus;

		public TokenRefreshedEventArgs(SignInStatus status) {
			this.mStatus = status;
		}

		public SignInStatus getStatus() {
			return this.mStatus;
		}
	}

	public abstract class OnTokenRefreshedListener {
		public abstract void onTokenRefreshed(TokenRefreshedEventArgs args);
	}

	private final AccessInfo mAccessInfo = new AccessInfo();
	private final List<OnTokenRefreshedListener> mListeners = new ArrayList<OnTokenRefreshedListener>();

	public static SecurityContext signInApplication(String appId, String appSecret) {
		SecurityContext context = new SecurityContext();
		AccessInfo info = context.mAccessInfo;
		String auth = ConnectionContext.getAuthEndpoint();
		if (auth == null || !Files.isDirectory(Paths.get(auth))) {
			info.Status = SignInStatus.Error;
			info.Message = "java.net.UnknownHostException";
			return context;
		}
		Properties apps = new Properties();
		Path file = Paths.get(auth, "applications.properties");
		if (Files.isRegularFile(file)) {
			try (Reader reader = Files.newBufferedReader(file)) {
				apps.load(reader);
			} catch (IOException e) {
				info.Status = SignInStatus.Error;
				info.Message = e.getClass().getName();
				return context;
			}
		}
		String secret = appId == null ? null : apps.getProperty(appId);
		if (secret == null || !secret.equals(appSecret)) {
			info.Status = SignInStatus.Failure;
			info.Message = "Invalid application id or secret.";
			return context;
		}
		info.Status = SignInStatus.Success;
		info.AccessToken = UUID.randomUUID().toString();
		info.RefreshToken = UUID.randomUUID().toString();
		return context;
	}

	public AccessInfo getAccessInfo() {
		return this.mAccessInfo;
	}

	public void update(String accessToken, String refreshToken) {
		this.mAccessInfo.AccessToken = accessToken;
		this.mAccessInfo.RefreshToken = refreshToken;
	}

	public void addTokenRefreshedListener(OnTokenRefreshedListener listener) {
		synchronized (this.mListeners) {
			this.mListeners.add(listener);
		}
	}
}
