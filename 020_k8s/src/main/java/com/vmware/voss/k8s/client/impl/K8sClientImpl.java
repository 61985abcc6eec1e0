/*
 * Wraps a single Kubernetes ApiClient, built from a kubeconfig string when the object is
 * constructed, and exposes cluster operations on core resources, RBAC objects, CRDs, jobs and
 * Velero custom resources. The Velero resources go through GenericKubernetesApi under group
 * velero.io version v1, while core and RBAC resources use the typed generated APIs. The private
 * helpers create a new API wrapper on each call around the one shared client, so no other state is
 * kept between calls. Most list, get and delete methods turn failures into empty lists, null or
 * false, while the create and update methods raise VossException or OssException. Pod health can
 * be checked once against a listing or followed live through a watch.
 */
package com.vmware.voss.k8s.client.impl;

import com.google.gson.reflect.TypeToken;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.error.OssException;
import com.vmware.voss.error.VossException;
import com.vmware.voss.i18n.MessageBundle;
import com.vmware.voss.k8s.client.K8sClient;
import com.vmware.voss.k8s.data.model.error.PodStatusException;
import com.vmware.voss.k8s.data.model.velero.ServerStatusRequest;
import com.vmware.voss.k8s.data.model.velero.ServerStatusRequestList;
import com.vmware.voss.k8s.data.model.velero.backup.Backup;
import com.vmware.voss.k8s.data.model.velero.backup.BackupList;
import com.vmware.voss.k8s.data.model.velero.backup.DeleteBackupRequest;
import com.vmware.voss.k8s.data.model.velero.backup.DeleteBackupRequestList;
import com.vmware.voss.k8s.data.model.velero.backup.DeleteBackupRequestSpec;
import com.vmware.voss.k8s.data.model.velero.location.BackupStorageLocation;
import com.vmware.voss.k8s.data.model.velero.location.BackupStorageLocationList;
import com.vmware.voss.k8s.data.model.velero.restore.Restore;
import com.vmware.voss.k8s.data.model.velero.restore.RestoreList;
import com.vmware.voss.k8s.data.model.velero.schedule.Schedule;
import com.vmware.voss.k8s.data.model.velero.schedule.ScheduleList;
import com.vmware.voss.util.DateTimeHelper;

import io.kubernetes.client.common.KubernetesListObject;
import io.kubernetes.client.common.KubernetesObject;
import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.apis.ApiextensionsV1Api;
import io.kubernetes.client.openapi.apis.BatchV1Api;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.apis.RbacAuthorizationV1Api;
import io.kubernetes.client.openapi.apis.VersionApi;
import io.kubernetes.client.openapi.models.V1ClusterRole;
import io.kubernetes.client.openapi.models.V1ClusterRoleBinding;
import io.kubernetes.client.openapi.models.V1ConfigMap;
import io.kubernetes.client.openapi.models.V1ContainerState;
import io.kubernetes.client.openapi.models.V1CustomResourceDefinitionList;
import io.kubernetes.client.openapi.models.V1DeleteOptions;
import io.kubernetes.client.openapi.models.V1Job;
import io.kubernetes.client.openapi.models.V1Namespace;
import io.kubernetes.client.openapi.models.V1NamespaceList;
import io.kubernetes.client.openapi.models.V1NodeList;
import io.kubernetes.client.openapi.models.V1ObjectMeta;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1PodList;
import io.kubernetes.client.openapi.models.V1PodStatus;
import io.kubernetes.client.openapi.models.V1RoleBindingList;
import io.kubernetes.client.openapi.models.V1Secret;
import io.kubernetes.client.openapi.models.V1ServiceAccount;
import io.kubernetes.client.openapi.models.V1Status;
import io.kubernetes.client.openapi.models.V1StorageClassList;
import io.kubernetes.client.openapi.models.VersionInfo;
import io.kubernetes.client.util.ClientBuilder;
import io.kubernetes.client.util.KubeConfig;
import io.kubernetes.client.util.Watch;
import io.kubernetes.client.util.generic.GenericKubernetesApi;
import io.kubernetes.client.util.generic.KubernetesApiResponse;
import io.kubernetes.client.util.generic.options.CreateOptions;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;

/**
 * Holds only the client field after construction, so every public method works against whatever
 * cluster the kubeconfig passed to the constructor points at.
 */
public class K8sClientImpl implements K8sClient {
	private static final Logger logger = LoggerFactory.getLogger(K8sClientImpl.class);

	/**
	 * Matches TTL text such as 72h0m0s: three digit runs followed by h, m and s in that order, in
	 * either case, each captured as a group. All three parts are required, so 30m alone does not
	 * match. Because updateBackup uses find(), surrounding text is tolerated, and x1h2m3sy still
	 * yields 1, 2 and 3.
	 */
	private static final Pattern REGEX_PATTERN_TTL = Pattern
			.compile("([\\d]+)" + "[hH]" + "([\\d]+)" + "[mM]" + "([\\d]+)" + "[sS]");
	private static final String GROUP_VELERO_IO = "velero.io";
	private static final String API_VERSION_V1 = "v1";
	// resource names
	private static final String BACKUP_PLURAL = "backups";
	private static final String RESTORE_PLURAL = "restores";
	private static final String SCHEDULE_PLURAL = "schedules";

	private static final String SERVER_STATUS_REQUEST_PLURAL = "serverstatusrequests";
	private static final String DELETE_BACKUP_REQUEST_PLURAL = "deletebackuprequests";
	private static final String BACKUP_STORAGE_LOCATION_PLURAL = "backupstoragelocations";

	/**
	 * Value of V1Status.status that the delete methods compare against. Any other value, including
	 * a null status string, makes them return false.
	 */
	private static final String API_RESPONSE_STATUS_SUCCESS = "Success";

	/**
	 * Compared case-insensitively against the message of non-ApiException failures in the delete
	 * catch blocks, so an object that is already gone still counts as deleted.
	 */
	public static final String ERROR_MESSAGE_NOT_FOUND = "Not Found";

	/**
	 * Message key passed together with the FAILED_TO_CREATE_K8S_RESOURCE category when an
	 * unexpected exception is wrapped during a create.
	 */
	public static final String ERROR_FAILED_TO_CREATE_K8S_RESOURCE = "ERROR_FAILED_TO_CREATE_K8S_RESOURCE";
	
	/**
	 * Assigned once by a constructor. Every API wrapper below is built around it, and the pod
	 * watch uses it directly.
	 */
	private ApiClient apiClient;

	/**
	 * Passes a null timeout and no debugging, so the library's default read and write timeouts
	 * stay in effect.
	 */
	public K8sClientImpl(String kubeConfig) {
		this.apiClient = createApiClient(kubeConfig, null, false);
	}

	/**
	 * timeout is in seconds and is applied to both reads and writes. Null keeps the defaults, and
	 * debugging switches on the client's request and response logging.
	 */
	public K8sClientImpl(String kubeConfig, Integer timeout, boolean debugging) {
		this.apiClient = createApiClient(kubeConfig, timeout, debugging);
	}

	public ApiClient getApiClient() {
		return this.apiClient;
	}

	/**
	 * The kubeconfig text is parsed from memory rather than from a file. For example, a timeout of
	 * 30 becomes 30000 ms on each setter. An IOException from a malformed config becomes
	 * VossException with INVALID_KUBE_CONFIG. A null string already fails inside StringReader with
	 * a NullPointerException, which this catch does not handle.
	 */
	private ApiClient createApiClient(String kubeConfig, Integer timeout, boolean debugging) {
		try (Reader reader = new StringReader(kubeConfig)) {
			ApiClient apiClient = ClientBuilder.kubeconfig(KubeConfig.loadKubeConfig(reader)).build();
			apiClient.setDebugging(debugging);
			if (timeout != null) {
				apiClient.setReadTimeout(timeout * 1000);
				apiClient.setWriteTimeout(timeout * 1000);
			}
			return apiClient;
		} catch (IOException e) {
			throw new VossException(e, ErrorCategory.INVALID_KUBE_CONFIG);
		}
	}

	@Override
	public V1NodeList listNode() {
		CoreV1Api api = null;
		String pretty = null;
		String _continue = null;
		String fieldSelector = null;
		String labelSelector = null;
		Integer limit = null;
		String resourceVersion = null;
		Integer timeoutSeconds = null;
		Boolean watch = null;

		// Every null argument leaves that query option at the server default, so all nodes come
		// back in one call. An ApiException is logged only at debug level and yields a new, empty
		// V1NodeList instead of an error.
		try {
			api = new CoreV1Api(getApiClient());
			return api.listNode(pretty, null, _continue, fieldSelector, labelSelector, limit, resourceVersion,
					null, timeoutSeconds, watch);
		} catch (ApiException e) {
			logger.debug("K8s client failed to list node.");
			return new V1NodeList();
		}
	}

	@Override
	public VersionInfo getApiVersion() {
		VersionApi api = null;
		// A failure returns an empty VersionInfo, so callers see unset fields rather than an
		// exception.
		try {
			api = new VersionApi(getApiClient());
			return api.getCode();
		} catch (ApiException e) {
			logger.debug("K8s client failed to get cluster version.");
			return new VersionInfo();
		}
	}

	@Override
	public BackupList listBackups(String namespace) {
		// A non-success response and a thrown exception both produce an empty BackupList, so an
		// empty result can mean either no backups or a failed call.
		try {
			GenericKubernetesApi<Backup, BackupList> backupApi = getBackupApi();
			KubernetesApiResponse<BackupList> response = backupApi.list(namespace);
			if (!response.isSuccess()) {
				return new BackupList();
			}
			return response.getObject();
		} catch (Exception e) {
			logger.debug(String.format("K8s client failed to list backups in namespace %s.", namespace), e);
			return new BackupList();
		}

	}

	@Override
	public boolean deleteBackup(String namespace, String backupName) {
		try {
			GenericKubernetesApi<Backup, BackupList> backupApi = getBackupApi();
			// Returns true only when the response status string equals Success. Any exception
			// along the way, including one from reading the status, makes the result false.
			return API_RESPONSE_STATUS_SUCCESS.equals(backupApi.delete(namespace, backupName).getStatus().getStatus());
		} catch (Exception e) {
			logger.debug(String.format("K8s client failed to delete backup %s in namespace %s.", backupName, namespace),
					e);
			return false;
		}
	}

	@Override
	public V1PodList listNamespacedPodsByLabels(String namespace, String labelSelector) {
		// Only the namespace and the label selector, for example app=velero, are set, and the
		// other list options stay at their defaults. Any exception gives an empty V1PodList, which
		// checkNamespacedPodsByLabels then reports as false.
		try {
			return getCoreV1Api().listNamespacedPod(namespace, null, null, null, null, labelSelector, null, null, null,
					null, null);
		} catch (Exception e) {
			logger.debug(String.format("K8s client failed to get list pods in namespace %s.", namespace), e);
			return new V1PodList();
		}
	}

	@Override
	public boolean checkNamespacedPodsByLabels(String namespace, String labelSelector) {
		V1PodList podList = listNamespacedPodsByLabels(namespace, labelSelector);
		// No matching pods, or a failed listing, counts as not ready, so the check never passes
		// vacuously on an empty list.
		if (CollectionUtils.isEmpty(podList.getItems())) {
			return false;
		}
		// allMatch stops at the first pod that fails, so later pods are not evaluated or logged.
		return podList.getItems().stream().allMatch(pod -> {
			V1PodStatus podStatus = pod.getStatus();
			String name = pod.getMetadata().getName();
			String kind = pod.getKind();
			// Keyed by container name, so two statuses with the same name would keep only the last
			// one seen.
			Map<String, V1ContainerState> containerStatuses = new HashMap<>();
			if (podStatus != null && podStatus.getContainerStatuses() != null) {
				podStatus.getContainerStatuses()
						.forEach(cs -> containerStatuses.put(cs.getName(), cs.getState()));
			}
			if (logger.isDebugEnabled()) {
				logger.debug("NAME: {} | KIND: {} | STATUS: {}", name, kind, containerStatuses);
			}
			// Because && binds tighter than ||, a container fails when it is waiting, or when it
			// has terminated with a non-zero exit code. A container that terminated with code 0 is
			// accepted. A pod with no container statuses fails the check. Example: containers a
			// running and b terminated with exit 0 give true, while b waiting gives false.
			return CollectionUtils.isNotEmpty(containerStatuses.entrySet()) && containerStatuses.entrySet().stream()
					.noneMatch(
							entry -> entry.getValue().getWaiting() != null || entry.getValue().getTerminated() != null
									&& entry.getValue().getTerminated().getExitCode().intValue() != 0);
		});
	}

	@Override
	public void watchNamespacedPodsByLabels(String namespace, String labelSelector, Integer timeoutInSeconds) {
		// Opens a streaming pod listing with watch set to true, and timeoutInSeconds bounds how
		// long the server keeps it open. try-with-resources closes the watch both on normal end
		// and when the PodStatusException below propagates.
		try (Watch<V1Pod> watch = Watch.createWatch(apiClient,
				getCoreV1Api(apiClient).listNamespacedPodCall(namespace, null, null, null, null, labelSelector, null,
						null, null, timeoutInSeconds, true, null),
				new TypeToken<Watch.Response<V1Pod>>() {
				}.getType())) {
			// Blocks on each pod event until the server ends the watch. A watch that only sees
			// healthy pods simply returns when the timeout expires.
			for (Watch.Response<V1Pod> item : watch) {
				V1PodStatus podStatus = item.object.getStatus();
				String name = item.object.getMetadata().getName();
				String kind = item.object.getKind();
				Map<String, V1ContainerState> containerStatuses = new HashMap<>();
				if (podStatus != null && podStatus.getContainerStatuses() != null) {
					podStatus.getContainerStatuses()
							.forEach(cs -> containerStatuses.put(cs.getName(), cs.getState()));
				}
				if (logger.isDebugEnabled()) {
					logger.debug("NAME: {} | KIND: {} | STATUS: {}", name, kind, containerStatuses);
				}
				// Uses the same failure rule as checkNamespacedPodsByLabels, but a pod without
				// container statuses is skipped rather than failing. The first waiting container,
				// or the first one terminated with a non-zero exit, stops the whole watch. The
				// exception is thrown inside a lambda, so it must be unchecked.
				containerStatuses.entrySet().stream()
						.filter(entry -> entry.getValue().getWaiting() != null
								|| entry.getValue().getTerminated() != null
										&& entry.getValue().getTerminated().getExitCode().intValue() != 0)
						.findFirst().ifPresent(entry -> {
							throw new PodStatusException(name, entry.getValue(),
									MessageBundle.INSTANCE.get("ERROR_INVALID_NAMESPACED_POD_STATUS", name, namespace,
											entry.getValue().toString()));
						});
			}
		} catch (ApiException | IOException e) {
			// Only ApiException and IOException, the latter also possible while closing the watch,
			// are mapped to a 500 OssException. A PodStatusException passes through unchanged.
			throw new OssException(e, HttpStatus.INTERNAL_SERVER_ERROR, "ERROR_WATCH_NAMESPACED_POD_FAILED",
					namespace);
		}
	}

	@Override
	public RestoreList listRestores(String namespace) {
		// Follows the same rule as listBackups: both a failed response and an exception give an
		// empty RestoreList.
		try {
			GenericKubernetesApi<Restore, RestoreList> restoreApi = getRestoreApi();
			KubernetesApiResponse<RestoreList> response = restoreApi.list(namespace);
			if (!response.isSuccess()) {
				return new RestoreList();
			}
			return response.getObject();
		} catch (Exception e) {
			logger.debug(String.format("K8s client failed to list restores in namespace %s.", namespace), e);
			return new RestoreList();
		}
	}

	@Override
	public Restore getRestore(String namespace, String restoreName) {
		// Any non-success response, including a missing restore, logs the server message and
		// returns null, so callers must null-check the result.
		try {
			GenericKubernetesApi<Restore, RestoreList> restoreApi = getRestoreApi();
			KubernetesApiResponse<Restore> response = restoreApi.get(namespace, restoreName);
			if (response.isSuccess()) {
				return response.getObject();
			} else {
				logger.debug(response.getStatus().getMessage());
				return null;
			}
		} catch (Exception e) {
			logger.debug(String.format("K8s client failed to get restore %s in namespace %s.", restoreName, namespace),
					e);
			return null;
		}
	}

	@Override
	public boolean deleteRestore(String namespace, String restoreName) {
		try {
			GenericKubernetesApi<Restore, RestoreList> restoreApi = getRestoreApi();
			// Follows the same Success string rule as deleteBackup, and any exception gives false.
			return API_RESPONSE_STATUS_SUCCESS
					.equals(restoreApi.delete(namespace, restoreName).getStatus().getStatus());
		} catch (Exception e) {
			logger.debug(String.format("K8s client failed to delete restore %s in namespace %s.", restoreName,
					namespace), e);
			return false;
		}
	}

	@Override
	public Restore createRestore(Restore restore) {
		// The VossException raised for a non-success response is caught and rethrown as it is,
		// which keeps the generic catch below from wrapping it a second time. Any other exception
		// is wrapped with the ERROR_FAILED_TO_CREATE_K8S_RESOURCE key and the exception message.
		try {
			GenericKubernetesApi<Restore, RestoreList> restoreApi = getRestoreApi();
			KubernetesApiResponse<Restore> response = restoreApi.create(restore);
			if (response.isSuccess()) {
				return response.getObject();
			} else {
				logger.debug(response.getStatus().getMessage());
				throw new VossException(ErrorCategory.FAILED_TO_CREATE_K8S_RESOURCE, restore,
						response.getStatus().getMessage());
			}
		} catch (VossException e) {
			throw e;
		} catch (Exception e) {
			throw new VossException(e, ERROR_FAILED_TO_CREATE_K8S_RESOURCE, ErrorCategory.FAILED_TO_CREATE_K8S_RESOURCE,
					restore, e.getMessage());
		}
	}

	/**
	 * These factories create a fresh API object on every call and attach either the shared client
	 * or the one passed in, so callers never reuse a wrapper between operations.
	 */
	private io.kubernetes.client.openapi.apis.CustomObjectsApi getCustomObjectApi() {
		io.kubernetes.client.openapi.apis.CustomObjectsApi customObjectsApi = new io.kubernetes.client.openapi.apis.CustomObjectsApi();
		customObjectsApi.setApiClient(getApiClient());
		return customObjectsApi;
	}

	private io.kubernetes.client.openapi.apis.CustomObjectsApi getCustomObjectApi(ApiClient apiClient) {
		io.kubernetes.client.openapi.apis.CustomObjectsApi customObjectsApi = new io.kubernetes.client.openapi.apis.CustomObjectsApi();
		customObjectsApi.setApiClient(apiClient);
		return customObjectsApi;
	}

	private io.kubernetes.client.openapi.apis.BatchV1Api getBatchV1Api() {
		io.kubernetes.client.openapi.apis.BatchV1Api batchV1Api = new io.kubernetes.client.openapi.apis.BatchV1Api();
		batchV1Api.setApiClient(getApiClient());
		return batchV1Api;
	}

	private io.kubernetes.client.openapi.apis.CustomObjectsApi getBatchV1Api(ApiClient apiClient) {
		io.kubernetes.client.openapi.apis.CustomObjectsApi customObjectsApi = new io.kubernetes.client.openapi.apis.CustomObjectsApi();
		customObjectsApi.setApiClient(apiClient);
		return customObjectsApi;
	}

	private io.kubernetes.client.openapi.apis.CoreV1Api getCoreV1Api() {
		io.kubernetes.client.openapi.apis.CoreV1Api coreV1Api = new io.kubernetes.client.openapi.apis.CoreV1Api();
		coreV1Api.setApiClient(getApiClient());
		return coreV1Api;
	}

	private io.kubernetes.client.openapi.apis.CoreV1Api getCoreV1Api(ApiClient apiClient) {
		io.kubernetes.client.openapi.apis.CoreV1Api coreV1Api = new io.kubernetes.client.openapi.apis.CoreV1Api();
		coreV1Api.setApiClient(apiClient);
		return coreV1Api;
	}

	private io.kubernetes.client.openapi.apis.StorageV1Api getStorageV1Api() {
		io.kubernetes.client.openapi.apis.StorageV1Api storageV1Api = new io.kubernetes.client.openapi.apis.StorageV1Api();
		storageV1Api.setApiClient(getApiClient());
		return storageV1Api;
	}
	
	private io.kubernetes.client.openapi.apis.RbacAuthorizationV1Api getRbacAuthorizationApi() {
		io.kubernetes.client.openapi.apis.RbacAuthorizationV1Api rbacAuthorizationApi = new io.kubernetes.client.openapi.apis.RbacAuthorizationV1Api();
		rbacAuthorizationApi.setApiClient(getApiClient());
		return rbacAuthorizationApi;
	}

	@Override
	public Backup createBackup(Backup backup) {
		// Uses the same create-or-raise pattern as createRestore. The inner VossException is
		// rethrown unchanged, and other failures are wrapped.
		try {
			GenericKubernetesApi<Backup, BackupList> backupApi = getBackupApi();
			KubernetesApiResponse<Backup> response = backupApi.create(backup);
			if (response.isSuccess()) {
				return response.getObject();
			} else {
				logger.debug(response.getStatus().getMessage());
				throw new VossException(ErrorCategory.FAILED_TO_CREATE_K8S_RESOURCE, backup,
						response.getStatus().getMessage());
			}
		} catch (VossException e) {
			throw e;
		} catch (Exception e) {
			throw new VossException(e, ERROR_FAILED_TO_CREATE_K8S_RESOURCE, ErrorCategory.FAILED_TO_CREATE_K8S_RESOURCE,
					backup, e.getMessage());
		}
	}
	
	/* (non-Javadoc)
	 * @see com.vmware.voss.k8s.client.K8sClient#createJob(java.lang.String, io.kubernetes.client.openapi.models.V1Job)
	 */
	@Override
	public V1Job createJob(String namespace, V1Job job) {
		// Only ApiException is translated here. HttpStatus.resolve returns null for a code with no
		// HttpStatus constant, in which case the OssException carries a null status.
		try {
			BatchV1Api batchV1Api = getBatchV1Api();
			return batchV1Api.createNamespacedJob(namespace, job, null, null, null, null);
		} catch (ApiException ae) {
			throw new OssException(HttpStatus.resolve(ae.getCode()), ErrorCategory.FAILED_TO_CREATE_K8S_RESOURCE.getDefaultMsg(),
					V1Job.class.getSimpleName(), ae.getMessage());
		}
	}

	/* (non-Javadoc)
	 * @see com.vmware.voss.k8s.client.K8sClient#createNamespace(java.lang.String)
	 */
	@Override
	public V1Namespace createNamespace(String namespace) {
		// Only metadata.name is set on the new namespace. An existing namespace makes the server
		// fail with an ApiException, which is mapped through its HTTP code like any other failure.
		try {
			CoreV1Api coreV1Api = getCoreV1Api();
			V1Namespace ns = new V1Namespace();
			V1ObjectMeta meta = new V1ObjectMeta();
			meta.setName(namespace);
			ns.setMetadata(meta);
			return coreV1Api.createNamespace(ns, null, null, null, null);
		} catch (ApiException ae) {
			throw new OssException(HttpStatus.resolve(ae.getCode()), ErrorCategory.FAILED_TO_CREATE_K8S_RESOURCE.getDefaultMsg(),
					V1Namespace.class.getSimpleName(), namespace);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.vmware.voss.k8s.client.K8sClient#createServiceAccount(io.kubernetes.client.openapi.models.V1ServiceAccount)
	 */
	@Override
	public V1ServiceAccount createServiceAccount(V1ServiceAccount sa) {
		// The target namespace is read from the account's own metadata, so the metadata must be
		// set. A null metadata raises a NullPointerException that this catch does not translate.
		try {
			CoreV1Api coreV1Api = getCoreV1Api();
			return coreV1Api.createNamespacedServiceAccount(sa.getMetadata().getNamespace(), sa, null, null, null, null);
		} catch (ApiException ae) {
			throw new OssException(HttpStatus.resolve(ae.getCode()), ErrorCategory.FAILED_TO_CREATE_K8S_RESOURCE.getDefaultMsg(),
					V1ServiceAccount.class.getSimpleName(), sa.getMetadata().getName());
		}
	}

	/* (non-Javadoc)
	 * @see com.vmware.voss.k8s.client.K8sClient#createClusterRole(io.kubernetes.client.openapi.models.V1ClusterRole)
	 */
	@Override
	public V1ClusterRole createClusterRole(V1ClusterRole clusterRole) {
		// Cluster-scoped, so no namespace is involved. The error carries the role name from the
		// object's metadata.
		try {
			RbacAuthorizationV1Api rbacV1Api = getRbacAuthorizationApi();
			return rbacV1Api.createClusterRole(clusterRole, null, null, null, null);
		} catch (ApiException ae) {
			throw new OssException(HttpStatus.resolve(ae.getCode()), ErrorCategory.FAILED_TO_CREATE_K8S_RESOURCE.getDefaultMsg(),
					V1ClusterRole.class.getSimpleName(), clusterRole.getMetadata().getName());
		}
	}

	/* (non-Javadoc)
	 * @see com.vmware.voss.k8s.client.K8sClient#deleteClusterRole(java.lang.String)
	 */
	@Override
	public boolean deleteClusterRole(String name) {
		// Deletion is treated as idempotent: success, a 404 and a Not Found message all return
		// true, and every other failure is logged and yields false.
		try {
			RbacAuthorizationV1Api rbacV1Api = getRbacAuthorizationApi();
			// The fourth and fifth arguments set a grace period of zero and no orphaning of
			// dependents, and an empty V1DeleteOptions is sent as the body.
			V1Status v1Status = rbacV1Api.deleteClusterRole(name,null, null, 0, false, null, new V1DeleteOptions());
			return API_RESPONSE_STATUS_SUCCESS.equals(v1Status.getStatus());
		} catch (ApiException ae) {
			// A missing role counts as already deleted, so repeated cleanup calls keep succeeding.
			if (ae.getCode() == HttpStatus.NOT_FOUND.value()) {
				return true;
			} else {
				logger.debug(String.format("Failed to delete cluster role %s", name), ae);
			}
		} catch (Exception e) {
			// A non-API failure whose message is exactly Not Found, in any case, is also treated
			// as already deleted.
			if (ERROR_MESSAGE_NOT_FOUND.equalsIgnoreCase(e.getMessage())) {
				return true;
			} else {
				logger.debug(String.format("Failed to cluster role %s.", name), e);
			}
		}
		// Reached only after a failure was logged in one of the catch blocks.
		return false;
	}

	/* (non-Javadoc)
	 * @see com.vmware.voss.k8s.client.K8sClient#createClusterRoleBinding(io.kubernetes.client.openapi.models.V1ClusterRoleBinding)
	 */
	@Override
	public V1ClusterRoleBinding createClusterRoleBinding(V1ClusterRoleBinding crb) {
		// Follows the same ApiException mapping as createClusterRole, keyed on the binding's name.
		try {
			RbacAuthorizationV1Api rbacV1Api = getRbacAuthorizationApi();
			return rbacV1Api.createClusterRoleBinding(crb, null, null, null, null);
		} catch (ApiException ae) {
			throw new OssException(HttpStatus.resolve(ae.getCode()), ErrorCategory.FAILED_TO_CREATE_K8S_RESOURCE.getDefaultMsg(),
					V1ClusterRoleBinding.class.getSimpleName(), crb.getMetadata().getName());
		}
	}
	
	@Override
	public Backup getBackup(String namespace, String backupName) {
		// Returns null both when the server answers with an error and when an exception occurs,
		// and updateBackup depends on this behavior.
		try {
			GenericKubernetesApi<Backup, BackupList> backupApi = getBackupApi();
			KubernetesApiResponse<Backup> response = backupApi.get(namespace, backupName);
			if (response.isSuccess()) {
				return response.getObject();
			} else {
				logger.debug(response.getStatus().getMessage());
				return null;
			}
		} catch (Exception e) {
			logger.debug(String.format("K8s client failed to get backup %s in namespace %s.", backupName, namespace),
					e);
			return null;
		}
	}

	@Override
	public Backup updateBackup(String namespace, String backupName, String ttl) {
		// Sets a new TTL on an existing backup and moves its expiration to start time plus that
		// TTL. The TTL format is checked before any cluster call is made.
		try {
			Matcher matcher = REGEX_PATTERN_TTL.matcher(ttl);
			// A TTL without the h, m and s sequence, such as 90m, is rejected with BAD_REQUEST
			// naming the TTL and the backup.
			if (!matcher.find()) {
				throw new OssException(HttpStatus.BAD_REQUEST, "ERROR_INVALID_BACKUP_TTL", ttl, backupName);
			}
			// The groups hold digits only, so the values are never negative. A digit run too long
			// for an int makes Integer.parseInt throw, and the generic catch turns that into
			// FAILED_TO_UPDATE_K8S_RESOURCE.
			String hours = matcher.group(1);
			String minutes = matcher.group(2);
			String seconds = matcher.group(3);
			GenericKubernetesApi<Backup, BackupList> backupApi = getBackupApi();
			// If the backup cannot be read, getBackup returns null and the next line throws a
			// NullPointerException. The generic catch reports that as a
			// FAILED_TO_UPDATE_K8S_RESOURCE error.
			Backup existingBackup = getBackup(namespace, backupName);
			existingBackup.getSpec().setTtl(ttl);
			// The expiration is derived from status.startTimestamp rather than from the current
			// time, so a backup started two hours ago with a TTL of 3h0m0s expires in about one
			// hour. A backup without a start timestamp fails here and ends in the generic catch.
			existingBackup.getStatus().setExpiration(
					DateTimeHelper.formatByISO8601(calculateExpiration(
							DateTimeHelper.fromISO8601(existingBackup.getStatus().getStartTimestamp()),
							hours, minutes, seconds)));
			// The whole fetched object is sent back. It carries the resourceVersion read above, so
			// a change made between get and update leads the server to reject the update, which is
			// reported as FAILED_TO_UPDATE_K8S_RESOURCE.
			KubernetesApiResponse<Backup> response = backupApi.update(existingBackup);
			if (response.isSuccess()) {
				return response.getObject();
			} else {
				logger.debug(response.getStatus().getMessage());
				throw new VossException(ErrorCategory.FAILED_TO_UPDATE_K8S_RESOURCE, backupName,
						response.getStatus().getMessage());
			}
		} catch (VossException e) {
			throw e;
		} catch (Exception e) {
			throw new VossException(e, "FAILED_TO_UPDATE_K8S_RESOURCE", ErrorCategory.FAILED_TO_UPDATE_K8S_RESOURCE,
					backupName, e.getMessage());
		}
	}

	/**
	 * Adds the parts in three steps, each of which returns a new Date, so startTime itself is not
	 * changed. Example: start T with 1h30m15s gives T plus 3600, 1800 and 15 seconds, which is T
	 * plus 5415 seconds. Minutes or seconds above 59 simply carry over, so 0h90m0s equals 1h30m0s.
	 */
	private Date calculateExpiration(Date startTime, String hours, String minutes, String seconds) {
		Date expiration = org.apache.commons.lang3.time.DateUtils.addHours(startTime, Integer.parseInt(hours));
		expiration = org.apache.commons.lang3.time.DateUtils.addMinutes(expiration, Integer.parseInt(minutes));
		expiration = org.apache.commons.lang3.time.DateUtils.addSeconds(expiration, Integer.parseInt(seconds));
		return expiration;
	}

	@Override
	public DeleteBackupRequest createDeleteBackupRequest(String namespace, String backupName) {
		// Creates a DeleteBackupRequest named after the backup in the same namespace. A second
		// request for the same backup therefore collides on that name, and the non-success
		// response is raised as FAILED_TO_CREATE_K8S_RESOURCE.
		try {
			GenericKubernetesApi<DeleteBackupRequest, DeleteBackupRequestList> deleteBackupRequestApi = getGenericKubernetesApi(
					DeleteBackupRequest.class, DeleteBackupRequestList.class, DELETE_BACKUP_REQUEST_PLURAL);
			DeleteBackupRequest deleteBackupRequest = constructDeleteBackupRequest(namespace, backupName);
			KubernetesApiResponse<DeleteBackupRequest> response = deleteBackupRequestApi.create(deleteBackupRequest);
			if (response.isSuccess()) {
				return response.getObject();
			} else {
				logger.debug(response.getStatus().getMessage());
				throw new VossException(ErrorCategory.FAILED_TO_CREATE_K8S_RESOURCE, backupName,
						response.getStatus().getMessage());
			}
		} catch (VossException e) {
			throw e;
		} catch (Exception e) {
			throw new VossException(e, ERROR_FAILED_TO_CREATE_K8S_RESOURCE, ErrorCategory.FAILED_TO_CREATE_K8S_RESOURCE,
					backupName, e.getMessage());
		}
	}

	@Override
	public ScheduleList listSchedules(String namespace) {
		// Unlike the backup and restore listings, the response object is returned without checking
		// isSuccess. Only a thrown exception falls back to an empty ScheduleList.
		try {
			GenericKubernetesApi<Schedule, ScheduleList> scheduleApi = getScheduleApi();
			KubernetesApiResponse<ScheduleList> response = scheduleApi.list(namespace);
			return response.getObject();
		} catch (Exception e) {
			logger.debug(String.format("K8s client failed to get list schedules in namespace %s.", namespace), e);
			return new ScheduleList();
		}
	}

	@Override
	public Schedule createSchedule(Schedule schedule) {
		// Uses the same create-or-raise pattern as createBackup, carrying the schedule object in
		// the error.
		try {
			GenericKubernetesApi<Schedule, ScheduleList> scheduleApi = getScheduleApi();
			KubernetesApiResponse<Schedule> response = scheduleApi.create(schedule);
			if (response.isSuccess()) {
				return response.getObject();
			} else {
				logger.debug(response.getStatus().getMessage());
				throw new VossException(ErrorCategory.FAILED_TO_CREATE_K8S_RESOURCE, schedule,
						response.getStatus().getMessage());
			}
		} catch (VossException e) {
			throw e;
		} catch (Exception e) {
			throw new VossException(e, ERROR_FAILED_TO_CREATE_K8S_RESOURCE, ErrorCategory.FAILED_TO_CREATE_K8S_RESOURCE,
					schedule, e.getMessage());
		}
	}

	@Override
	public Schedule updateSchedule(Schedule schedule) {
		// Sends the full schedule as a replacement, so fields missing from the argument are not
		// kept from the stored copy. Non-success responses and unexpected exceptions both become
		// FAILED_TO_UPDATE_K8S_RESOURCE.
		try {
			GenericKubernetesApi<Schedule, ScheduleList> scheduleApi = getScheduleApi();
			KubernetesApiResponse<Schedule> response = scheduleApi.update(schedule);
			if (response.isSuccess()) {
				return response.getObject();
			} else {
				logger.debug(response.getStatus().getMessage());
				throw new VossException(ErrorCategory.FAILED_TO_UPDATE_K8S_RESOURCE, schedule,
						response.getStatus().getMessage());
			}
		} catch (VossException e) {
			throw e;
		} catch (Exception e) {
			throw new VossException(e, "FAILED_TO_UPDATE_K8S_RESOURCE", ErrorCategory.FAILED_TO_UPDATE_K8S_RESOURCE,
					schedule, e.getMessage());
		}
	}

	@Override
	public Schedule getSchedule(String namespace, String scheduleName) {
		// Returns null for a missing schedule or for any failure, after logging at debug level.
		try {
			GenericKubernetesApi<Schedule, ScheduleList> scheduleApi = getScheduleApi();
			KubernetesApiResponse<Schedule> response = scheduleApi.get(namespace, scheduleName);
			if (response.isSuccess()) {
				return response.getObject();
			} else {
				logger.debug(response.getStatus().getMessage());
				return null;
			}
		} catch (Exception e) {
			logger.debug(String.format("K8s client failed to get schedule %s in namespace %s.", scheduleName,
					namespace), e);
			return null;
		}
	}

	@Override
	public boolean deleteSchedule(String namespace, String scheduleName) {
		// Follows the same Success string rule as the other delete methods, and any exception
		// gives false.
		try {
			GenericKubernetesApi<Schedule, ScheduleList> scheduleApi = getScheduleApi();
			return API_RESPONSE_STATUS_SUCCESS
					.equals(scheduleApi.delete(namespace, scheduleName).getStatus().getStatus());
		} catch (Exception e) {
			logger.debug(String.format("K8s client failed to delete schedule %s in namespace %s.", scheduleName,
					namespace), e);
			return false;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.vmware.voss.k8s.client.K8sClient#listStorageClasses(java.lang.String)
	 */
	@Override
	public V1StorageClassList listStorageClasses(String kubeConfig) {
		// Lists every storage class in the cluster of the client built at construction, with every
		// query option left at its default. Any failure gives an empty list.
		try {
			return getStorageV1Api().listStorageClass(null, null, null, null, null, null, null, null, null, null);
		} catch(Exception e) {
			logger.debug("K8s client failed to list storage classes.", e);
			return new V1StorageClassList();
		}
	}

	/* (non-Javadoc)
	 * @see com.vmware.voss.k8s.client.K8sClient#listNamespaces(java.lang.String)
	 */
	@Override
	public V1NamespaceList listNamespaces(String kubeConfig) {
		try {
			// Lists all namespaces through the shared client. Any failure is logged and gives an
			// empty V1NamespaceList.
			return getCoreV1Api().listNamespace(null, null, null, null, null, null, null, null, null, null);
		} catch(Exception e) {
			logger.debug("K8s client failed to list namespaces.", e);
			return new V1NamespaceList();
		}
	}

	/* (non-Javadoc)
	 * @see com.vmware.voss.k8s.client.K8sClient#deleteNamespace(java.lang.String)
	 */
	@Override
	public boolean deleteNamespace(String namespace) {
		// Like deleteClusterRole, a missing namespace counts as deleted.
		try {
			CoreV1Api coreV1Api = getCoreV1Api();
			
			V1Status v1Status = coreV1Api.deleteNamespace(namespace, null, null, null, null, null, null);
			return API_RESPONSE_STATUS_SUCCESS.equals(v1Status.getStatus());
		} catch (ApiException ae) {
			// A 404 returns true, while other API errors are logged and fall through to false.
			if (ae.getCode() == HttpStatus.NOT_FOUND.value()) {
				return true;
			} else {
				logger.debug(String.format("Failed to delete namespace %s", namespace), ae);
			}
		} catch (Exception e) {
			// A non-API failure whose message is Not Found also counts as deleted. Any other such
			// failure is passed to workaroundSdkIssue, which may still report success.
			if (ERROR_MESSAGE_NOT_FOUND.equalsIgnoreCase(e.getMessage())) {
				return true;
			} else {
				return workaroundSdkIssue(namespace, e);
			}
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see com.vmware.voss.k8s.client.K8sClient#deleteClusterRoleBinding(java.lang.String)
	 */
	@Override
	public boolean deleteClusterRoleBinding(String name) {
		// A 404 counts as deleted. Unlike deleteClusterRole, no message check is made for non-API
		// failures, which always yield false.
		try {
			V1Status v1Status = getRbacAuthorizationApi().deleteClusterRoleBinding(name, null, null, null, null, null, null);
			return API_RESPONSE_STATUS_SUCCESS.equals(v1Status.getStatus());
		} catch (ApiException ae) {
			if (ae.getCode() == HttpStatus.NOT_FOUND.value()) {
				return true;
			} else {
				logger.debug(String.format("K8s client failed to delete ClusterRoleBinding %s", name), ae);
			}
		} catch (Exception e) {
			logger.debug(String.format("K8s client failed to delete ClusterRoleBinding %s", name), e);
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see com.vmware.voss.k8s.client.K8sClient#createSecret(java.lang.String, io.kubernetes.client.openapi.models.V1Secret)
	 */
	@Override
	public V1Secret createSecret(String namespace, V1Secret secret) {
		// Every exception, ApiException included, is wrapped into a VossException that carries the
		// secret object and the message.
		try {
			return getCoreV1Api().createNamespacedSecret(namespace, secret, null, null, null, null);
		} catch (Exception e) {
			throw new VossException(e, ERROR_FAILED_TO_CREATE_K8S_RESOURCE, ErrorCategory.FAILED_TO_CREATE_K8S_RESOURCE,
					secret, e.getMessage());
		}
	}
	
	@Override
	public V1ConfigMap createConfigMap(String namespace, V1ConfigMap configMap) {
		try {
			// Follows the same wrapping as createSecret, so any failure surfaces as
			// FAILED_TO_CREATE_K8S_RESOURCE.
			return getCoreV1Api().createNamespacedConfigMap(namespace, configMap, null, null, null, null);
		} catch (Exception e) {
			throw new VossException(e, ERROR_FAILED_TO_CREATE_K8S_RESOURCE, ErrorCategory.FAILED_TO_CREATE_K8S_RESOURCE,
					configMap, e.getMessage());
		}
	}

	/* (non-Javadoc)
	 * @see com.vmware.voss.k8s.client.K8sClient#getSecret(java.lang.String, java.lang.String)
	 */
	@Override
	public V1Secret getSecret(String namespace, String secretName) {
		try {
			// The generated API takes the name before the namespace, which is the reverse of this
			// method's parameters. Any failure, a missing secret included, gives null.
			return getCoreV1Api().readNamespacedSecret(secretName, namespace, null);
		} catch(Exception e) {
			logger.debug(String.format("K8s client failed to get secret %s in namespace %s", secretName, namespace), e);
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see com.vmware.voss.k8s.client.K8sClient#deleteSecret(java.lang.String, java.lang.String)
	 */
	@Override
	public boolean deleteSecret(String namespace, String secretName) {
		try {
			// Unlike the namespace and cluster-role deletes, a missing secret is not treated as
			// success here and returns false.
			V1Status v1Status = getCoreV1Api().deleteNamespacedSecret(secretName, namespace, null, null, null, null, null, null);
			return API_RESPONSE_STATUS_SUCCESS.equals(v1Status.getStatus());
		} catch(Exception e) {
			logger.debug(String.format("K8s client failed to delete secret %s in namespace %s", secretName, namespace), e);
			return false;
		}
	}

	@Override
	public boolean createServerStatusRequest(ServerStatusRequest request) {
		// Returns true when the request was created or already exists, and false when creation
		// failed for any other reason.
		try {
			GenericKubernetesApi<ServerStatusRequest, ServerStatusRequestList> serverStatusRequestApi = getServerStatusRequestApi();

			KubernetesApiResponse<ServerStatusRequest> response = serverStatusRequestApi.create(request);
			if (response.isSuccess()) {
				return true;
			} else {
				V1Status status = response.getStatus();

				// A 409 means an object with that name is already present, which is treated like a
				// successful create. A status without a code throws, and the catch below turns
				// that into false.
				return status.getCode().equals(HttpStatus.CONFLICT.value());
			}
		} catch (Exception e) {
			logger.error("Failed to create ServerStatusRequest.", e);
		}

		return false;
	}

	@Override
	public ServerStatusRequest getServerStatusRequest(String name, String namespace) {
		// The parameters arrive as name and then namespace, but the generic API takes the
		// namespace first. A non-success response and an exception both give null.
		try {
			GenericKubernetesApi<ServerStatusRequest, ServerStatusRequestList> serverStatusRequestApi = getServerStatusRequestApi();

			KubernetesApiResponse<ServerStatusRequest> response = serverStatusRequestApi.get(namespace, name);
			if (!response.isSuccess()) {
				return null;
			}

			return response.getObject();
		} catch (Exception e) {
			logger.error("Failed to get ServerStatusRequest.", e);
		}

		return null;
	}

	@Override
	public BackupStorageLocation createOrReplaceBackupStorageLocation(BackupStorageLocation bsl) {
		// Creates the location, and if one with the same name already exists, replaces it by
		// deleting the old object and then creating the new one.
		try {
			GenericKubernetesApi<BackupStorageLocation, BackupStorageLocationList> bslApi = getBackupStorageLocationApi();
			KubernetesApiResponse<BackupStorageLocation> response = bslApi.create(bsl.getMetadata().getNamespace(), bsl, new CreateOptions());
			if (response.isSuccess()) {
				return response.getObject();
			} else {
				// Any failure other than a 409 conflict is raised immediately as
				// FAILED_TO_CREATE_K8S_RESOURCE, without touching the existing object.
				if (!response.getStatus().getCode().equals(HttpStatus.CONFLICT.value())) {
					throw new VossException(ErrorCategory.FAILED_TO_CREATE_K8S_RESOURCE,
							BackupStorageLocation.class.getSimpleName(), response.getStatus().getMessage());
				}
				// There is a conflict, so delete current bsl first
				KubernetesApiResponse<BackupStorageLocation> deleteResult = bslApi.delete(bsl.getMetadata().getNamespace(), bsl.getMetadata().getName());
				if (!deleteResult.isSuccess()) {
					throw new VossException(ErrorCategory.FAILED_TO_UPDATE_K8S_RESOURCE,
							BackupStorageLocation.class.getSimpleName(), deleteResult.getStatus().getMessage());
				}
				// Now turn to create bsl
				response = bslApi.create(bsl);
				if (!response.isSuccess()) {
					throw new VossException(ErrorCategory.FAILED_TO_UPDATE_K8S_RESOURCE,
							BackupStorageLocation.class.getSimpleName(), response.getStatus().getMessage());
				}
				return response.getObject();
			}
		} catch (VossException e) {
			throw e;
		} catch (Exception e) {
			throw new VossException(e, ErrorCategory.FAILED_TO_CREATE_K8S_RESOURCE.getCode(),
					ErrorCategory.FAILED_TO_CREATE_K8S_RESOURCE, BackupStorageLocation.class.getSimpleName(),
					e.getMessage());
		}
	}

	/**
	 * Called only from deleteNamespace for non-API failures. It returns true when the cause is an
	 * IllegalStateException whose message contains the Gson text Expected a string but was
	 * BEGIN_OBJECT, which means the delete response could not be read into the expected type.
	 * Every other failure is logged at debug level and reported as false.
	 */
	private boolean workaroundSdkIssue(String namespace, Exception e) {
		if (e.getCause() instanceof IllegalStateException) {
			IllegalStateException ise = (IllegalStateException) e.getCause();
			// Matching uses contains rather than equals, so extra text around the Gson message
			// still qualifies. A null message never qualifies.
			if (ise.getMessage() != null && ise.getMessage().contains("Expected a string but was BEGIN_OBJECT")) {
				logger.debug("Catch exception to workaround because of issue https://github.com/kubernetes-client/java/issues/86");
				return true;
			} else if (logger.isDebugEnabled()) {
				logger.debug(String.format("K8s client failed to delete namespace %s.", namespace), e);
			}
		} else if (logger.isDebugEnabled()) {
			logger.debug(String.format("K8s client failed to delete namespace %s.", namespace), e);
		}
		return false;
	}

	@Override
	public V1RoleBindingList listRoleBindings(String namespace) {
		// Lists every role binding in the namespace with default query options. Any failure gives
		// an empty V1RoleBindingList.
		try {
			RbacAuthorizationV1Api rbacV1Api = getRbacAuthorizationApi();
			return rbacV1Api.listNamespacedRoleBinding(namespace, null, null, null,
					null, null, null, null, null, null, null);
		} catch (Exception e) {
			logger.debug(String.format("K8s client failed to list role binding in namespace %s.", namespace), e);
			return new V1RoleBindingList();
		}
	}

	@Override
	public boolean deleteRoleBindings(String namespace, String roleBindingName) {
		// Unlike deleteNamespace, a missing binding is not treated as deleted. The ApiException
		// lands in the generic catch and the method returns false.
		try {
			V1Status v1Status = getRbacAuthorizationApi()
					.deleteNamespacedRoleBinding(roleBindingName, namespace, null, null,
							null, null, null, null);
			return API_RESPONSE_STATUS_SUCCESS.equals(v1Status.getStatus());
		} catch (Exception e) {
			logger.debug(String.format("K8s client failed to delete role binding %s in namespace %s.", roleBindingName,
					namespace), e);
			return false;
		}
	}

	@Override
	public V1CustomResourceDefinitionList listCustomResourceDefinitions() {
		// Lists all CRDs in the cluster. Any failure gives an empty
		// V1CustomResourceDefinitionList.
		try {
			return getApiExtensionsApi().listCustomResourceDefinition(null, null, null, null, null, null,
							null, null, null, null);
		} catch (Exception e) {
			logger.debug("K8s client failed to list CRD.", e);
			return new V1CustomResourceDefinitionList();
		}
	}

	@Override
	public boolean deleteCustomResourceDefinition(Map<String, String> labels) {
		// Builds a selector of key=value pairs joined by commas. For example, a map holding
		// app=velero and tier=backup gives app=velero,tier=backup, with the order following the
		// map's iteration order.
		String labelSelector = StringUtils.join(
				labels.entrySet().stream().map(entry -> String.format("%s=%s", entry.getKey(), entry.getValue()))
						.toArray(),
				",");
		try {
			// Deletes every CRD that matches the selector in a single collection call. The method
			// returns true whenever no ApiException is thrown, whether or not anything matched.
			getApiExtensionsApi().deleteCollectionCustomResourceDefinition(null, null, null, null, null, labelSelector, null, null, null, null, null, null, null);
			return true;
		} catch (ApiException e) {
			logger.debug(String.format("K8s client failed to delete CRD with label selector %s.", labelSelector), e);
			return false;
		}

	}

	/**
	 * Builds a new extensions API object around the shared client on each call, like the other
	 * factories.
	 */
	private ApiextensionsV1Api getApiExtensionsApi() {
		return new ApiextensionsV1Api(getApiClient());
	}

	private GenericKubernetesApi<Backup, BackupList> getBackupApi() {
		return getGenericKubernetesApi(Backup.class, BackupList.class, BACKUP_PLURAL);
	}

	private GenericKubernetesApi<Restore, RestoreList> getRestoreApi() {
		return getGenericKubernetesApi(Restore.class, RestoreList.class, RESTORE_PLURAL);
	}

	private GenericKubernetesApi<ServerStatusRequest, ServerStatusRequestList> getServerStatusRequestApi() {
		return getGenericKubernetesApi(ServerStatusRequest.class, ServerStatusRequestList.class,
				SERVER_STATUS_REQUEST_PLURAL);
	}

	private GenericKubernetesApi<BackupStorageLocation, BackupStorageLocationList> getBackupStorageLocationApi() {
		return getGenericKubernetesApi(BackupStorageLocation.class, BackupStorageLocationList.class,
				BACKUP_STORAGE_LOCATION_PLURAL);
	}

	private GenericKubernetesApi<Schedule, ScheduleList> getScheduleApi() {
		return getGenericKubernetesApi(Schedule.class, ScheduleList.class, SCHEDULE_PLURAL);
	}

	/**
	 * Every Velero resource in this class goes through this factory, so GROUP_VELERO_IO and
	 * API_VERSION_V1 apply to all of them at once. Only the model classes and the plural resource
	 * name differ from one resource to the next.
	 */
	private <S extends KubernetesObject, P extends KubernetesListObject> GenericKubernetesApi<S, P> getGenericKubernetesApi(
			Class<S> apiTypeClass, Class<P> apiListTypeClass, String plural) {
		return new GenericKubernetesApi<>(apiTypeClass, apiListTypeClass, GROUP_VELERO_IO, API_VERSION_V1, plural,
				getApiClient());
	}

	/**
	 * The request and the backup share the same name and namespace, and spec.backupName names the
	 * backup to remove.
	 */
	private DeleteBackupRequest constructDeleteBackupRequest(String namespace, String backupName) {
		return new DeleteBackupRequest()
				.withMetadata(new V1ObjectMeta().name(backupName).namespace(namespace))
				.withSpec(new DeleteBackupRequestSpec().withBackupName(backupName));
	}
}
