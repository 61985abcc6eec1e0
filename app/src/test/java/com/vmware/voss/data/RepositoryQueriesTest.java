/*
 * Checks the repositories' hand-written queries against the database behind the test program's
 * beans. Before each test, a fresh random tenant is created and given three buckets: two owned by
 * alice and one by bob. Every save and query is scoped to that tenant, so rows left by other tests
 * do not change the sums. The tests cover the native sum and count queries, the compare-and-set
 * update of a task's status, and RSQL filters that FilterUtils turns into a JPA Specification.
 */
package com.vmware.voss.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.voss.TestProgram;
import com.vmware.voss.data.model.BucketInfo;
import com.vmware.voss.data.model.ObjectInfo;
import com.vmware.voss.data.model.TaskInfo;
import com.vmware.voss.data.repository.BucketInfoRepository;
import com.vmware.voss.data.repository.ObjectInfoRepository;
import com.vmware.voss.data.repository.TaskInfoRepository;
import com.vmware.voss.data.util.FilterUtils;
import com.vmware.voss.model.Task;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.data.jpa.domain.Specification;

/** The hand-written queries of the repositories, on the schema the program makes in PostgreSQL. */
class RepositoryQueriesTest {

   /**
    * JUnit builds a new instance for each test method, so these beans are looked up from the
    * running test program once per test.
    */
   private final BucketInfoRepository buckets = TestProgram.bean(BucketInfoRepository.class);
   private final ObjectInfoRepository objects = TestProgram.bean(ObjectInfoRepository.class);
   private final TaskInfoRepository tasks = TestProgram.bean(TaskInfoRepository.class);
   /**
    * A new random id is set before every test, and it keys each bucket, object and task the test
    * saves.
    */
   private String tenant;

   @BeforeEach
   void bucketsOfTwoOwners() {
      tenant = UUID.randomUUID().toString();
      // Alpha has 2 objects and 100 bytes, beta has 3 and 50, and gamma has 5 and 7. The sums
      // asserted below are built from these numbers.
      buckets.save(bucket("alpha", "alice", 2L, 100));
      buckets.save(bucket("beta", "alice", 3L, 50));
      buckets.save(bucket("gamma", "bob", 5L, 7));
   }

   @Test
   void nativeSumsAndCountsOfBucketsAndObjects() {
      // The first row holds the object count, bucket count and used bytes: 2+3+5=10 objects, 3
      // buckets and 100+50+7=157 bytes.
      Object[] tenantRow = buckets.summarizeForTenant(tenant).get(0);
      assertEquals(List.of(10L, 3L, 157L), numbers(tenantRow, 0));

      // Column 0 is the owner and the numbers follow it. Collectors.toMap throws on a repeated
      // key, so the query must give one row per owner: alice has 5 objects, 2 buckets and 150
      // bytes, and bob has 5, 1 and 7.
      Map<String, List<Long>> byOwner = buckets.summarizeByTenantUser(tenant, List.of("alice", "bob")).stream()
            .collect(Collectors.toMap(row -> (String) row[0], row -> numbers(row, 1)));
      assertEquals(Map.of("alice", List.of(5L, 2L, 150L), "bob", List.of(5L, 1L, 7L)), byOwner);

      String bucketPath = tenant + "/alpha";
      // The three objects have versionDeleted null, false and true. Only the first two are
      // counted, which gives 2 objects and 10+20=30 bytes.
      objects.save(object(bucketPath, "a.txt", 10, null));
      objects.save(object(bucketPath, "b.txt", 20, false));
      objects.save(object(bucketPath, "gone.txt", 40, true));
      assertEquals(2L, objects.getObjectCount(bucketPath));
      // BigDecimal.equals also compares scale, so the sum must come back with scale 0 to equal new
      // BigDecimal(30).
      assertEquals(new BigDecimal(30), objects.sumSizeOfObjectBytesInBucket(bucketPath));
      // Only a non-negative value is required, because an estimate need not match the rows just
      // saved.
      assertTrue(objects.getCountEstimation("SELECT * FROM object_info") >= 0);
   }

   @Test
   void taskStatusChangesOnlyFromTheExpectedStatus() {
      TaskInfo task = new TaskInfo();
      task.setId(UUID.randomUUID().toString());
      task.setTenantId(tenant);
      task.setStatus(Task.TaskStatus.RUNNING);
      tasks.save(task);

      // The expected status NOT_STARTED does not match the stored RUNNING, so no row changes.
      assertEquals(0, tasks.compareAndUpdateStatus(task.getId(), "FAILED", "NOT_STARTED", new Date()));
      assertEquals(1, tasks.compareAndUpdateStatus(task.getId(), "COMPLETED", "RUNNING", new Date()));
      // After the successful swap the row is COMPLETED, so expecting RUNNING no longer matches and
      // CANCELLED is not written.
      assertEquals(0, tasks.compareAndUpdateStatus(task.getId(), "CANCELLED", "RUNNING", new Date()));
      assertEquals(Task.TaskStatus.COMPLETED, tasks.findById(task.getId()).get().getStatus());
   }

   @Test
   void rsqlFiltersSelectOnARealQuery() {
      // In RSQL, ';' (AND) binds tighter than ',' (OR). So beta matches alice and b*, gamma
      // matches 7<60, and alpha fails both sides with 100 bytes.
      assertEquals(List.of("beta", "gamma"), bucketNames("owner==alice;name==b*,usedBytes<60"));
      // With the parentheses, owner alice is required. Alpha then fails both the name and the
      // 100<60 test, and gamma is bob's.
      assertEquals(List.of("beta"), bucketNames("owner==alice;(name==b*,usedBytes<60)"));
      // ALPHA still selects alpha, so the name comparison ignores case. Gamma comes in through the
      // OR on owner bob.
      assertEquals(List.of("alpha", "gamma"), bucketNames("name==ALPHA,owner==bob"));
   }

   @SuppressWarnings("unchecked")
   private List<String> bucketNames(String filter) {
      // The tenant filter is passed as the first argument, so only this test's three buckets can
      // match. The cast goes through Specification<?> because getFilterSpec does not return
      // Specification<BucketInfo>.
      Specification<BucketInfo> spec =
            (Specification<BucketInfo>) (Specification<?>) FilterUtils.getFilterSpec("tenant==" + tenant, filter);
      // Sorting the names makes the result independent of the order in which the database returns
      // rows.
      return buckets.findAll(spec).stream().map(BucketInfo::getName).sorted().collect(Collectors.toList());
   }

   private BucketInfo bucket(String name, String owner, long objectCount, long usedBytes) {
      BucketInfo bucket = new BucketInfo();
      bucket.setPath(tenant + "/" + name);
      bucket.setName(name);
      bucket.setOwner(owner);
      bucket.setStorageTenantId(tenant);
      bucket.setObjectCount(objectCount);
      bucket.setUsedBytes(usedBytes);
      return bucket;
   }

   private ObjectInfo object(String bucketPath, String key, long size, Boolean versionDeleted) {
      ObjectInfo object = new ObjectInfo();
      object.setPath(bucketPath + "/" + key);
      object.setBucketPath(bucketPath);
      object.setKey(key);
      object.setSize(size);
      object.setStorageTenantId(tenant);
      object.setVersionDeleted(versionDeleted);
      return object;
   }

   /**
    * Native query columns may come back as any Number subclass, so each value from index from
    * onward is converted to long before comparison.
    */
   private static List<Long> numbers(Object[] row, int from) {
      return java.util.Arrays.stream(row, from, row.length).map(n -> ((Number) n).longValue())
            .collect(Collectors.toList());
   }
}
