package com.vmware.voss.helper;

import com.vmware.voss.data.util.DataServiceUtils;
import com.vmware.voss.data.util.FilterUtils;
import com.vmware.voss.error.InvalidArgumentException;

import cz.jirutka.rsql.parser.RSQLParser;
import cz.jirutka.rsql.parser.RSQLParserException;
import cz.jirutka.rsql.parser.ast.ComparisonNode;
import cz.jirutka.rsql.parser.ast.LogicalNode;
import cz.jirutka.rsql.parser.ast.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FolderSpecHelper {
    private static final Logger logger = LoggerFactory.getLogger(FolderSpecHelper.class);

    public static final String KEY = "key";

    public static final String PARENT = "parent";

    public static final String NAME = "name";

    private static final String LAST_MODIFIED = "lastModified";

    private FolderSpecHelper() {

    }

    /**
     * Convert filter predicate in query param to data domain filter string,
     * prefixing the values of key predicates.
     */
    public static String fillPrefixToFilter(String filterString, String prefix) {
        // Blank input, including null, is returned as is, because the parser rejects an empty
        // string.
        if (StringUtils.isBlank(filterString)) {
            return filterString;
        }
        String filter = handlerQuotationsForKey(filterString);
        List<String> predicates = null;
        try {
            Node node = new RSQLParser().parse(filter);
            predicates = handleObjectFilterNode(node, prefix);
        } catch (RSQLParserException re) {
            throw new InvalidArgumentException(
                    re, "ERROR_BAD_FILTER_SYNTAX", new Object[]{filter});
        }
        return FilterUtils.and(predicates);
    }

    /**
     * Values with special characters in a key comparison node may be wrapped in \" \"
     * as a quotation. These are turned into plain double quotes before the filter is
     * handed to the RSQL parser.
     */
    private static String handlerQuotationsForKey(String filteredString) {
        //To match pattern like key==\"folder\\ 023\\/\\ tes\"
        Pattern p = Pattern.compile("key==(\\\\\"(.*?)\\\\\")");
        Matcher m = p.matcher(filteredString);
        while (m.find()) {
            //original key value, like \"folder\\ 023\\/\\ tes\"
            String matchedValue = m.group(1);
            //drop the leading backslash and the trailing \" and close with a plain quote
            filteredString =
                    filteredString.replace(matchedValue,
                            matchedValue.substring(1, matchedValue.length() - 2) + "\"");
        }
        logger.debug("The filter string pass into RSQLParser is: {}", filteredString);
        return filteredString;
    }

    /**
     * Convert the field of sort criteria to data domain order string, such as "asc":
     * key to name
     * parent to parent
     * lastModified to lastModified
     * An unknown field yields an empty string.
     */
    public static String convertToFolderOrder(String orderString) {
        if (StringUtils.isBlank(orderString)) {
            return orderString;
        }
        // Expects "field direction", e.g. "key asc" becomes "name asc". Input without a space is
        // returned unmapped, and only the first space splits.
        int index = orderString.indexOf(' ');
        if (index == -1) {
            return orderString;
        }
        String propName = orderString.substring(0, index);
        // check against folder property names
        propName = getFolderPropMapping().get(propName);
        // An unknown field such as "size desc" yields "", not the original string.
        if (StringUtils.isBlank(propName)) {
            return "";
        } else {
            return propName + " " + orderString.substring(index + 1);
        }
    }

    /**
     * Convert the field of filter predicate to data domain filter string, such as "==":
     * key to name,
     * parent to parent,
     * lastModified to lastModified
     */
    public static String convertToFolderFilter(String filterString, String prefix) {
        if (StringUtils.isBlank(filterString)) { //RSQLParser won't accept empty string!
            return filterString;
        }

        List<String> predicates = null;
        try {
            Node node = new RSQLParser().parse(filterString);
            predicates = handleFolderFilterNode(node, prefix, getFolderPropMapping());
        } catch (RSQLParserException re) {
            throw new InvalidArgumentException(
                    re, "ERROR_BAD_FILTER_SYNTAX", new Object[]{filterString});
        }
        return FilterUtils.and(predicates);
    }

    /**
     * A new map on each call, from query field to data field. Only key is renamed, to name.
     */
    private static Map<String, String> getFolderPropMapping() {
        Map<String, String> propMapping = new HashMap<>();
        propMapping.put(KEY, "name");
        propMapping.put(PARENT, "parent");
        propMapping.put(LAST_MODIFIED, "lastModified");
        return propMapping;
    }

    private static List<String> handleObjectFilterNode(Node node, String prefix) {
        List<String> predicates = new ArrayList<>();
        if (node instanceof LogicalNode) {
            ((LogicalNode) node).getChildren()
                    .forEach((n) -> {
                        predicates.addAll(handleObjectFilterNode(n, prefix));
                    });
        }

        if (node instanceof ComparisonNode) {
            ComparisonNode compNode = (ComparisonNode) node;
            String selector = compNode.getSelector();
            if (StringUtils.equals(selector, KEY)) {
                // With a blank prefix the key predicate is dropped rather than kept without a
                // prefix.
                if (StringUtils.isNotBlank(prefix)) {
                    List<String> arguments = compNode.getArguments().stream()
                            .map(argument -> prefix + argument)
                            .collect(Collectors.toList());
                    ComparisonNode replaced = new ComparisonNode(
                            compNode.getOperator(), selector,
                            arguments.stream().map(a -> DataServiceUtils.encodedQuerySpec(a))
                                    .collect(Collectors.toList()));
                    predicates.add(replaced.toString());
                }
            }
        }
        return predicates;
    }

    private static List<String> handleFolderFilterNode(Node node, String prefix, Map<String, String> propMapping) {
        List<String> predicates = new ArrayList<>();
        if (node instanceof LogicalNode) {
            ((LogicalNode) node).getChildren()
                    .forEach((n) -> {
                        predicates.addAll(handleFolderFilterNode(n, prefix, propMapping));
                    });
        }
        if (node instanceof ComparisonNode) {
            ComparisonNode compNode = (ComparisonNode) node;
            String selector = compNode.getSelector();
            //check against query field property map
            selector = propMapping.get(selector);
            if (StringUtils.isBlank(selector)) {
                // Selectors outside the mapping are dropped silently.
                return predicates;
            }
            List<String> arguments = compNode.getArguments();
            //add prefix to selector name filter, eg name==*xx*
            if (StringUtils.isNotBlank(prefix) &&
                    StringUtils.equals(selector, NAME)) {
                arguments = arguments.stream().map(argument -> prefix + argument)
                        .collect(Collectors.toList());
            }
            ComparisonNode replaced = new ComparisonNode(
                    compNode.getOperator(), selector,
                    arguments.stream()
                            .map(a -> DataServiceUtils.encodedQuerySpec(a))
                            .collect(Collectors.toList()));
            predicates.add(replaced.toString());
        }
        return predicates;
    }

}
