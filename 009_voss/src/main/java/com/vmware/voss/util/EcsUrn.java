package com.vmware.voss.util;

/**
 * An ECS IAM URN, e.g. "urn:ecs:iam::ns1:user/alice". Like an AWS ARN it has six ':'-separated
 * parts (urn, partition, service, region, account id, resource); the account id is the namespace.
 */
public final class EcsUrn {

   private static final String URN_PREFIX = "urn:";
   private static final int PART_COUNT = 6;
   private static final int ACCOUNT_ID_INDEX = 4;

   private final String accountId;

   private EcsUrn(String accountId) {
      this.accountId = accountId;
   }

   /**
    * The resource part may itself hold ':'. Text that is null, does not start with "urn:" or has
    * fewer than six parts throws IllegalArgumentException.
    */
   public static EcsUrn fromString(String urn) {
      if (urn == null || !urn.startsWith(URN_PREFIX)) {
         throw new IllegalArgumentException("Malformed URN - doesn't start with 'urn:': " + urn);
      }
      String[] parts = urn.split(":", PART_COUNT);
      if (parts.length < PART_COUNT) {
         throw new IllegalArgumentException("Malformed URN - not enough parts: " + urn);
      }
      return new EcsUrn(parts[ACCOUNT_ID_INDEX]);
   }

   /**
    * For "urn:ecs:iam::ns1:user/alice" this is "ns1".
    */
   public String getAccountId() {
      return accountId;
   }
}
