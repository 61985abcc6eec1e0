/*
 * Extends a Page with a vApp name. The constructor copies items, limit, offset and total from an
 * existing page, while vAppName is filled separately through its setter and stays null until then.
 */
package com.vmware.voss.client.model.vcloud;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.voss.model.Page;

public class ListExportedVAppsResult<T> extends Page<T> {
    @JsonProperty("vAppName")
    private String vAppName;

    public ListExportedVAppsResult(Page<T> page) {
        this.setItems(page.getItems());
        this.setLimit(page.getLimit());
        this.setOffset(page.getOffset());
        this.setTotal(page.getTotal());
    }

    @JsonIgnore
    public String getVAppName() {
        return vAppName;
    }

    public void setVAppName(String vAppName) {
        this.vAppName = vAppName;
    }
}
