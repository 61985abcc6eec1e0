/*
 * Migration that grants subordinate roles from bucket ownership. It loads every bucket, keeps vApp
 * and catalog buckets, and groups them by owner ID. Each owner gets a contributor role for each of
 * the two types they own. All assignments are written with one saveAll call. It runs inside
 * AbstractMigrationAction.doAction, so an exception marks the task FAILED under the
 * SubRoleMigration key.
 */
package com.vmware.voss.service.impl.action;

import com.vmware.voss.constant.BuiltInRole;
import com.vmware.voss.data.model.BucketInfo;
import com.vmware.voss.data.model.BucketType;
import com.vmware.voss.data.model.DataObjectInfo;
import com.vmware.voss.data.model.SubRoleAssignment;
import com.vmware.voss.data.repository.BucketInfoRepository;
import com.vmware.voss.data.repository.SubRoleAssignmentRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Data migration script to 2.0
 *
 * 1. Derive the subordinate roles of bucket owners from their vApp and catalog buckets.
 * 2. Save the role assignments.
 */
@Service
public class DataMigrationAction_2_0 extends AbstractMigrationAction {

    @Autowired
    private SubRoleAssignmentRepository subRoleAssignmentRepository;
    @Autowired
    private BucketInfoRepository bucketInfoRepository;

    private static final String SUBORDINATE_ROLE_ACTION_NAME = "SubRoleMigration";

    @Override
    protected void doMigrate() {
        logger.debug("Start migration for subordinate roles.");

        //Group vApp and catalog buckets by owner
        List<BucketType> bucketTypes = Arrays.asList(BucketType.VAPP, BucketType.CATALOG);
        // Every bucket is loaded and then filtered in memory. groupingBy throws on a null owner
        // ID, which fails the whole migration. Owners with only other bucket types get no group.
        Map<String, List<BucketInfo>> map = bucketInfoRepository.findAll().stream().filter(bucketInfo -> bucketTypes.contains(bucketInfo.getBucketType())).collect(Collectors.groupingBy(DataObjectInfo::getOwnerId));
        // Filled in the loop and saved in a single batch afterwards. It stays empty when no vApp
        // or catalog bucket exists.
        List<SubRoleAssignment> assignments = new ArrayList<>();
        map.forEach((ownerId, buckets) -> {
            List<BuiltInRole.SubordinateRole> subRoles = getSubordinateRoles(buckets);
            // Every group holds at least one vApp or catalog bucket, so at least one role is found
            // for each owner.
            if (CollectionUtils.isNotEmpty(subRoles)) {
                SubRoleAssignment assignment = new SubRoleAssignment();
                // The username is taken from the first bucket of the group, in the order findAll
                // returned them.
                BucketInfo bucketInfo = buckets.get(0);
                assignment.setSubRoles(subRoles);
                assignment.setUserId(ownerId);
                assignment.setUsername(bucketInfo.getOwner());
                assignments.add(assignment);
                // The check keeps the role list from being joined into a string when debug logging
                // is off.
                if (logger.isDebugEnabled()) {
                    logger.debug("Migrate user {}|{} with subordinate roles [{}]", ownerId, assignment.getUsername(),
                            subRoles.stream().map(BuiltInRole.SubordinateRole::toString).collect(Collectors.joining(",")));
                }
            }
        });

        //Save subordinate role assignments
        subRoleAssignmentRepository.saveAll(assignments);
        logger.debug("End migration for subordinate roles.");
    }

    private List<BuiltInRole.SubordinateRole> getSubordinateRoles(List<BucketInfo> buckets) {
        List<BuiltInRole.SubordinateRole> roles = new ArrayList<>();
        // Roles come out in a fixed order. Buckets of types CATALOG, VAPP, VAPP give
        // [VAPP_CONTRIBUTOR, CATALOG_CONTRIBUTOR], with each role added once.
        if (buckets.stream().anyMatch(bucketInfo -> bucketInfo.getBucketType().equals(BucketType.VAPP))) {
            roles.add(BuiltInRole.SubordinateRole.VAPP_CONTRIBUTOR);
        }
        if (buckets.stream().anyMatch(bucketInfo -> bucketInfo.getBucketType().equals(BucketType.CATALOG))) {
            roles.add(BuiltInRole.SubordinateRole.CATALOG_CONTRIBUTOR);
        }
        return roles;
    }

    @Override
    protected String getActionName() {
        // This name becomes the key for this action's status in the task metadata.
        return SUBORDINATE_ROLE_ACTION_NAME;
    }

}
