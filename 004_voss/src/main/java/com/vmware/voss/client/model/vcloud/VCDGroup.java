/*
 * Maps a group element with name and id attributes and a Role reference, and derives the role's id
 * for callers.
 */
package com.vmware.voss.client.model.vcloud;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.vmware.voss.client.VCloudParamHelper;

@SuppressWarnings("Duplicates")
public class VCDGroup {

    @JacksonXmlProperty(localName = "name", isAttribute = true)
    public String name;

    @JacksonXmlProperty(localName = "id", isAttribute = true)
    public String id;

    @JacksonXmlProperty(localName = "Role")
    public ReferenceType role;
    
    /**
     * JsonIgnore keeps this derived value out of serialized output. The reference's id is used
     * when present; when it is null, the id is taken from the href path by extractPathId.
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

    
}
