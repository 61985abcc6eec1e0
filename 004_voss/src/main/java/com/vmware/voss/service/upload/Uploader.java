/*
 * Declares a single upload operation that takes a target path, a name, upload metadata and a
 * storage user credential, reporting failures as IOException.
 */
package com.vmware.voss.service.upload;

import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.service.impl.upload.UploadMeta;

import java.io.IOException;

/** Actual upload code **/
public interface Uploader {
   void upload(String path,
                 String name,
                 UploadMeta uploadmeta,
                 StorageUserCredential userCredential) throws IOException;
}
