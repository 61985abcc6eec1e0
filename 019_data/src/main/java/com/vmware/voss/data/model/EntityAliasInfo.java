/*
 * Persists an alias row in entity_alias whose id has the form platform/orgId, holding the alias
 * type, the alias value and tags.
 */
package com.vmware.voss.data.model;

import com.vmware.voss.model.AliasType;
import com.vmware.voss.model.TenantAlias;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

@Entity
@Table(name = "entity_alias",
        indexes = @Index(columnList = "id", unique = true))
public class EntityAliasInfo {
    @Id
    @Column
    private String id;

    @Enumerated(EnumType.STRING)
    @Column
    private AliasType type;

    @Column
    private String alias;

    @Column
    private ArrayList<EntityTag> tags;

    public EntityAliasInfo() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public AliasType getType() {
        return type;
    }

    public void setType(AliasType type) {
        this.type = type;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public ArrayList<EntityTag> getTags() {
        return tags;
    }

    /**
     * Copies the given list, so later changes to the caller's list do not reach the entity; a null
     * list throws.
     */
    public void setTags(List<EntityTag> tags) {
        this.tags = new ArrayList<>(tags);
    }

    /**
     * Text before the first slash, e.g. p1 from p1/org7; a null id, or an id without a slash,
     * throws.
     */
    public String getPlatform() {
        return id.substring(0, id.indexOf("/"));
    }

    /**
     * Text after the first slash, e.g. org7 from p1/org7; without a slash the whole id is
     * returned, and a null id gives null.
     */
    public String getOrgId() {
        return id == null ? null : id.substring(id.indexOf("/") + 1);
    }

    @Override
    public String toString() {
        return TenantAlias.rawStorageId(id) + " -> " + getPlatform()
                + ":" + TenantAlias.rawStorageId(alias) + " " + System.lineSeparator();
    }
}
