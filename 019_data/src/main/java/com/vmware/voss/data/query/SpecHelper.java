package com.vmware.voss.data.query;

import cz.jirutka.rsql.parser.ast.ComparisonOperator;
import cz.jirutka.rsql.parser.ast.RSQLOperators;

import java.util.Arrays;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;

/**
 * The helper class for creating commonly used query Specifications. For complex specifications see QuerySpecBuilder.
 */
public class SpecHelper {

    private SpecHelper() {
        // Do not instantiate
    }

    private static final String CREATOR = "creator";

    private static final String OWNER = "owner";

    private static final String OWNER_ID = "ownerId";

    private static final String TENANT_ID = "tenantId";

    private static final String NAME = "name";

    private static final String DELETED = "deleted";

    private static final String FALSE = "false";

    private static final String PATH = "path";

    private static final String SLASH = "/";

    private static final String ASTERISK = "*";

    public static Specification<Object> tenantEquals(String tenant) {
        // Uses default matching, so the tenant is compared with a case-insensitive LIKE and '*' in
        // it acts as a wildcard.
        return matches(TENANT_ID, tenant);
    }

    public static Specification<Object> creatorEquals(String creator) {
        return matches(CREATOR, creator);
    }

    public static Specification<Object> ownerEquals(String owner) {
        return matches(OWNER, owner);
    }

    public static Specification<Object> ownerIdEquals(String ownerId) {
        return matches(OWNER_ID, ownerId);
    }

    public static Specification<Object> stillLive() {
        // The string "false" is parsed into the property's type; only a String-typed property
        // would get LIKE instead of equality.
        return matches(DELETED, FALSE);
    }

    public static Specification<Object> restrictName(List<String> names) {
        // IN matching is exact and case sensitive, unlike matches().
        return in(NAME, names);
    }

    public static Specification<Object> platformEquals(String platformType) {
        return matches(PATH, platformType + SLASH + ASTERISK);
    }

    public static Specification<Object> anyTenant(List<String> tenants) { return in(TENANT_ID, tenants); }

    public static Specification<Object> or(Specification<Object>... specs) {
        QuerySpecBuilder builder = new QuerySpecBuilder();
        // The first spec starts the result, and the rest are ORed left to right; with no specs the
        // result is null.
        Arrays.stream(specs).forEach(builder::or);
        return builder.build();
    }

    public static Specification<Object> and(Specification<Object>... specs) {
        QuerySpecBuilder builder = new QuerySpecBuilder();
        Arrays.stream(specs).forEach(builder::and);
        return builder.build();
    }

    /**
     * Accepts lists of argument and creates a specification
     * <pre>prop IN (arg1, arg2,...)</pre>
     *
     * @param prop property name
     * @param args argument list
     * @return the specification
     */
    public static Specification<Object> in(String prop, List<String> args) {
        return spec(prop, args, RSQLOperators.IN);
    }

    /**
     * Accepts lists of argument and creates a specification
     * <pre>prop NOT IN (arg1, arg2,...)</pre>
     *
     * @param prop property name
     * @param args argument list
     * @return the specification
     */
    public static Specification<Object> notIn(String prop, List<String> args) {
        return spec(prop, args, RSQLOperators.NOT_IN);
    }

    /**
     * Accepts variable number of arguments and creates a specification
     * <pre>prop = args or prop like args</pre>
     *
     * @param prop property name
     * @param args arguments
     * @return the specification
     */
    public static Specification<Object> matches(String prop, String... args) {
       // exactMatch false means a String argument is matched with LIKE.
       return matches(false, prop, args);
    }

    /**
     * Accepts variable number of arguments and creates a specification
     * <pre>prop = args or prop like args</pre>
     *
     * @param exactMatch whether strings are compared exactly instead of with like
     * @param prop property name
     * @param args arguments
     * @return the specification
     */
    public static Specification<Object> matches(boolean exactMatch, String prop, String... args) {
        // The default is case insensitive.
        return matches(exactMatch, false, prop, args);
    }

    /**
     * Accepts variable number of arguments and creates a specification
     * <pre>prop = args or prop like args</pre>
     *
     * @param exactMatch whether strings are compared exactly instead of with like
     * @param caseSensitive whether like matching is case sensitive
     * @param prop property name
     * @param args arguments
     * @return the specification
     */
    public static Specification<Object> matches(boolean exactMatch, boolean caseSensitive, String prop, String... args) {
        if (args != null) {
            // The multi-value flag is set only when more than one argument is given.
            ComparisonOperator operator = new ComparisonOperator(RSQLOperators.EQUAL.getSymbol(), args.length > 1);
            GenericRSQLSpecification.Options options = new GenericRSQLSpecification.Options();
            options.setExactMatching(exactMatch);
            options.setCaseSensitive(caseSensitive);
            return spec(prop, Arrays.asList(args), operator, options);
        } else {           // argument is null
            ComparisonOperator operator = new ComparisonOperator(RSQLOperators.EQUAL.getSymbol(), false);
            return spec(prop, null, operator);
        }

    }

    /**
     * Accepts variable number of arguments and creates a specification
     * <pre> prop != or not like args</pre>
     *
     * @param prop property name
     * @param args arguments
     * @return the specification
     */
    public static Specification<Object> notMatch(String prop, String... args) {
        // There is no exact variant because NOT_EQUAL always uses NOT LIKE for strings.
        return notMatch(false, prop, args);
    }

    /**
     * Accepts variable number of arguments and creates a specification
     * <pre> prop != or not like args</pre>
     *
     * @param caseSensitive whether like matching is case sensitive
     * @param prop property name
     * @param args arguments
     * @return the specification
     */
    public static Specification<Object> notMatch(boolean caseSensitive, String prop, String... args) {
        GenericRSQLSpecification.Options options = new GenericRSQLSpecification.Options();
        options.setCaseSensitive(caseSensitive);
        // args must be non-null, since this method has no null branch and reads args.length
        // directly.
        ComparisonOperator operator = new ComparisonOperator(RSQLOperators.NOT_EQUAL.getSymbol(), (args.length > 1));
        return spec(prop, Arrays.asList(args), operator, options);
    }

    private static  Specification<Object> spec(String prop, List<String> args, ComparisonOperator operator,
                                             GenericRSQLSpecification.Options options) {
        return new GenericRSQLSpecification<>(prop, operator, args, options);
    }

    private static Specification<Object> spec(String prop, List<String> args, ComparisonOperator operator) {
        // Uses the default Options: case insensitive, with '*' wildcards.
        return new GenericRSQLSpecification<>(prop, operator, args);
    }
}
