/*
 * Named permission with an optional endpoint list. It compares by value, so instances work as set
 * members or map keys, and null endpoints are left out of JSON.
 */
package com.vmware.voss.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Permission {

    private String name;
    private List<String> endpoints;


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getEndpoints() {
        return endpoints;
    }

    public void setEndpoints(List<String> endpoints) {
        this.endpoints = endpoints;
    }

    public Permission(String name, List<String> endpoints) {
        this.name = name;
        this.endpoints = endpoints;
    }

    /**
     * Equal only to another Permission whose name and endpoints both match by equals. Lists
     * compare element by element in order, so a null endpoint list differs from an empty one.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Permission)
            return new EqualsBuilder()
                    .append(this.name, ((Permission)obj).name)
                    .append(this.endpoints, ((Permission)obj).endpoints).build();
        else
            return false;
    }

    /**
     * Hashes the same two fields that equals compares, keeping the equals and hashCode contract.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(this.name).append(this.endpoints).build();
    }

    /**
     * Name-only factory. Endpoints stay null, so the result equals only other permissions with
     * null endpoints.
     */
    public static Permission getPermission(String name){
        return new Permission(name, null);
    }
}
