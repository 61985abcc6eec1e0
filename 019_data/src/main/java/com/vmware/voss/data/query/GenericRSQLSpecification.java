/*
 * Turns one comparison (a dotted property, an operator and string arguments) into a JPA criteria
 * predicate. toPredicate borrows a short-lived EntityManager only to read the metamodel, walks the
 * property path with findPropertyPath, joining associations along the way, and closes the manager
 * before building anything. It then parses the argument strings into the path's Java type and
 * picks a CriteriaBuilder call by the simplified operator. Options decide whether string equality
 * becomes LIKE, whether '*' acts as a wildcard and whether matching ignores case.
 */
package com.vmware.voss.data.query;

import com.vmware.voss.data.query.parser.DefaultArgumentParser;
import com.vmware.voss.data.util.FilterUtils;
import com.vmware.voss.data.util.TypeUtils;

import cz.jirutka.rsql.parser.ast.ComparisonOperator;

import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.From;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.metamodel.ManagedType;
import javax.persistence.metamodel.Metamodel;
import javax.persistence.metamodel.PluralAttribute;

import org.hibernate.query.criteria.internal.CriteriaBuilderImpl;
import org.springframework.data.jpa.domain.Specification;

/**
 * Creates a JPA Specification which matches a single, possibly dotted, property by comparing its value to
 * the given arguments with the given operator.
 *
 * @param <T> Entity type.
 */
public class GenericRSQLSpecification<T> implements Specification<T> {

   /**
    * A single static parser is shared by every instance, so it converts arguments the same way for
    * all of them.
    */
   private static DefaultArgumentParser argumentParser = new DefaultArgumentParser();

   private String property;

   /**
    * Spring Data's Specification is Serializable, and this transient field is not kept when a
    * specification is serialized.
    */
   private transient ComparisonOperator operator;

   private List<String> arguments;

   private Options options;

   /**
    * Constructor.
    *
    * @param property  Java property name of the entity field.
    * @param operator  FIQL operator.
    * @param arguments Criteria value.
    */
   public GenericRSQLSpecification(String property, ComparisonOperator operator, List<String> arguments) {
      this(property, operator, arguments, new Options());
   }

   /**
    * Constructor.
    *
    * @param property  Java property name of the entity field.
    * @param operator  FIQL operator.
    * @param arguments Criteria value.
    * @param options   Options that affect query build.
    */
   public GenericRSQLSpecification(String property, ComparisonOperator operator, List<String> arguments,
                                   Options options) {
      this.property = property;
      this.operator = operator;
      this.arguments = arguments;
      this.options = options;
   }

   @Override
   public Predicate toPredicate(Root<T> root, CriteriaQuery<?> query, CriteriaBuilder builder) {
      // The cast assumes Hibernate's criteria builder. The manager is used only for its metamodel,
      // and the finally block closes it even when the path lookup throws.
      EntityManager entityManager = ((CriteriaBuilderImpl) builder)
            .getEntityManagerFactory().createEntityManager();
      Expression propertyPath;
      try {
         propertyPath = findPropertyPath(property, root, entityManager);
      } finally {
         entityManager.close();
      }
      // Strings are converted to the path's Java type. The operators that take one value use only
      // the first converted element.
      List argumentList = argumentParser.parse(arguments, TypeUtils.uncheckedCast(propertyPath.getJavaType()));
      // An empty argument list gives null, which turns EQUAL into IS NULL and NOT_EQUAL into IS
      // NOT NULL below.
      Object argument = argumentList.isEmpty() ? null : argumentList.get(0);

      switch (RSQLQueryOperation.getSimpleOperator(operator)) {
      case EQUAL:
         // With default Options, a String argument is matched with LIKE rather than equality; for
         // example "Web*" becomes lower(path) like 'web%'.
         if (argument instanceof String && !options.isExactMatching()) {
            return createLike(builder, propertyPath, (String) argument);
         }

         if (argument == null) {
            return builder.isNull(propertyPath);
         }
         return builder.equal(propertyPath, argument);
      case NOT_EQUAL:
         // Unlike EQUAL, this branch does not check exactMatching, so a String argument always
         // goes through NOT LIKE.
         if (argument instanceof String) {
            return createNotLike(builder, propertyPath, (String) argument);
         }

         if (argument == null) {
            return builder.isNotNull(propertyPath);
         }
         return builder.notEqual(propertyPath, argument);
      case GREATER_THAN:
         return builder.greaterThan(propertyPath, (Comparable) argument);
      case GREATER_THAN_OR_EQUAL:
         return builder.greaterThanOrEqualTo(propertyPath, (Comparable) argument);
      case LESS_THAN:
         return builder.lessThan(propertyPath, (Comparable) argument);
      case LESS_THAN_OR_EQUAL:
         return builder.lessThanOrEqualTo(propertyPath, (Comparable) argument);
      case IN:
         // Compares against every parsed argument by plain equality, with no case folding.
         return propertyPath.in(argumentList);
      case NOT_IN:
         // Case-insensitive comparison against each argument.
         return builder.not(builder.lower(propertyPath)
               .in(argumentList.stream().map(arg -> String.valueOf(arg).toLowerCase()).toArray()));
      default:
      }
      // Any simplified operator not handled above produces a null predicate.
      return null;
   }

   /*
    * Walks the dotted property graph to find the path, joining associations on the way.
    * Property names are replaced by model attribute names where a mapping exists.
    */
   private Path findPropertyPath(final String propertyPath, Root startRoot, EntityManager entityManager) {
      // For "owner.name", the walk first joins owner if it is an association, switches the
      // metadata to owner's type, and then gets name on that join.
      String[] graph = propertyPath.split("\\.");
      Path o = startRoot;
      Metamodel metaModel = entityManager.getMetamodel();
      ManagedType<?> classMetadata = metaModel.managedType(startRoot.getJavaType());

      for (String attr : graph) {
         // The name is mapped before the metamodel lookup, so the lookups below use the model
         // attribute name.
         attr = converter(attr, classMetadata);
         if (isAssociationType(attr, classMetadata)) {
            Class<?> associationType = findPropertyType(attr, classMetadata);
            classMetadata = metaModel.managedType(associationType);
            // Every association segment adds a new join to the query, and the next segment is
            // resolved against that join.
            o = ((From) o).join(attr);
         } else {
            o = o.get(attr);
         }
      }
      return o;
   }

   private String converter(String attr, ManagedType<?> classMetadata) {
      // The mapper is keyed by the current entity class, so renames apply per hop. Names without
      // an entry pass through unchanged.
      Map<String, String> mapper = FilterUtils.getModelAttrMapper(classMetadata.getJavaType());
      if (mapper.containsKey(attr)) {
         return mapper.get(attr);
      }
      return attr;
   }

   private <T> Class<?> findPropertyType(String property, ManagedType<T> classMetadata) {
      Class<?> propertyType;

      // For a collection, the element type is taken (Tag rather than List<Tag>), so the next
      // segment can be resolved against the element's metadata.
      if (classMetadata.getAttribute(property).isCollection()) {
         propertyType = ((PluralAttribute) (classMetadata.getAttribute(property))).getBindableJavaType();
      } else {
         propertyType = (classMetadata.getAttribute(property)).getJavaType();
      }
      return propertyType;
   }

   private <T> boolean isAssociationType(String property, ManagedType<T> classMetadata) {
      // JPA's getAttribute throws IllegalArgumentException when the type has no attribute with
      // this name.
      return (classMetadata.getAttribute(property)).isAssociation();
   }

   private Predicate createLike(CriteriaBuilder builder, Expression<String> propertyPath, String argument) {

      // Only '*' is translated. Any '%' or '_' already in the argument keeps its LIKE meaning in
      // both modes.
      if (options.isWildcardMatching()) {
         argument = argument.replace('*', '%');
      }

      if (options.isCaseSensitive()) {
         return builder.like(propertyPath, argument);
      } else {
         // Both sides are lowered; for example, "Ab*" becomes 'ab%' and is compared against
         // lower(column).
         argument = argument.toLowerCase();
         return builder.like(builder.lower(propertyPath), argument);
      }
   }

   private Predicate createNotLike(CriteriaBuilder builder, Expression<String> propertyPath, String argument) {
      // Negates the same LIKE, so the wildcard and case options apply here too.
      return builder.not(createLike(builder, propertyPath, argument));
   }

   /**
    * Options that affect query build.
    */
   public static class Options {

      private boolean caseSensitive;

      private boolean wildcardMatching;

      private boolean exactMatching;

      /**
       * Defaults are case-insensitive, with wildcards on and exact matching off.
       */
      public Options() {
         this(false);
      }

      public Options(boolean exactMatching) {
         // Only the exact-matching flag is chosen; matching stays case-insensitive and wildcards
         // stay on.
         this(false, true, exactMatching);
      }

      public Options(boolean caseSensitive, boolean wildcardMatching) {
         this(caseSensitive, wildcardMatching, false);
      }

      public Options(boolean caseSensitive, boolean wildcardMatching, boolean exactMatching) {
         this.caseSensitive = caseSensitive;
         this.wildcardMatching = wildcardMatching;
         this.exactMatching = exactMatching;
      }

      public boolean isCaseSensitive() {
         return caseSensitive;
      }

      public void setCaseSensitive(boolean caseSensitive) {
         this.caseSensitive = caseSensitive;
      }

      public boolean isWildcardMatching() {
         return wildcardMatching;
      }

      public void setWildcardMatching(boolean wildcardMatching) {
         this.wildcardMatching = wildcardMatching;
      }

      public boolean isExactMatching() {
         return exactMatching;
      }

      public void setExactMatching(boolean exactMatching) {
         this.exactMatching = exactMatching;
      }
   }
}
