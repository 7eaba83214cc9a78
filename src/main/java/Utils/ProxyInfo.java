package Utils;

import com.applitools.eyes.ProxySettings;

/**
 * The proxy of an Eyes settings file, with optional credentials.
 */
public class ProxyInfo {

	private String uri;
	private String userName;
	private String password;

	public ProxyInfo(String uri) {
		this.uri = uri;
	}

	/**
	 * Until this is called, user and password go to ProxySettings as null.
	 */
	public void setCredentials(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	public ProxySettings getProxySettings() {
		return new ProxySettings(uri, userName, password);
	}

	/**
	 * For the log: the password is never shown.
	 */
	@Override
	public String toString() {
		return uri + (userName != null ? " (user: " + userName + ")" : "");
	}
}
