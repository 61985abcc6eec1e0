package com.vmware.voss.data.util;

import com.vmware.voss.data.annotation.PropertyFilter;
import com.vmware.voss.data.query.GenericRSQLSpecification;
import com.vmware.voss.data.query.QuerySpecBuilder;
import com.vmware.voss.error.InvalidArgumentException;

import cz.jirutka.rsql.parser.RSQLParser;
import cz.jirutka.rsql.parser.RSQLParserException;
import cz.jirutka.rsql.parser.ast.ComparisonNode;
import cz.jirutka.rsql.parser.ast.LogicalNode;
import cz.jirutka.rsql.parser.ast.LogicalOperator;
import cz.jirutka.rsql.parser.ast.Node;
import cz.jirutka.rsql.parser.ast.RSQLOperators;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.jpa.domain.Specification;

/**
 * Builds RSQL filter strings and turns them into JPA Specifications. For Specifications built
 * directly see SpecHelper and QuerySpecBuilder.
 */
public final class FilterUtils {

    private static final String AND = ";";

    private static final String OR = ",";

    private static final String QUOTE = "\"";

    private static final String BACKSLASH = "\\";

    private static final Map<Class<?>, Map<String, String>> MODEL_ATTR_MAPPERS = new ConcurrentHashMap<>();

    private FilterUtils() {
    }

    /**
     * Maps filter names to entity attribute names, from the PropertyFilter annotations on the fields
     * of the class and its superclasses. Filter names with no annotation are not in the map. The
     * map is built once per class.
     */
    public static Map<String, String> getModelAttrMapper(Class<?> modelClass) {
        return MODEL_ATTR_MAPPERS.computeIfAbsent(modelClass, FilterUtils::buildModelAttrMapper);
    }

    private static Map<String, String> buildModelAttrMapper(Class<?> modelClass) {
        Map<String, String> mapper = new HashMap<>();
        for (Class<?> c = modelClass; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                PropertyFilter filter = field.getAnnotation(PropertyFilter.class);
                // A subclass field wins over a superclass field with the same filter name.
                if (filter != null) {
                    mapper.putIfAbsent(filter.name(), field.getName());
                }
            }
        }
        return Collections.unmodifiableMap(mapper);
    }

    /**
     * ANDs the filter with the other filters, skipping blank ones, and builds the Specification with
     * the default options (case insensitive LIKE for strings, '*' as wildcard).
     *
     * @return null when every filter is blank
     */
    public static Specification<Object> getFilterSpec(String filter, String... otherFilters) {
        String all = otherFilters == null ? filter : and(filter, and(otherFilters));
        return getFilterSpec(new GenericRSQLSpecification.Options(), all);
    }

    /**
     * Parses an RSQL filter into a Specification, one GenericRSQLSpecification per comparison,
     * joined as the filter's ';' (and) and ',' (or) say.
     *
     * @return null for a null or blank filter
     */
    public static Specification<Object> getFilterSpec(GenericRSQLSpecification.Options options, String filter) {
        if (StringUtils.isBlank(filter)) {
            return null;
        }
        Node node;
        try {
            node = new RSQLParser().parse(filter);
        } catch (RSQLParserException e) {
            throw new InvalidArgumentException(e, "ERROR_BAD_FILTER_SYNTAX", filter);
        }
        return toSpec(node, options);
    }

    private static Specification<Object> toSpec(Node node, GenericRSQLSpecification.Options options) {
        if (node instanceof LogicalNode) {
            LogicalNode logicalNode = (LogicalNode) node;
            QuerySpecBuilder builder = new QuerySpecBuilder();
            for (Node child : logicalNode.getChildren()) {
                if (logicalNode.getOperator() == LogicalOperator.AND) {
                    builder.and(toSpec(child, options));
                } else {
                    builder.or(toSpec(child, options));
                }
            }
            return builder.build();
        }
        ComparisonNode comparison = (ComparisonNode) node;
        return new GenericRSQLSpecification<>(comparison.getSelector(), comparison.getOperator(),
                comparison.getArguments(), options);
    }

    /**
     * prop=="value". The value is quoted, so any character may be in it, and is matched as
     * GenericRSQLSpecification does for '=='.
     */
    public static String matches(String prop, String value) {
        return prop + RSQLOperators.EQUAL.getSymbol() + quote(value);
    }

    /**
     * prop=lt="value".
     */
    public static String less(String prop, String value) {
        return prop + RSQLOperators.LESS_THAN.getSymbol() + quote(value);
    }

    /**
     * prop=in=("v1","v2"). RSQL has no empty list, so the values must not be empty.
     */
    public static String in(String prop, Collection<String> values) {
        return prop + RSQLOperators.IN.getSymbol()
                + values.stream().map(FilterUtils::quote).collect(Collectors.joining(OR, "(", ")"));
    }

    /**
     * Joins the non-blank filters with ';'. A filter holding ',' is put in parentheses, since ';'
     * binds tighter than ','.
     *
     * @return "" when every filter is blank
     */
    public static String and(String... filters) {
        return filters == null ? "" : and(Arrays.asList(filters));
    }

    public static String and(List<String> filters) {
        List<String> parts = filters.stream().filter(StringUtils::isNotBlank).collect(Collectors.toList());
        if (parts.size() <= 1) {
            return parts.isEmpty() ? "" : parts.get(0);
        }
        return parts.stream().map(f -> f.contains(OR) ? "(" + f + ")" : f).collect(Collectors.joining(AND));
    }

    /**
     * Joins the non-blank filters with ','. Two or more are put in parentheses, so the result can
     * be ANDed with ';' as it is.
     *
     * @return "" when every filter is blank
     */
    public static String or(String... filters) {
        List<String> parts = Arrays.stream(filters).filter(StringUtils::isNotBlank).collect(Collectors.toList());
        if (parts.size() <= 1) {
            return parts.isEmpty() ? "" : parts.get(0);
        }
        return parts.stream().collect(Collectors.joining(OR, "(", ")"));
    }

    /**
     * Double quotes the value and escapes backslashes and double quotes in it; the RSQL parser
     * reads it back unchanged. Null reads as "".
     */
    private static String quote(String value) {
        String text = value == null ? "" : value;
        return QUOTE + text.replace(BACKSLASH, BACKSLASH + BACKSLASH).replace(QUOTE, BACKSLASH + QUOTE) + QUOTE;
    }
}
