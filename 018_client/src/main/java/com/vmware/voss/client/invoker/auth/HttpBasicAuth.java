package com.vmware.voss.client.invoker.auth;

import java.nio.charset.StandardCharsets;

import org.springframework.http.HttpHeaders;
import org.springframework.util.MultiValueMap;

/**
 * Sends the username and password as HTTP Basic authorization (UTF-8). Nothing is added while
 * neither is set; a missing one of the two is sent as empty.
 */
public class HttpBasicAuth implements Authentication {
    private String username;
    private String password;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public void applyToParams(MultiValueMap<String, String> queryParams, HttpHeaders headerParams, MultiValueMap<String, String> cookieParams) {
        if (username == null && password == null) {
            return;
        }
        headerParams.setBasicAuth(username == null ? "" : username, password == null ? "" : password,
                StandardCharsets.UTF_8);
    }
}
