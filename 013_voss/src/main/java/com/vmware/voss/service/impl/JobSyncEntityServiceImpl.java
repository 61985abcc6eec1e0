/*
 * Pages through stored per-entity sync records for one job, limited to the given entity ids and
 * the current platform. A caller-supplied filter and order are checked against the "jobSyncEntity"
 * schema first. The matching rows are converted into JobSyncEntity results with the repository's
 * total count.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.data.model.EntitySyncInfo;
import com.vmware.voss.data.query.QuerySpecBuilder;
import com.vmware.voss.data.repository.EntitySyncInfoRepository;
import com.vmware.voss.data.util.DataServiceUtils;
import com.vmware.voss.data.util.FilterUtils;
import com.vmware.voss.model.Page;
import com.vmware.voss.param.PageBuilder;
import com.vmware.voss.param.PageOptions;
import com.vmware.voss.quartz.converter.JobSyncEntityConverter;
import com.vmware.voss.quartz.model.JobSyncEntity;
import com.vmware.voss.quartz.service.JobSyncEntityService;
import com.vmware.voss.service.SchemaService;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@Service
public class JobSyncEntityServiceImpl implements JobSyncEntityService {
   private static final Logger logger = LoggerFactory.getLogger(JobSyncEntityServiceImpl.class);
   @Autowired
   protected EntitySyncInfoRepository entitySyncInfoRepository;

   @Autowired
   protected SchemaService schemaService;

   @Override
   public Page<JobSyncEntity> getJobSyncEntityPage(PageOptions options, String jobName, List<String> entityIds) {
      // The empty-list check comes before schema validation, so an invalid filter is not rejected
      // when there are no ids.
      if (entityIds.isEmpty()) {
         if (logger.isDebugEnabled()) {
            logger.debug("The synchronized entities of job name {} from DB is empty", jobName);
         }
         return PageBuilder.emptyPage(options.getOffset(), options.getLimit());
      }
      schemaService.validate("jobSyncEntity", options.getFilter(), options.getOrder());
      // A blank order is passed as null rather than an empty string.
      Pageable pageable = DataServiceUtils
            .getPageRequest(StringUtils.isBlank(options.getOrder()) ? null : options.getOrder(),
                  options.getOffset(), options.getLimit());
      // The caller's filter is combined with three fixed conditions: job name, entity id in the
      // list, and current platform. A filter therefore cannot reach other jobs or platforms.
      Specification querySpec = new QuerySpecBuilder(
            FilterUtils.getFilterSpec(options.getFilter(),
                  FilterUtils.matches("jobName", jobName),
                  FilterUtils.in("entityId", entityIds),
                  FilterUtils.matches("platform", ContextHolder.getPlatformName())
            ))
            .build();
      org.springframework.data.domain.Page<EntitySyncInfo> entities = entitySyncInfoRepository
            .findAll(querySpec, pageable);
      // The total comes from the repository page, so it counts all matches, not just the rows on
      // this page.
      return new PageBuilder(
            entities.stream().map(JobSyncEntityConverter::fromPOToGlobalBucketSyncInfo).collect(Collectors.toList()))
            .offset(options.getOffset()).limit(options.getLimit()).total(entities.getTotalElements()).build();
   }
}
