/*
 * Wraps one tenant setting, the pose-as permission, as one of two enum values.
 */
package com.vmware.voss.model;

public class TenantSetting {
    private PoseAsPermission poseAsPermission;

    /**
     * Private, so code outside the class must supply a permission through the public constructor.
     */
    private TenantSetting() {

    }

    public TenantSetting(PoseAsPermission poseAsPermission) {
        setPoseAsPermission(poseAsPermission);
    }

    public PoseAsPermission getPoseAsPermission() {
        return poseAsPermission;
    }

    public void setPoseAsPermission(PoseAsPermission poseAsPermission) {
        this.poseAsPermission = poseAsPermission;
    }

    public enum PoseAsPermission {
        DISALLOW("DISALLOW"),
        FULL_PERMISSION("FULL_PERMISSION");

        /**
         * Holds the same text as the constant's name, so getName and name() agree, as in
         * "DISALLOW".
         */
        private String name;

        PoseAsPermission(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
