/*
 * Bundles the settings of one vCD query request. The settings are set only through the
 * constructors, and the constructor chosen decides which of filter, order, openApi, links, fields
 * and accept are filled; any not passed stays null or false.
 */
package com.vmware.voss.client.model.vcloud;

/**
 * Possible query options when doing a vCD query request.
 */
public class QueryOptions {

    private String filter;

    private boolean openApi;

    private String order;

    private boolean links;

    private String fields;

    private String accept;

    /**
     * Delegates with openApi set to false.
     */
    public QueryOptions(String filter, String order) {
        this(filter, false, order);
    }

    public QueryOptions(String filter, boolean openApi, String order) {
        this.filter = filter;
        this.openApi = openApi;
        this.order = order;
    }

    /**
     * The String type of the second argument selects this overload over the boolean one; openApi
     * stays false.
     */
    public QueryOptions(String filter, String accept, String order) {
        this.filter = filter;
        this.accept = accept;
        this.order = order;
    }

    public QueryOptions(String filter, boolean openApi, String order,
        String fields) {

        this.filter = filter;
        this.openApi = openApi;
        this.order = order;
        this.fields = fields;
    }

    public QueryOptions(String filter, boolean openApi, String order,
        boolean links) {

        this.filter = filter;
        this.openApi = openApi;
        this.order = order;
        this.links = links;
    }

    public String getFilter() {
        return filter;
    }

    public boolean isOpenApi() {
        return openApi;
    }

    public String getOrder() {
        return order;
    }

    /**
     * Named with "get" rather than "is", unlike isOpenApi.
     */
    public boolean getLinks() {
        return links;
    }

    public String getFields() {
        return fields;
    }

    public String getAccept() {
        return accept;
    }
}
