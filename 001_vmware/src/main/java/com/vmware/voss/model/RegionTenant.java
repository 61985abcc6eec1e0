/*
 * Describes a tenant for region handling: its id and names, its PoseAsPermission setting, whether
 * it is a solution org, and three RegionActivation lists for inactive regions, active regions and
 * regions to activate. Each field has a plain setter, and every field except regionsToActivate
 * also has a chainable with* variant that returns the same instance. The no-argument constructor
 * starts all three lists empty, so a fresh instance returns non-null lists until a setter or with*
 * call replaces them. Null fields are omitted from JSON.
 */
package com.vmware.voss.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class RegionTenant {
    private String id;
    private String name;
    private TenantSetting.PoseAsPermission poseAsPermission;

    /**
     * Primitive flag, so it is false by default and always serialized even under the NON_NULL
     * rule.
     */
    private boolean solutionOrg;
    private String fullName;
    private String source;
    private String modifier;
    private List<RegionActivation> inactiveRegions;
    private List<RegionActivation> activeRegions;
    private List<RegionActivation> regionsToActivate;

    /**
     * Creates mutable empty lists so callers can add entries through the getters without a null
     * check.
     */
    public RegionTenant() {
        this.inactiveRegions = new ArrayList<>();
        this.activeRegions = new ArrayList<>();
        this.regionsToActivate = new ArrayList<>();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public TenantSetting.PoseAsPermission getPoseAsPermission() {
        return poseAsPermission;
    }

    public void setPoseAsPermission(TenantSetting.PoseAsPermission poseAsPermission) {
        this.poseAsPermission = poseAsPermission;
    }

    public boolean isSolutionOrg() {
        return solutionOrg;
    }

    public void setSolutionOrg(boolean solutionOrg) {
        this.solutionOrg = solutionOrg;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getModifier() {
        return modifier;
    }

    public void setModifier(String modifier) {
        this.modifier = modifier;
    }

    /**
     * Returns the stored list itself, so adding to it changes this tenant's state.
     */
    public List<RegionActivation> getInactiveRegions() {
        return inactiveRegions;
    }

    /**
     * Stores the given reference; passing null makes the getter return null and drops the field
     * from JSON.
     */
    public void setInactiveRegions(List<RegionActivation> inactiveRegions) {
        this.inactiveRegions = inactiveRegions;
    }

    public List<RegionActivation> getActiveRegions() {
        return activeRegions;
    }

    public void setActiveRegions(List<RegionActivation> activeRegions) {
        this.activeRegions = activeRegions;
    }

    public List<RegionActivation> getRegionsToActivate() {
        return regionsToActivate;
    }

    public void setRegionsToActivate(List<RegionActivation> regionsToActivate) {
        this.regionsToActivate = regionsToActivate;
    }

    /**
     * The with* methods set the same fields as the setters but return this, so a tenant can be
     * built in one chained expression.
     */
    public RegionTenant withId(String id) {
        this.id = id;
        return this;
    }

    public RegionTenant withName(String name) {
        this.name = name;
        return this;
    }

    public RegionTenant withPoseAsPermission(TenantSetting.PoseAsPermission poseAsPermission) {
        this.poseAsPermission = poseAsPermission;
        return this;
    }

    public RegionTenant withSolutionOrg(boolean solutionOrg) {
        this.solutionOrg = solutionOrg;
        return this;
    }

    public RegionTenant withFullName(String fullName) {
        this.fullName = fullName;
        return this;
    }

    public RegionTenant withSource(String source) {
        this.source = source;
        return this;
    }

    public RegionTenant withModifier(String modifier) {
        this.modifier = modifier;
        return this;
    }

    /**
     * Like the setters, this replaces the list reference instead of copying entries into the
     * existing list.
     */
    public RegionTenant withInactiveRegions(List<RegionActivation> inactiveRegions) {
        this.inactiveRegions = inactiveRegions;
        return this;
    }

    public RegionTenant withActiveRegions(List<RegionActivation> activeRegions) {
        this.activeRegions = activeRegions;
        return this;
    }

    /**
     * Includes all ten fields, among them all three region lists.
     */
    @Override
    public String toString() {
        return "RegionTenant{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", poseAsPermission=" + poseAsPermission +
                ", solutionOrg=" + solutionOrg +
                ", fullName='" + fullName + '\'' +
                ", source='" + source + '\'' +
                ", modifier='" + modifier + '\'' +
                ", inactiveRegions=" + inactiveRegions +
                ", activeRegions=" + activeRegions +
                ", regionsToActivate=" + regionsToActivate +
                '}';
    }
}
