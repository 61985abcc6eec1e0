package com.vmware.voss.security;

/**
 * Defaults are ignorePort false and a null context root position. With null, the signer adjusts
 * neither the path nor the Host header.
 */
public class SigningPreference {

    // Preference settings
    // Whether the port is dropped from the Host header
    private boolean ignorePort;
    // Where the context root is placed in the request
    private ContextRootPosition contextRootPosition;

    public boolean ignorePort() {
        return this.ignorePort;
    }

    public SigningPreference withPortIgnored(boolean ignorePort) {
        this.ignorePort = ignorePort;
        return this;
    }

    /**
     * Mutates this instance; use clone first if the original must stay unchanged.
     */
    public void reverseIgnorePort() {
        this.ignorePort = !this.ignorePort;
    }

    public ContextRootPosition getContextRootPosition() {
        return contextRootPosition;
    }

    public SigningPreference withContextRootPosition(ContextRootPosition contextRootPosition) {
        this.contextRootPosition = contextRootPosition;
        return this;
    }

    /**
     * Copies both settings; a null argument yields the defaults.
     */
    public static SigningPreference clone(SigningPreference pref) {
        return (null == pref) ? new SigningPreference() :
            new SigningPreference().withPortIgnored(pref.ignorePort)
                    .withContextRootPosition(pref.getContextRootPosition());
    }

    /**
     * Position of the context root in the request, used to adjust the canonical URI and Host header when signing.
     */
    public enum ContextRootPosition {
        /*
         *  No context root is expected; a context root on the path is dropped.
         */
        NONE,
        /*
         *  The context root is expected on the path and is added if missing.
         */
        ON_PATH,
        /*
         *  The context root is dropped from the path and appended to the Host header value.
         */
        ON_HOST
    }
}
