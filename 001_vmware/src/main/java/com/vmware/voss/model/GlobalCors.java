package com.vmware.voss.model;

import java.util.List;

/**
 * The global CORS switch and the origins it allows. In an update, a null enabled flag or an empty
 * list leaves the stored value unchanged.
 */
public class GlobalCors {

    private Boolean enabled;
    private List<String> allowList;

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public List<String> getAllowList() {
        return allowList;
    }

    public void setAllowList(List<String> allowList) {
        this.allowList = allowList;
    }
}
