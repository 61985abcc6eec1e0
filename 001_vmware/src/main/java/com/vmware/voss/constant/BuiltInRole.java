/*
 * Models a built-in role as a TenantUser.Role name plus an ordered list of rights, each marked
 * MANDATORY or ADDITIONAL. addRight builds the list fluently and creates it on first use, and
 * deleteAllAdditionalRights trims it down to the mandatory entries. Both return the same instance,
 * so calls can be chained. Roles sort by the natural order of their names.
 */
package com.vmware.voss.constant;

import com.vmware.voss.model.TenantUser;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class BuiltInRole implements Comparable<BuiltInRole> {
    /**
     * The role this entry describes; compareTo reads it, so it must be set before roles are
     * sorted.
     */
    private TenantUser.Role name;
    /**
     * Stays null after either constructor until addRight or setRights supplies a list;
     * deleteAllAdditionalRights streams it, so it must be set before that call.
     */
    private List<RoleRight> rights;
    
    public BuiltInRole() {
    }
    
    public BuiltInRole(TenantUser.Role roleName) {
        this.name = roleName;
    }
    
    /**
     * Replaces the list with a new one that keeps only MANDATORY rights in their original order,
     * for example [MANDATORY a, ADDITIONAL b, MANDATORY c] becomes [a, c].
     */
    public BuiltInRole deleteAllAdditionalRights() {
        this.rights = rights.stream()
                .filter(roleRight -> roleRight.getCategory() == RightCategory.MANDATORY)
                .collect(Collectors.toList());
        return this;
    }
    
    /**
     * Appends without checking for duplicates, so adding the same right twice stores it twice.
     */
    public BuiltInRole addRight(RightCategory category, String rightName) {
        if (this.rights == null) {
            this.rights = new ArrayList<>();
        }
        this.rights.add(new RoleRight(category, rightName));
        return this;
    }
    
    public List<RoleRight> getRights() {
        return rights;
    }
    
    public void setRights(List<RoleRight> rights) {
        this.rights = rights;
    }
    
    public TenantUser.Role getName() {
        return name;
    }
    
    public void setName(TenantUser.Role name) {
        this.name = name;
    }
    
    @Override
    public int compareTo(BuiltInRole o) {
        // Delegates entirely to the comparison of the two role names, so both names must be
        // non-null.
        return this.getName().compareTo(o.getName());
    }
    
    /**
     * MANDATORY rights survive deleteAllAdditionalRights and ADDITIONAL ones are dropped by it.
     */
    public enum RightCategory {
        MANDATORY, ADDITIONAL
    }
    
    public enum SubordinateRole {
        VAPP_CONTRIBUTOR, CATALOG_CONTRIBUTOR, KUBERNETES_CONTRIBUTOR
    }
    
    /**
     * Pairs a right name with its category; the no-argument constructor and setters let it be
     * filled field by field.
     */
    public static class RoleRight {
        private String rightName;
        private RightCategory category;
        
        public RoleRight() {
        }
        
        public RoleRight(RightCategory category, String rightName) {
            this.rightName = rightName;
            this.category = category;
        }
        
        public String getRightName() {
            return rightName;
        }
        
        public void setRightName(String rightName) {
            this.rightName = rightName;
        }
        
        public RightCategory getCategory() {
            return category;
        }
        
        public void setCategory(RightCategory category) {
            this.category = category;
        }
    }
}
