/*
 * Builds VCSP catalog descriptors from stored objects. getItemDescriptor turns OVF, OVA and ISO
 * objects into CatalogItems, attaching to each OVF the VMDKs that sit beside it.
 * getEndpointDescriptor wraps those items in a CatalogLib. Each item's description is an MD5 of
 * its name and file etags, and the library's md5 metadata hashes the endpoint name with those
 * descriptions, so an etag change in any included file changes both. The single enum INSTANCE
 * holds no state.
 */
package com.vmware.voss.service;

import com.vmware.voss.model.CatalogFileType;
import com.vmware.voss.model.CatalogItem;
import com.vmware.voss.model.CatalogLib;
import com.vmware.voss.model.s3.ObjectBriefEx;
import com.vmware.voss.model.s3.ObjectRef;
import com.vmware.voss.util.Crypto;
import com.vmware.voss.util.UriHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

public enum VcspDescriptorFactory {

   INSTANCE;

   private static final String DELIMITER = "/";

   /**
    * Each call sets a fresh random UUID id and the current time as created, so for unchanged input
    * only version and the md5 value repeat across calls. The md5 is built from the item
    * descriptions that setItemSpec fills in.
    */
   public CatalogLib getEndpointDescriptor(String endpoint, List<CatalogItem> descriptors, String waterMark) {
      CatalogLib epDesc = new CatalogLib();

      epDesc.setName(endpoint);
      epDesc.setCreated(new Date());
      epDesc.setItemsHref("items.json");

      epDesc.setId("urn:uuid:" + UUID.randomUUID());
      epDesc.setVersion(waterMark);
      epDesc.setVcspVersion("1");

      CatalogLib.Capabilities capabilities = new CatalogLib.Capabilities();
      epDesc.setCapabilities(capabilities);

      CatalogLib.CatalogMetadata md = new CatalogLib.CatalogMetadata();
      md.setType(CatalogLib.MetadataType.STRING);
      md.setDomain(CatalogLib.MetadataDomain.SYSTEM);
      md.setVisibility(CatalogLib.MetadataVisibility.READONLY);
      md.setKey("md5");

      String md5Value = calculateItemsMd5(endpoint, descriptors);

      md.setValue(md5Value);
      epDesc.setMetadata(new CatalogLib.CatalogMetadata[]{md});

      return epDesc;
   }

   /**
    * Keys other than .ovf, .ova and .iso, VMDKs among them, produce no item of their own; .ova and
    * .iso both get the ISO-extension type. The version is looked up by the raw, unencoded key and
    * defaults to "1".
    */
   public List<CatalogItem> getItemDescriptor(List<? extends ObjectRef> objects, Map<String, String> versions) {
      if (objects == null || objects.isEmpty()) {
         return Collections.emptyList();
      }

      List<CatalogItem> catalogItems = new ArrayList<>();

      for (ObjectRef obj : objects) {
         CatalogItem item = null;

         if (CatalogFileType.isOvf(obj.getKey())) {
            item = new CatalogItem("vcsp" + CatalogFileType.OVF.ext());
         } else if (CatalogFileType.isOva(obj.getKey()) || CatalogFileType.isIso(obj.getKey())) {
            item = new CatalogItem("vcsp" + CatalogFileType.ISO.ext());
         }

         if (item != null) {
            String version = versions.getOrDefault(obj.getKey(), "1");
            setItemSpec(objects, obj, item, version);
            catalogItems.add(item);
         }
      }

      return catalogItems;
   }

   /**
    * Example: key app1/app1.ovf gives name app1 and selfHref app1.json, and a root key disk.iso
    * gives name disk. Only the part before the first slash is kept, so a/b/c.ovf is named a.
    */
   private void setItemSpec(List<? extends ObjectRef> objects, ObjectRef obj, CatalogItem item, String version) {
      String key = UriHelper.encodeExcludeSlash(obj.getKey());

      String name = key;
      if (name.contains(DELIMITER)) {
         name = name.substring(0, name.indexOf('/'));
      } else if (name.contains(".")) {
         name = name.substring(0, name.lastIndexOf('.'));
      }

      item.setName(name);
      item.setCreated(new Date());
      item.setId("urn:uuid:" + UUID.randomUUID());
      item.setVersion(version);
      item.setSelfHref(name + ".json");

      StringBuilder fingerPrint = new StringBuilder(name);
      CatalogItem.CatalogFile file =  newCatalogFile(obj);
      fingerPrint.append(DELIMITER).append(file.getEtag());
      item.getFiles().add(file);

      String appName = name;

      // A foldered OVF gets only the VMDKs under the same top folder (app1/disk1.vmdk but not
      // app2/disk1.vmdk); a root-level OVF gets every root-level VMDK. They are added in list
      // order, which also fixes the fingerprint order.
      if (key.endsWith(CatalogFileType.OVF.ext())) {
         final List<ObjectRef> vmdkFiles = objects.stream()
               .filter(o -> {
                  String k = UriHelper.encodeExcludeSlash(o.getKey());
                  return (key.contains(DELIMITER) ? k.startsWith(appName + DELIMITER) : !k.contains(DELIMITER)) && k.endsWith(CatalogFileType.VMDK.ext());
               }).collect(Collectors.toList());

         for (final ObjectRef vmdkFile : vmdkFiles) {
            CatalogItem.CatalogFile vmdkCatalogFile = newCatalogFile(vmdkFile);
            fingerPrint.append(DELIMITER).append(vmdkCatalogFile.getEtag());
            item.getFiles().add(vmdkCatalogFile);
         }
      }

      // The hashed string for app1/app1.ovf with two disks is app1, then the OVF etag, then each
      // VMDK etag, joined by slashes.
      item.setDescription(Crypto.md5(fingerPrint.toString()));
   }

   /**
    * Appends each item's description after the endpoint name in list order, so reordering the same
    * items changes the result.
    */
   private String calculateItemsMd5(final String endpointName, final List<CatalogItem> items) {
      StringBuilder fingerPrint = new StringBuilder(endpointName);
      items.forEach(
            item -> fingerPrint.append(DELIMITER).append(item.getDescription())
      );
      return Crypto.md5(fingerPrint.toString());
   }

   private CatalogItem.CatalogFile newCatalogFile(final ObjectRef obj) {
      final String key = UriHelper.encodeExcludeSlash(obj.getKey());
      CatalogItem.CatalogFile catalogFile = new CatalogItem.CatalogFile();
      // indexOf returns -1 for a root key, so the full key is kept; app1/disk1.vmdk gives
      // disk1.vmdk.
      String shortName = key.substring(key.indexOf('/') + 1);
      catalogFile.setName(shortName);
      // Each object must be an ObjectBriefEx, or this cast throws ClassCastException.
      catalogFile.setSize(((ObjectBriefEx) obj).getSize());
      catalogFile.setEtag(((ObjectBriefEx) obj).getEtag());
      catalogFile.setHrefs(new String[]{key});

      return catalogFile;
   }
}
