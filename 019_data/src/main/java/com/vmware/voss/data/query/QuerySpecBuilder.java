package com.vmware.voss.data.query;

import org.springframework.data.jpa.domain.Specification;

/**
 * <p>
 * A builder class that helps to build nested or/and queries.
 * </p>
 *
 * <p>
 * Example:
 * </p>
 *
 * <pre>
 * Specification&lt;?&gt; spec = new QuerySpecBuilder().and(tenantEquals("a"))
 *    .and(
 *       new QuerySpecBuilder().or(platformEquals("a"))
 *       .orIf(true)
 *          .then(platformEquals("b"))
 *       .build())
 *    .and(creatorEquals("a"))
 *    .andIf(false)
 *       .then(creatorEquals("c"))
 *    .build();
 *</pre>
 *
 * <p>
 * The above gets compiled to the following predicate:
 * </p>
 *
 * <pre>
 *    tenantId = a and (platform = a or platform = b) and creator = a.
 * </pre>
 *
 * @see SpecHelper for the most commonly used Spring JPA Specification.
 */
public class QuerySpecBuilder {

   /**
    * null means nothing has been added yet, and build() returns null in that case.
    */
   private Specification<Object> result = null;

   public QuerySpecBuilder() {
      this(null);
   }

   public QuerySpecBuilder(Specification<Object> spec) {
      this.result = spec;
   }

   public QuerySpecBuilder and(QuerySpecBuilder builder) {
      // The nested builder's result joins as one operand, which is how a parenthesised group is
      // formed.
      and(builder.build());
      return this;
   }

   public QuerySpecBuilder and(Specification<Object> spec) {
      // The first spec becomes the result as is; later ones wrap the result left to right, so
      // or(a).or(b).and(c) means (a or b) and c.
      result = (result != null) ? result.and(spec) : spec;
      return this;
   }

   /**
    * Nothing is added until then() is called, and a false condition drops the spec.
    */
   public QueryCondition andIf(boolean condition) {
      return new AndCondition(condition);
   }

   public QuerySpecBuilder or(QuerySpecBuilder builder) {
      or(builder.build());
      return this;
   }

   public QuerySpecBuilder or(Specification<Object> spec) {
      result = (result != null) ? result.or(spec) : spec;
      return this;
   }

   public QueryCondition orIf(boolean condition) {
      return new OrCondition(condition);
   }

   public Specification<Object> build() {
      return result;
   }

   public interface QueryCondition {
      QuerySpecBuilder then(Specification<Object> spec);

      QuerySpecBuilder then(QuerySpecBuilder builder);
   }

   public abstract class ConditionBase implements QueryCondition {

      protected final boolean condition;

      protected ConditionBase(boolean condition) {
         this.condition = condition;
      }

      public QuerySpecBuilder then(QuerySpecBuilder builder) {
         return then(builder.build());
      }
   }

   public class OrCondition extends ConditionBase {

      public OrCondition(boolean condition) {
         super(condition);
      }

      @Override
      public QuerySpecBuilder then(Specification<Object> spec) {
         if (condition) {
            or(spec);
         }
         // Returns the enclosing builder so the chain keeps going on it.
         return QuerySpecBuilder.this;
      }
   }

   public class AndCondition extends ConditionBase {

      public AndCondition(boolean condition) {
         super(condition);
      }

      @Override
      public QuerySpecBuilder then(Specification<Object> spec) {
         if (condition) {
            and(spec);
         }
         return QuerySpecBuilder.this;
      }
   }
}
