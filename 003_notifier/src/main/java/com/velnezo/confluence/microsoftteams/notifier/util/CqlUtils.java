/*
 * Builds query condition text into a caller's StringBuilder. Each add method does nothing for
 * null, empty or blank input. Otherwise it calls appendCriteria, then appends the field, an
 * operator and a value list or a single value. Quoting adds a double quote at either end only
 * where one is missing.
 */
package com.velnezo.confluence.microsoftteams.notifier.util;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.CollectionUtils;

public class CqlUtils {

    private CqlUtils() {
    }

    /**
     * For example, field "label" with items [a, b] appends label not in ("a","b").
     */
    public static void addNotInCriteria(StringBuilder builder, String fieldName, List<String> items) {
        if (!CollectionUtils.isEmpty(items)) {
            appendCriteria(builder);
            builder.append(fieldName).append(" not in (").append(quoteList(items)).append(")");
        }
    }

    public static void addCriteria(StringBuilder builder, String fieldName, List<String> items) {
        addCriteria(builder, fieldName, items, true);
    }

    public static void addCriteria(StringBuilder builder, String fieldName, List<String> items, boolean withStringQuotes) {
        if (!CollectionUtils.isEmpty(items)) {
            appendCriteria(builder);
            // No operator is inserted here, so the field name must carry it: "type in" with [page,
            // blog] gives type in ("page","blog").
            builder.append(fieldName).append(" (").append(withStringQuotes ? quoteList(items) : unquoteList(items)).append(")");
        }
    }

    public static void addInCriteria(StringBuilder builder, String fieldName, List<String> items, boolean withStringQuotes) {
        if (!CollectionUtils.isEmpty(items)) {
            appendCriteria(builder);
            // With withStringQuotes false, items [1, 2] give field in (1,2).
            builder.append(fieldName).append(" in (").append(withStringQuotes ? quoteList(items) : unquoteList(items)).append(")");
        }
    }

    public static void addEqCriteria(StringBuilder builder, String fieldName, String value) {
        if (StringUtils.isNotBlank(value)) {
            appendCriteria(builder);
            builder.append(fieldName).append(" = ").append(quoteValue(value));
        }
    }

    /**
     * An empty builder gets no prefix. After a first clause such as a = "x", the next clause is
     * joined as a = "x" and ….
     */
    public static void appendCriteria(StringBuilder cqlBuilder) {
        if (cqlBuilder.length() > 0) {
            cqlBuilder.append(" and ");
        }
    }

    public static String unquoteList(Collection<String> items) {
        // Joins with bare commas and adds no quotes: [1, 2] becomes 1,2.
        return String.join(",", items);
    }

    public static String quoteList(Collection<String> items) {
        return items.stream().map(item -> {
            // An item already quoted at both ends stays as is; abc becomes "abc", and "abc also
            // becomes "abc". Quotes inside an item are left untouched.
            if (!item.startsWith("\"")) {
                item = "\"" + item;
            }
            if (!item.endsWith("\"")) {
                item = item + "\"";
            }
            return item;
        }).collect(Collectors.joining(","));
    }

    public static String quoteValue(String value) {
        // Uses the same end-quoting rule as quoteList, for a single value.
        if (!value.startsWith("\"")) {
            value = "\"" + value;
        }
        if (!value.endsWith("\"")) {
            value = value + "\"";
        }
        return value;
    }
}
