/*
 * Builds a credential for anonymous access by pairing an AnonymousUser with an anonymous
 * StorageUser. Both are made from the given anonymous id.
 */
package com.vmware.voss.service;

import com.vmware.voss.model.internal.AnonymousUser;
import com.vmware.voss.model.internal.StorageUser;

public class AnonymousCredentialBuilder extends CredentialBuilder {
    
    public AnonymousCredentialBuilder(String anonymousId, String anonymousUser) {
        super(new AnonymousUser(anonymousId, anonymousUser), StorageUser.createAnonymous(anonymousId));
    }
}
