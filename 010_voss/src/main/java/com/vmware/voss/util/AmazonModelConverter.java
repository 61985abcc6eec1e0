/*
 * Static helpers that map Amazon SDK objects (IAM users and access keys, organizational units, and
 * KMS key and alias listings) into the service's own models. AmazonUtil supplies the name, path
 * and ARN parsing. The KMS conversion merges two listings: keys first, then aliases matched onto
 * them, plus the aws/s3 alias when no key already carries it.
 */
package com.vmware.voss.util;

import com.amazonaws.services.identitymanagement.model.AccessKey;
import com.amazonaws.services.identitymanagement.model.User;
import com.amazonaws.services.kms.model.AliasListEntry;
import com.amazonaws.services.kms.model.KeyListEntry;
import com.amazonaws.services.kms.model.ListAliasesResult;
import com.amazonaws.services.kms.model.ListKeysResult;
import com.amazonaws.services.organizations.model.OrganizationalUnit;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.model.KmsKey;
import com.vmware.voss.model.ListKmsKeysResult;
import com.vmware.voss.model.S3Credential;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.internal.StorageTenant;
import com.vmware.voss.model.internal.StorageUser;
import com.vmware.voss.model.internal.UserMapping;

import java.util.List;

public class AmazonModelConverter {

    // restrict access to constructor
    private AmazonModelConverter() {
    }

    /**
     * A null user gives null. The role is tenant admin when either AmazonUtil's name rule matches
     * or the caller passes isAdminUser. The account id is parsed from the user's ARN, and the
     * display name comes from the decoded IAM path.
     */
    public static StorageUser toStorageUser(User user, boolean isAdminUser) {
        if (user == null) {
            return null;
        }

        final StorageUser storageUser = new StorageUser();
        storageUser.setActive(Boolean.TRUE);
        storageUser.setUserId(user.getUserName());
        storageUser.setPlatformUserId(user.getUserId());
        storageUser.setDisplayName(AmazonUtil.getDecodedPath(user.getPath()));
        storageUser.setUserRole(AmazonUtil.isTenantAdmin(user.getUserName()) || isAdminUser
                ? TenantUser.Role.TENANT_ADMIN : TenantUser.Role.TENANT_USER);
        storageUser.setPlatformTenantId(AmazonUtil.getAccountIdFromArn(user.getArn()));
        return storageUser;
    }

    /**
     * Credentials built from IAM access keys are marked user-type and immutable, and are owned by
     * the key's IAM user name.
     */
    public static S3Credential toS3Credential(AccessKey accessKey) {
        final S3Credential s3Credential = S3Credential.fromAccessKey(accessKey);
        s3Credential.setType(S3Credential.S3CredentialType.USER);
        s3Credential.setImmutable(true);
        s3Credential.setOwner(accessKey.getUserName());
        return s3Credential;
    }

    /**
     * Only the unit name carries over, as the group id. The group name is empty and active is the
     * string form of true.
     */
    public static StorageTenant toStorageTenantModel(OrganizationalUnit organizationalUnit) {
        if (organizationalUnit == null) {
            return null;
        }

        StorageTenant storageTenant = new StorageTenant();
        storageTenant.setGroupId(organizationalUnit.getName());
        storageTenant.setGroupName("");
        storageTenant.setActive(Boolean.TRUE.toString());
        return storageTenant;
    }

    /**
     * A null key listing gives an empty result, not null. Each key entry becomes a KmsKey built
     * from its ARN and id.
     */
    public static ListKmsKeysResult toListKmsKeysResult(ListKeysResult listKeysResult, ListAliasesResult listAliasesResult) {
        ListKmsKeysResult listKmsKeysResult = new ListKmsKeysResult();
        if (listKeysResult == null) {
            return listKmsKeysResult;
        }

        List<KmsKey> keys = listKmsKeysResult.getKeys();
        listKeysResult.getKeys().forEach((KeyListEntry entry) ->
                keys.add(new KmsKey(entry.getKeyArn(), entry.getKeyId(), entry.getKeyArn())));

        // Without an alias listing the keys keep no alias. Otherwise each key takes the first
        // alias whose target key id equals its own, trimmed by AmazonUtil.
        if (listAliasesResult != null) {
            List<AliasListEntry> aliasListEntries = listAliasesResult.getAliases();
            // If the key has user-defined alias, use it
            keys.forEach(key -> aliasListEntries.stream().filter(aliasListEntry ->
                    key.getKeyId().equals(aliasListEntry.getTargetKeyId())).findFirst()
                    .ifPresent(alias -> key.setAlias(AmazonUtil.subKmsKeyAliasName(alias.getAliasName()))));

            // check if aws/s3 exists in kms keys
            boolean awsS3Exist = keys.stream().anyMatch(key -> "aws/s3".equals(key.getAlias()));
            // If no key ended up with alias aws/s3, the entry named alias/aws/s3 is appended as an
            // extra key built from its alias ARN. For example, keys K1 and K2 with no aws/s3
            // alias, plus an alias list that contains alias/aws/s3, give three keys.
            if (!awsS3Exist) {
                aliasListEntries.stream().filter(aliasListEntry ->
                        "alias/aws/s3".equals(aliasListEntry.getAliasName())).findFirst()
                        .ifPresent(aliasListEntry ->
                                keys.add(new KmsKey(aliasListEntry.getAliasArn(), "aws/s3")));
            }
        }

        return listKmsKeysResult;
    }

    /**
     * The admin's canonical user id fills both the third and the last argument, and the platform
     * name is taken from the current ContextHolder.
     */
    public static UserMapping toUserMappingForAdmin(String vcdTenantId, StorageUser adminStorageUser) {
        return new UserMapping(vcdTenantId, adminStorageUser.getUserId(), adminStorageUser.getCanonicalUserId(),
                ContextHolder.getPlatformName(),
                adminStorageUser.getPlatformTenantId(), adminStorageUser.getPlatformUserId(), adminStorageUser.getCanonicalUserId());
    }
}
