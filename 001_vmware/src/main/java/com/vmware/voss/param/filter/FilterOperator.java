package com.vmware.voss.param.filter;

/**
 * How a ResourceFilter compares its value with the field: ResourceFilter.filter keeps an object
 * when the lowercased field value contains the filter value.
 */
public enum FilterOperator {

    CONTAINS
}
