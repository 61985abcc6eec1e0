package com.vmware.voss.data.util;

import com.vmware.voss.data.query.OffsetBasedPageRequest;
import com.vmware.voss.error.InvalidArgumentException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

/**
 * Paging and value encoding for queries built from list options.
 */
public final class DataServiceUtils {

    private static final String ORDER_SEPARATOR = ",";

    private static final String WHITESPACES = "\\s+";

    /**
     * A LIKE wildcard ('%' or '_') not already escaped with a backslash.
     */
    private static final Pattern UNESCAPED_LIKE_WILDCARD = Pattern.compile("(?<!\\\\)([%_])");

    private DataServiceUtils() {
    }

    /**
     * Builds a page request by row offset and limit.
     *
     * @param order "property [asc|desc]", several joined by ','; the direction defaults to asc and
     *              is read in any case. Null or blank means unsorted.
     * @param offset row offset; null reads as 0
     * @param limit page size; null reads as 0
     * @return the page request
     */
    public static Pageable getPageRequest(String order, Long offset, Long limit) {
        long rowOffset = offset == null ? 0 : offset;
        int pageSize = limit == null ? 0 : (int) Math.min(limit, Integer.MAX_VALUE);
        return OffsetBasedPageRequest.of(rowOffset, pageSize, getSort(order));
    }

    private static Sort getSort(String order) {
        if (StringUtils.isBlank(order)) {
            return Sort.unsorted();
        }
        List<Sort.Order> orders = new ArrayList<>();
        for (String part : order.split(ORDER_SEPARATOR)) {
            if (StringUtils.isBlank(part)) {
                continue;
            }
            String[] tokens = part.trim().split(WHITESPACES);
            Sort.Direction direction = Sort.Direction.ASC;
            if (tokens.length > 1) {
                direction = Sort.Direction.fromOptionalString(tokens[1])
                        .orElseThrow(() -> new InvalidArgumentException("ERROR_ILLEGAL_ORDER_PARAM", order));
            }
            orders.add(new Sort.Order(direction, tokens[0]));
        }
        return Sort.by(orders);
    }

    /**
     * Escapes the LIKE wildcards '%' and '_' with a backslash (the PostgreSQL default LIKE escape),
     * so the value matches literally where specifications compare strings with LIKE. Wildcards that
     * are already escaped are left alone, so encoding twice changes nothing. '*' is not touched
     * and still serves as the caller's wildcard. Null gives null.
     */
    public static String encodedQuerySpec(String value) {
        if (value == null) {
            return null;
        }
        return UNESCAPED_LIKE_WILDCARD.matcher(value).replaceAll("\\\\$1");
    }

    /**
     * Encodes a value to be put between double quotes in an RSQL filter: the LIKE wildcards are
     * escaped as by encodedQuerySpec, then backslashes and double quotes are escaped for RSQL,
     * whose parser drops one level of backslashes in quoted text. For example a_b"c becomes
     * a\\_b\"c, which the parser reads back as a\_b"c.
     */
    public static String encodedQueryFilter(String value) {
        if (value == null) {
            return null;
        }
        return encodedQuerySpec(value).replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
