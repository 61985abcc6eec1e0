/*
 * Converts a TenantAlias into EntityAliasInfo records. toEntityAliasInfoList walks every platform
 * entry: it emits a TENANT record when that platform's storage tenant id differs from the org id,
 * or when this is forced, and then one USER record per platform user. toEntityAliasInfoListLegacy
 * builds a single TENANT record keyed by a default platform and the org id. Both helpers are
 * static and keep no state.
 */
package com.vmware.voss.converter;

import com.vmware.voss.data.model.EntityAliasInfo;
import com.vmware.voss.data.model.EntityTag;
import com.vmware.voss.model.AliasType;
import com.vmware.voss.model.TenantAlias;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

public class EntityAliasConverter {
	private EntityAliasConverter() { }

	/**
	 * Output order follows the platforms map's iteration order, and within a platform the tenant
	 * record, if any, comes before that platform's user records. An empty platforms map gives an
	 * empty list.
	 */
	public static List<EntityAliasInfo> toEntityAliasInfoList(TenantAlias tenantAlias, boolean forceTenantAlias) {
		List<EntityAliasInfo> infos = new ArrayList<>();
		tenantAlias.getPlatforms().forEach((platform, platformAlias) -> {
			// only build tenant alias when it is not the same name
			if (forceTenantAlias || !platformAlias.getStorageTenantId().equals(tenantAlias.getOrgId())) {
				EntityAliasInfo tenantInfo = new EntityAliasInfo();
				tenantInfo.setId(tenantAlias.getEntityAliasInfoId(platform));
				tenantInfo.setAlias(platformAlias.getStorageTenantId());
				tenantInfo.setType(AliasType.TENANT);
				// Tags are set only when the platform has some, so an empty tag list leaves the
				// record's tags unset; each key is stored by its enum name.
				if (CollectionUtils.isNotEmpty(tenantAlias.getTags(platform))) {
					List<EntityTag> tags = tenantAlias.getTags(platform).stream()
							.map(tag -> new EntityTag(tag.getKey().name(), tag.getValue()))
							.collect(Collectors.toList());
					tenantInfo.setTags(tags);
				}
				infos.add(tenantInfo);
			}

			// User records are emitted even when the tenant record above was skipped.
			if (CollectionUtils.isNotEmpty(platformAlias.getUsers())) {
				platformAlias.getUsers().forEach(user -> {
					EntityAliasInfo userInfo = new EntityAliasInfo();
					userInfo.setId(user.getEntityAliasInfoId(platform, tenantAlias.getOrgId()));
					userInfo.setAlias(user.getEntityAliasInfoAlias(platformAlias.getStorageTenantId()));
					userInfo.setType(AliasType.USER);
					infos.add(userInfo);
				});
			}
		});
		return infos;
	}

	public static EntityAliasInfo toEntityAliasInfoListLegacy(TenantAlias tenantAlias, String defaultPlatform) {
		EntityAliasInfo tenantInfo = new EntityAliasInfo();
		tenantInfo.setType(AliasType.TENANT);
		// The id joins platform and org with a slash, so platform "p1" and org "o1" give "p1/o1".
		tenantInfo.setId(String.join("/", defaultPlatform, tenantAlias.getOrgId()));
		tenantInfo.setAlias(tenantAlias.getStorageTenantId(null));
		return tenantInfo;
	}

}
