// Stand-in for the Eyes SDK class of this name, written from this project's calls (stubs/, see README).
package com.applitools.eyes;

public class ProxySettings {

    private final String uri;
    private final String username;
    private final String password;

    public ProxySettings(String uri, String username, String password) {
        this.uri = uri;
        this.username = username;
        this.password = password;
    }

    public String getUri() {
        return uri;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
