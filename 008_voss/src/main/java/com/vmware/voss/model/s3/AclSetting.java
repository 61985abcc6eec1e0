/*
 * Carries one of three ways an ACL can be given: a full AccessControlPolicy, a CannedAcl, or a map
 * of header values. Each constructor fills only its own field and leaves the other two null, and
 * there are no setters. Callers learn which form was supplied by checking which getter returns
 * non-null.
 */
package com.vmware.voss.model.s3;

import com.vmware.voss.model.CannedAcl;

import java.util.Map;

public class AclSetting {
   private AccessControlPolicy aclPolicy;
   private CannedAcl cannedAcl;
   private Map<String, String> aclInHeader;
   
   public AclSetting(AccessControlPolicy aclPolicy) {
      this.aclPolicy = aclPolicy;
   }
   
   public AclSetting(CannedAcl cannedAcl) {
      this.cannedAcl = cannedAcl;
   }
   
   public AclSetting(Map<String, String> headers) {
      this.aclInHeader = headers;
   }

   public AccessControlPolicy getAclPolicy() {
      return aclPolicy;
   }

   public CannedAcl getCannedAcl() {
      return cannedAcl;
   }

   public Map<String, String> getAclInHeader() {
      return aclInHeader;
   }

}
