/*
 * Keeps a tenant's onboarding timeline in two shapes: the stored OnboardTimeline row, whose extra
 * data (history entries, the cleanBeforeReady flag, the purging marker, the create-account request
 * id and the task id) is kept as key/value tags, and the TenantOnboardTimeline view handed to
 * callers. populateTimeline reads those tags back into the view, and populateOnboardTimeline
 * rebuilds the whole tag list from a view before each save. The tenant record points at its
 * current timeline through its onboard timeline id, which is reset to 0 when a timeline is
 * deactivated and set to the new row's id on creation. State changes go through transferTimeline,
 * which records the state being left as a history entry before setting the new one.
 */
package com.vmware.voss.service.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.data.model.EntityTag;
import com.vmware.voss.data.model.OnboardTimeline;
import com.vmware.voss.data.model.TenantInfo;
import com.vmware.voss.data.repository.OnboardTimelineRepository;
import com.vmware.voss.data.repository.TenantInfoRepository;
import com.vmware.voss.i18n.MessageBundle;
import com.vmware.voss.model.AccountAction;
import com.vmware.voss.model.AccountFlow;
import com.vmware.voss.model.AccountHistory;
import com.vmware.voss.model.AccountState;
import com.vmware.voss.model.TenantOnboardTimeline;
import com.vmware.voss.model.internal.StateTransfer;
import com.vmware.voss.service.OnboardTimelineService;
import com.vmware.voss.util.AmazonUtil;
import com.vmware.voss.util.SerializationUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
public class OnboardTimelineServiceImpl implements OnboardTimelineService {

    private static final Logger logger = LoggerFactory.getLogger(OnboardTimelineServiceImpl.class);
    /**
     * History tag keys are this prefix followed by the entry's status, e.g. status READY gives key
     * "historyREADY"; getAccountHistories selects every tag whose key starts with the prefix.
     */
    private static final String TAG_KEY_HISTORY_PREFIX = "history";
    public static final String TAG_KEY_HISTORY = TAG_KEY_HISTORY_PREFIX + "%s";
    /**
     * Unlike the history key, these keys are matched by exact equality in the tag readers below.
     */
    private static final String TAG_KEY_CLEAN_BEFORE_READY_PREFIX = "cleanBeforeReady";
    private static final String TAG_KEY_PURGING = "purging";
    private static final String TAG_KEY_CREATE_ACCOUNT_REQUEST_ID_PREFIX = "createAccountRequestId";
    private static final String TAG_TASK_ID_PREFIX = "taskId";

    @Autowired
    private OnboardTimelineRepository timelineRepository;
    @Autowired
    private TenantInfoRepository tenantInfoRepository;

    /**
     * Returns null when the tenant is missing, its timeline id is null or 0 (0 is what
     * setTimelineInactive stores), the row is missing, or the row is inactive, because
     * populateTimeline yields null for inactive rows.
     */
    @Override
    @Transactional
    public TenantOnboardTimeline getTimeline(String tenantId) {
        Optional<TenantInfo> tenantInfo = tenantInfoRepository.findById(tenantId);
        Long timelineId = tenantInfo.map(TenantInfo::getOnboardTimelineId).orElse(null);
        if (timelineId == null || timelineId == 0L) {
            return null;
        }
        Optional<OnboardTimeline> timeline = timelineRepository.findById(timelineId);
        return timeline.map(this::populateTimeline).orElse(null);
    }

    /**
     * True only when some active timeline on the current platform for this account belongs to a
     * tenant other than tenantId; no active timelines, or only the tenant's own, gives false.
     */
    @Override
    public boolean validateAccountSharedByOthers(String tenantId, String accountId) {
        List<OnboardTimeline> timelines = listActiveTimelineByAccountId(accountId);
        if (CollectionUtils.isEmpty(timelines)) {
            return false;
        }
        return timelines.stream().anyMatch(timeline -> !timeline.getTenantId().equals(tenantId));
    }

    @Override
    public List<OnboardTimeline> listActiveTimelineByAccountId(String accountId) {
        // The platform comes from ContextHolder, so results are limited to the platform of the
        // current context.
        return timelineRepository.findByAccountIdAndPlatformAndActiveTrue(accountId,
                ContextHolder.getPlatformType());
    }

    @Override
    public List<TenantOnboardTimeline> listActiveTimelines() {
        List<OnboardTimeline> onboardTimelines = timelineRepository.findByPlatformAndActiveTrue(
                ContextHolder.getPlatformType());
        if (CollectionUtils.isEmpty(onboardTimelines)) {
            return Collections.emptyList();
        }
        return onboardTimelines.stream().map(this::populateTimeline).collect(Collectors.toList());
    }

    /**
     * Deactivates the tenant's current timeline, if one exists, then creates a new one in DISABLED
     * state. When an old timeline exists, setTimelineInactive sets enabled to false on this same
     * tenantInfo object, and createTimeline then keeps that value, so the tenant ends up disabled;
     * with no old timeline, the enabled flag is left as it was.
     */
    @Transactional
    public TenantOnboardTimeline clearAndCreateTimeline(TenantInfo tenantInfo,
                                                        String accountId, String email,
                                                        AccountFlow accountFlow,
                                                        boolean cleanBeforeReady) {
        if (tenantInfo == null) {
            return null;
        }

        TenantOnboardTimeline timeline = getTimeline(tenantInfo.getId());
        setTimelineInactive(timeline, tenantInfo);
        return createTimeline(tenantInfo, accountId, email, accountFlow, AccountState.DISABLED, cleanBeforeReady);
    }

    /**
     * A null transfer returns null before anything is written. The new timeline starts DISABLED,
     * so a transfer whose new state is DISABLED is ignored by transferTimeline; a null tenantInfo
     * yields a null timeline, which transferTimeline passes back as null.
     */
    @Transactional
    @Override
    public TenantOnboardTimeline createAndTransferTimeline(TenantInfo tenantInfo, String accountId, String email,
                                                           StateTransfer transfer, boolean cleanBeforeReady) {
        if (transfer == null) {
            return null;
        }

        TenantOnboardTimeline timeline = clearAndCreateTimeline(tenantInfo, accountId, email, transfer.getFlow(),
                cleanBeforeReady);
        return transferTimeline(timeline, transfer);
    }

    /**
     * Mutates the caller's TenantInfo before saving, so the caller sees the new enabled flag and
     * timeline id afterward.
     */
    private TenantInfo saveTenantInfo(TenantInfo tenantInfo, Long timelineId, boolean enabled) {
        tenantInfo.setEnabled(enabled);
        tenantInfo.setOnboardTimelineId(timelineId);
        tenantInfo.setLastModifiedDate(new Date());
        return tenantInfoRepository.save(tenantInfo);
    }

    /**
     * Ids that are null, zero or negative count as unsaved, so populateOnboardTimeline leaves the
     * entity id unset for them.
     */
    private boolean validateTimelineId(Long timelineId) {
        return timelineId != null && timelineId > 0;
    }

    /**
     * Marks the caller's view inactive, saves it, then disables the tenant and unlinks it with
     * timeline id 0, so a later getTimeline for this tenant returns null. Returns false without
     * writing anything if either argument is null.
     */
    @Transactional
    @Override
    public boolean setTimelineInactive(TenantOnboardTimeline timeline, TenantInfo tenantInfo) {
        if (timeline == null || tenantInfo == null) {
            return false;
        }

        timeline.setActive(false);
        OnboardTimeline timelineDB = populateOnboardTimeline(timeline);
        timelineRepository.save(timelineDB);
        saveTenantInfo(tenantInfo, 0L, false);

        return true;
    }

    /**
     * state must not be null because its name is stored as the status. saveAndFlush runs first so
     * the generated id exists before it is linked on the tenant record.
     */
    @Transactional
    public TenantOnboardTimeline createTimeline(TenantInfo tenantInfo, String accountId, String email,
                                                AccountFlow accountFlow, AccountState state, boolean cleanBeforeReady) {
        if (tenantInfo == null) {
            return null;
        }
        OnboardTimeline timeline = populateCreateOnboardTimeline(tenantInfo.getId(), accountId, email, accountFlow,
                state.name(), cleanBeforeReady);
        timeline = timelineRepository.saveAndFlush(timeline);
        saveTenantInfo(tenantInfo, timeline.getId(), tenantInfo.isEnabled());
        return populateTimeline(timeline);
    }

    /**
     * Has three outcomes: an ignored transfer returns the timeline unchanged; READY to ENABLED is
     * applied in memory only; any other transfer is applied and saved. Example: a READY timeline
     * with a READY to ENABLED transfer passes the validity check (READY differs from ENABLED, and
     * the ABNORMAL rule does not apply to this pair), gains the history entry (READY,
     * ENABLE_TENANT, its last-modified date), becomes ENABLED, and nothing is written.
     */
    @Override
    public TenantOnboardTimeline transferTimeline(TenantOnboardTimeline timeline, StateTransfer transfer) {
        if (validateInvalidTransfer(timeline, transfer)) {
            return timeline;
        }

        if (validateNotSaveToDB(transfer)) {
            // The action is overwritten before populateTransfer so the history entry records
            // ENABLE_TENANT whatever action the caller supplied.
            transfer.setAction(AccountAction.ENABLE_TENANT);
            populateTransfer(timeline, transfer);
            return timeline;
        }

        populateTransfer(timeline, transfer);
        OnboardTimeline dbTimeline = populateOnboardTimeline(timeline);
        timelineRepository.saveAndFlush(dbTimeline);
        return timeline;
    }

    private boolean validateNotSaveToDB(StateTransfer transfer) {
        //A READY to ENABLED transfer is only recorded on the timeline's status and is not saved to DB
        return AccountState.READY.equals(transfer.getOldState()) &&
                AccountState.ENABLED.equals(transfer.getNewState());
    }

    /**
     * Skips the transfer when either argument is null, when the target equals the current status,
     * or when health is ABNORMAL, unless the transfer is READY to ENABLED.
     */
    private boolean validateInvalidTransfer(TenantOnboardTimeline timeline, StateTransfer transfer) {
        return timeline == null || transfer == null ||
                timeline.getAccountStatus().equals(transfer.getNewState()) ||
                ((TenantOnboardTimeline.AccountHealth.ABNORMAL == timeline.getAccountHealth()) &&
                !validateNotSaveToDB(transfer));
    }

    /**
     * The history entry records the state being left, paired with the timeline's last-modified
     * date rather than the current time; the caller's view is changed in place.
     */
    private void populateTransfer(TenantOnboardTimeline timeline, StateTransfer transfer) {
        AccountHistory accountHistory = new AccountHistory(
                AccountState.valueOf(timeline.getAccountStatus().name()),
                transfer.getAction(),
                timeline.getLastModifiedDate());
        List<AccountHistory> accountHistories = timeline.getAccountHistories();
        accountHistories.add(accountHistory);
        timeline.setAccountHistories(accountHistories);
        timeline.setAccountStatus(transfer.getNewState());
    }

    /**
     * When AmazonUtil recognises accountId as a create-account request id, it is stored as a tag
     * and the account id column stays unset. A new row has no history tags yet.
     */
    private OnboardTimeline populateCreateOnboardTimeline(String tenantId, String accountId,
                                                          String email, AccountFlow accountFlow, String status,
                                                          boolean cleanBeforeReady) {
        OnboardTimeline newTimeline = new OnboardTimeline();
        newTimeline.setTenantId(tenantId);
        List<EntityTag> tags = new ArrayList<>();
        if (AmazonUtil.isCreateAccountRequestId(accountId)) {
            tags.add(new EntityTag(TAG_KEY_CREATE_ACCOUNT_REQUEST_ID_PREFIX, accountId));
        } else {
            newTimeline.setAccountId(accountId);
        }
        newTimeline.setAccountEmail(email);
        newTimeline.setAccountFlow(accountFlow);
        newTimeline.setCreationDate(new Date());
        newTimeline.setLastModified(new Date());
        newTimeline.setPlatform(ContextHolder.getPlatformType());
        newTimeline.setStatus(status);
        tags.add(new EntityTag(TAG_KEY_CLEAN_BEFORE_READY_PREFIX, String.valueOf(cleanBeforeReady)));
        newTimeline.setTags(tags);
        newTimeline.setActive(true);
        return newTimeline;
    }

    /**
     * Tags are rebuilt from the view's fields alone, so a stored tag outside the history,
     * cleanBeforeReady, purging, request id and task id keys is not carried over. lastModified is
     * always now, and the platform is taken from the context, not from the view.
     */
    private OnboardTimeline populateOnboardTimeline(TenantOnboardTimeline timeline) {
        if (timeline == null) {
            return null;
        }

        OnboardTimeline newTimeline = new OnboardTimeline();
        if (validateTimelineId(timeline.getId())) {
            newTimeline.setId(timeline.getId());
        }
        newTimeline.setTenantId(timeline.getTenantId());
        newTimeline.setAccountId(timeline.getAccountId());
        newTimeline.setAccountEmail(timeline.getAccountEmail());
        newTimeline.setAccountFlow(timeline.getAccountFlow());
        newTimeline.setActive(timeline.isActive());
        newTimeline.setCreationDate(timeline.getCreationDate());
        newTimeline.setLastModified(new Date());
        newTimeline.setPlatform(ContextHolder.getPlatformType());
        newTimeline.setStatus(timeline.getAccountStatus().name());
        List<EntityTag> tags = new ArrayList<>();
        List<EntityTag> historyTags = getHistoryTags(timeline.getAccountHistories());
        if (!CollectionUtils.isEmpty(historyTags)) {
            tags.addAll(historyTags);
        }
        tags.add(new EntityTag(TAG_KEY_CLEAN_BEFORE_READY_PREFIX, String.valueOf(timeline.isCleanBeforeReady())));
        // Only PURGING health is persisted, as a tag; other health values are not written.
        if (timeline.getAccountHealth() == TenantOnboardTimeline.AccountHealth.PURGING) {
            tags.add(new EntityTag(TAG_KEY_PURGING, Boolean.TRUE.toString()));
        }
        if (Strings.isNotBlank(timeline.getCreateAccountRequestId())) {
            tags.add(new EntityTag(TAG_KEY_CREATE_ACCOUNT_REQUEST_ID_PREFIX, timeline.getCreateAccountRequestId()));
        }
        if (Strings.isNotBlank(timeline.getTaskId())) {
            tags.add(new EntityTag(TAG_TASK_ID_PREFIX, timeline.getTaskId()));
        }
        newTimeline.setTags(tags);
        return newTimeline;
    }

    /**
     * Returns the view re-read from the saved row, which is null when the timeline was inactive,
     * because populateTimeline rejects inactive rows.
     */
    @Override
    public TenantOnboardTimeline updateTimeline(TenantOnboardTimeline timeline) {
        OnboardTimeline timelineDB = populateOnboardTimeline(timeline);
        if (timelineDB == null) {
            return null;
        }
        return populateTimeline(timelineRepository.saveAndFlush(timelineDB));
    }

    /**
     * A blank status gives a null account status; a non-blank one must be an AccountState constant
     * name, or valueOf throws IllegalArgumentException.
     */
    public TenantOnboardTimeline populateTimeline(OnboardTimeline onboardingInfo) {
        if (onboardingInfo == null || !onboardingInfo.isActive()) {
            return null;
        }

        TenantOnboardTimeline tenantOnboardTimeline = new TenantOnboardTimeline();
        tenantOnboardTimeline.setId(onboardingInfo.getId());
        tenantOnboardTimeline.setTenantId(onboardingInfo.getTenantId());
        tenantOnboardTimeline.setAccountId(onboardingInfo.getAccountId());
        tenantOnboardTimeline.setAccountFlow(onboardingInfo.getAccountFlow());
        tenantOnboardTimeline.setAccountEmail(onboardingInfo.getAccountEmail());

        List<AccountHistory> accountHistories = getAccountHistories(onboardingInfo.getTags());
        // Histories are set only when some exist, otherwise the view keeps its default list.
        if (!CollectionUtils.isEmpty(accountHistories)) {
            tenantOnboardTimeline.setAccountHistories(accountHistories);
        }

        tenantOnboardTimeline.setCleanBeforeReady(getCleanBeforeReadyFromTags(onboardingInfo.getTags()));

        if (isPurging(onboardingInfo.getTags())) {
            tenantOnboardTimeline.setAccountHealth(TenantOnboardTimeline.AccountHealth.PURGING);
        }

        String taskId = getTaskId(onboardingInfo.getTags());
        if (Strings.isNotBlank(taskId)) {
            tenantOnboardTimeline.setTaskId(taskId);
        }

        tenantOnboardTimeline.setAccountStatus(Strings.isNotBlank(onboardingInfo.getStatus())
                ? AccountState.valueOf(onboardingInfo.getStatus())
                : null);

        tenantOnboardTimeline.setActive(onboardingInfo.isActive());
        tenantOnboardTimeline.setCreationDate(onboardingInfo.getCreationDate());
        tenantOnboardTimeline.setLastModifiedDate(onboardingInfo.getLastModified());
        tenantOnboardTimeline.setCreateAccountRequestId(getCreateAccountRequestId(onboardingInfo.getTags()));

        return tenantOnboardTimeline;
    }

    private String getTaskId(List<EntityTag> tags) {
        if (CollectionUtils.isEmpty(tags)) {
            return null;
        }
        // If several tags share a key, the first in list order wins; the other tag readers behave
        // the same way.
        Optional<EntityTag> entityTag = tags.stream().filter(tag -> tag.getKey().equals(TAG_TASK_ID_PREFIX))
                .findFirst();
        return entityTag.map(EntityTag::getValue).orElse(null);
    }

    private boolean getCleanBeforeReadyFromTags(List<EntityTag> tags) {
        if (CollectionUtils.isEmpty(tags)) {
            return false;
        }
        Optional<EntityTag> entityTag = tags.stream()
                .filter(tag -> tag.getKey().equals(TAG_KEY_CLEAN_BEFORE_READY_PREFIX))
                .findFirst();
        // A missing tag, or any value other than "true" ignoring case, reads as false.
        return entityTag.map(tag-> Boolean.parseBoolean(tag.getValue())).orElse(Boolean.FALSE);
    }

    private boolean isPurging(List<EntityTag> tags) {
        if (CollectionUtils.isEmpty(tags)) {
            return false;
        }
        Optional<EntityTag> entityTag = tags.stream()
                .filter(tag -> tag.getKey().equals(TAG_KEY_PURGING))
                .findFirst();
        return entityTag.map(tag-> Boolean.parseBoolean(tag.getValue())).orElse(Boolean.FALSE);
    }

    private String getCreateAccountRequestId(List<EntityTag> tags) {
        if (CollectionUtils.isEmpty(tags)) {
            return null;
        }
        Optional<EntityTag> entityTag = tags.stream()
                .filter(tag -> tag.getKey().equals(TAG_KEY_CREATE_ACCOUNT_REQUEST_ID_PREFIX))
                .findFirst();
        return entityTag.map(EntityTag::getValue).orElse(null);
    }

    private List<EntityTag> getHistoryTags(List<AccountHistory> accountHistories) {
        if (CollectionUtils.isEmpty(accountHistories)) {
            return Collections.emptyList();
        }
        return accountHistories.stream()
                .map(this::getHistoryTag)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Returns null for a null history or an empty status, and also when serialization fails after
     * logging; getHistoryTags drops these nulls, so such an entry is lost from the row on the next
     * save.
     */
    private EntityTag getHistoryTag(AccountHistory accountHistory) {
        if (accountHistory == null || StringUtils.isEmpty(accountHistory.getStatus())) {
            return null;
        }
        try {
            return new EntityTag(String.format(TAG_KEY_HISTORY, accountHistory.getStatus()),
                    SerializationUtils.serialize(accountHistory));
        } catch (JsonProcessingException e) {
            logger.error(MessageBundle.INSTANCE.get("HISTORY_INFO_SERIALIZE_ERROR", accountHistory.toString()));
        }
        return null;
    }

    /**
     * Entries that fail to deserialize are dropped, and the rest are sorted by date, oldest first.
     */
    private List<AccountHistory> getAccountHistories(List<EntityTag> tags) {
        if (CollectionUtils.isEmpty(tags)) {
            return Collections.emptyList();
        }
        List<EntityTag> histories = tags.stream()
                .filter(tag -> tag.getKey().startsWith(TAG_KEY_HISTORY_PREFIX))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(histories)) {
            return Collections.emptyList();
        }
        return histories.stream()
                .map(this::getAccountHistory)
                .filter(Objects::nonNull)
                .sorted(Comparator.comparing(AccountHistory::getDate))
                .collect(Collectors.toList());
    }

    /**
     * A deserialization failure is logged and returns null so that one bad tag does not fail the
     * whole read.
     */
    private AccountHistory getAccountHistory(EntityTag historyInfo) {
        if (historyInfo == null) {
            return null;
        }
        try {
            return SerializationUtils.deserialize(historyInfo.getValue(), AccountHistory.class);
        } catch (IOException e) {
            logger.error(MessageBundle.INSTANCE.get("HISTORY_INFO_DESERIALIZE_ERROR", e.getMessage()));
        }
        return null;
    }
}
