/*
 * JPA entity with one row per role and right-name pair, plus a database-generated id. The unique
 * index on (role_name, right_name) makes the database reject a second row for the same pair. toPO
 * expands a role and its right names into unsaved rows, and fromPO folds a list of additional
 * right names into a BuiltInRole.
 */
package com.vmware.voss.data.model;

import com.vmware.voss.constant.BuiltInRole;
import com.vmware.voss.model.TenantUser;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

import org.apache.commons.collections4.CollectionUtils;
import org.hibernate.annotations.DynamicUpdate;

@Entity
@DynamicUpdate
@Table(name = "role_right_mapping",
       indexes = {@Index(name = "role_right_index",
                         columnList = "role_name, right_name",
                         unique = true) })
public class RoleRightMapping {

    // IDENTITY generation means the database assigns the id on insert, so it is null until the
    // entity is persisted.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Enumerated(EnumType.STRING)
    @Column(name = "role_name")
    private TenantUser.Role roleName;

    @Column(name = "right_name")
    private String rightName;

    public RoleRightMapping() {
    }

    public RoleRightMapping(TenantUser.Role roleName, String rightName) {
        this.roleName = roleName;
        this.rightName = rightName;
    }

    // A null or empty list yields an immutable empty list. Otherwise it builds one row per right,
    // in list order, all sharing roleName; for example, rights ["a","b"] give two rows. A right
    // repeated in the list produces duplicate pairs, which the unique index rejects on save.
    public static List<RoleRightMapping> toPO(TenantUser.Role roleName, List<String> rights) {
        if (CollectionUtils.isEmpty(rights)) {
            return Collections.emptyList();
        }
        return rights.stream()
                     .map(right -> new RoleRightMapping(roleName, right))
                     .collect(Collectors.toList());
    }

    // role is the same object as defaultRole, not a copy, so each addRight call under category
    // ADDITIONAL acts on the caller's instance. A null or empty list returns defaultRole
    // untouched.
    public static BuiltInRole fromPO(BuiltInRole defaultRole, List<String> additionalRights) {
        if (CollectionUtils.isEmpty(additionalRights)) {
            return defaultRole;
        }
        BuiltInRole role = defaultRole;
        additionalRights.forEach(right -> role.addRight(BuiltInRole.RightCategory.ADDITIONAL, right));
        return role;
    }

    public TenantUser.Role getRoleName() {
        return roleName;
    }

    public void setRoleName(TenantUser.Role roleName) {
        this.roleName = roleName;
    }

    public String getRightName() {
        return rightName;
    }

    public void setRightName(String rightName) {
        this.rightName = rightName;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
