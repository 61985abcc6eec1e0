package com.vmware.voss.data.model;

import com.vmware.voss.constant.BuiltInRole;
import com.vmware.voss.model.TenantUser;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;

/**
 * Subordinate roles assigned to one user. One row per user is expected, found by user id.
 */
@Entity
@Table(name = "sub_role_assignment", indexes = {@Index(name = "idx_sub_role_user_id", columnList = "user_id")})
public class SubRoleAssignment {

    // A random UUID string assigned by Hibernate on insert.
    @Id
    @GeneratedValue(generator = "uuid2")
    @GenericGenerator(name = "uuid2", strategy = "uuid2")
    @Column(length = 36)
    private String id;

    @Column(name = "user_id")
    private String userId;

    @Column
    private String username;

    // Stored as a serialized list of enum constants.
    @Column(name = "sub_roles")
    private ArrayList<BuiltInRole.SubordinateRole> subRoles;

    /**
     * Builds an unsaved assignment from the user's id and name.
     */
    public static SubRoleAssignment toPO(TenantUser user, List<BuiltInRole.SubordinateRole> subRoles) {
        SubRoleAssignment assignment = new SubRoleAssignment();
        assignment.setUserId(user.getId());
        assignment.setUsername(user.getName());
        assignment.setSubRoles(subRoles);
        return assignment;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public List<BuiltInRole.SubordinateRole> getSubRoles() {
        return subRoles;
    }

    // Copies the argument. A null argument clears the roles.
    public void setSubRoles(List<BuiltInRole.SubordinateRole> subRoles) {
        this.subRoles = subRoles == null ? null : new ArrayList<>(subRoles);
    }
}
