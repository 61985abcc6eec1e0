/*
 * Maps a user element and derives role and group ids from their reference ids or hrefs. Identity
 * fields are attributes; profile flags and references are child elements.
 */
package com.vmware.voss.client.model.vcloud;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.vmware.voss.client.VCloudParamHelper;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

@SuppressWarnings("Duplicates")
public class VCDUser {

    @JacksonXmlProperty(localName = "name", isAttribute = true)
    public String name;

    @JacksonXmlProperty(localName = "id", isAttribute = true)
    public String id;

    @JacksonXmlProperty(localName = "FullName")
    public String fullName;
    
    @JacksonXmlProperty(localName = "EmailAddress")
    public String emailAddress;
    
    /**
     * The three flags are primitives, so absent elements read as false.
     */
    @JacksonXmlProperty (localName = "IsEnabled")
    public boolean isEnabled;

    @JacksonXmlProperty (localName = "IsLocked")
    public boolean isLocked;
    
    @JacksonXmlProperty (localName = "IsGroupRole")
    public boolean isGroupRole;

    @JacksonXmlProperty(localName = "Role")
    public ReferenceType role;

    @JacksonXmlProperty(localName = "GroupReferences")
    public GroupReferencesType groupReferences;

    /**
     * The role's id is used when present, with a fallback to the id parsed from role.href. The
     * result is null when there is no role at all.
     */
    @JsonIgnore
    public String getRoleId() {
        if (role == null) {
            return null;
        }
        
        String roleId = role.id;
        if (roleId == null) {
            roleId = VCloudParamHelper.extractPathId(role.href);
        }
        return roleId;
    }

    /**
     * Returns an empty list when groupReferences or its groups field is null. Otherwise it returns
     * one id per group reference, each parsed from that reference's href.
     */
    @JsonIgnore
    public List<String> getGroups() {
        if (groupReferences == null || groupReferences.groups == null) {
            return Collections.emptyList();
        }

        return groupReferences.getGroups()
                .stream()
                .map(g -> VCloudParamHelper.extractPathId(g.href))
                .collect(Collectors.toList());
    }

}
