/*
 * Turns a vCloud JSON result into paging counters and a list of raw record maps, then into an
 * ItemList. Jackson sends every ItemListResult through the nested Deserializer, which fills page,
 * pageSize, total and records. Callers then pick toIdList, toItemList with a mapping function, or
 * toItemList with a class, and all three share the same paging rules.
 */
package com.vmware.voss.client.model.vcloud;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * vcloud api common result
 */
@JsonDeserialize(using = ItemListResult.Deserializer.class)
public class ItemListResult {
    /**
     * Walks the fields of one JSON object by hand, starting on its opening token. The loop ends at
     * the first END_OBJECT it reaches at this level.
     */
    static class Deserializer extends JsonDeserializer<ItemListResult> {
        @Override
        public ItemListResult deserialize(JsonParser p,
            DeserializationContext ctxt) throws IOException {
            ItemListResult result = new ItemListResult();
            while (p.nextToken() != JsonToken.END_OBJECT) {
                if (p.getCurrentToken() == JsonToken.FIELD_NAME) {
                    String fieldName = p.getValueAsString();
                    if (p.nextToken() == JsonToken.START_OBJECT) {
                        // Each object-valued field other than Link becomes one record, in the
                        // order met, so {"Link":{…},"A":{…},"B":{…}} yields two records. Link
                        // objects are skipped whole so their closing brace does not end the loop
                        // early.
                        if (fieldName.equals("Link")) {
                            p.skipChildren();
                        } else {
                            @SuppressWarnings("unchecked")
                            Map ref = p.readValueAs(Map.class);
                            result.getRecords().add(ref);
                        }
                    } else {
                        // Only total, page and pageSize are kept, read with getValueAsInt, which
                        // gives 0 for a value it cannot convert. A field that never appears keeps
                        // its int default of 0.
                        switch (fieldName) {
                        case "total":
                            result.total = p.getValueAsInt();
                            break;
                        case "page":
                            result.page = p.getValueAsInt();
                            break;
                        case "pageSize":
                            result.pageSize = p.getValueAsInt();
                            break;
                        default:
                            break;
                        }
                    }
                } else {
                    // Anything other than a field name at this point, such as a bare value, stops
                    // parsing.
                    throw new JsonParseException(p, "unexpected token");
                }
            }
            return result;
        }
    }

    private int page;
    private int pageSize;
    private int total;

    public int getPage() {
        return this.page;
    }

    public int getPageSize() {
        return this.pageSize;
    }

    public int getTotal() {
        return this.total;
    }

    public List<Map> getRecords() {
        return this.records;
    }

    /**
     * Starts empty, so input with no object-valued fields gives zero records rather than null.
     */
    private List<Map> records = new ArrayList<>();

    @Override
    public String toString() {
        return records.toString();
    }

    /**
     * Shared by every toItemList(Class) call. Unknown-property failure is off, so map keys with no
     * matching field are dropped instead of failing the conversion.
     */
    private static ObjectMapper mapper = new ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * <pre>
     * convert records list to string list
     * the assumption is each Map is a {href: urn of object }
     * </pre>
     * 
     * @return strings
     */
    public ItemList<String> toIdList() {
        return toItemList(map -> {
            // Each record's href must be a String, or the cast throws ClassCastException.
            String href = (String) map.get("href");
            return IdHelper.getIdFromUrn(href);
        });
    }

    public <T> ItemList<T> toItemList(Function<Map, T> mappingFunction) {
        ItemList<T> itemList = new ItemList<T>();
        // Paging is normalized: page is at least 1, and pageSize and total are at least 0. With
        // pageSize below 1 there is one page; otherwise totalPage is a ceiling division. For
        // example, total 25 with pageSize 10 gives 24/10+1 = 3, and total 0 gives -1/10+1 = 1,
        // since Java truncates toward zero.
        itemList.setPage(page < 1 ? 1 : page);
        itemList.setPageSize(pageSize < 0 ? 0 : pageSize);
        itemList.setTotal(total < 0 ? 0 : total);
        if (pageSize < 1) {
            itemList.setTotalPage(1);
        } else {
            itemList.setTotalPage((total - 1) / pageSize + 1);
        }
        itemList.setItems(records.stream().map(mappingFunction).collect(Collectors.toList()));
        return itemList;
    }

    /**
     * Applies the same paging rules to a list the caller already built, passing it to setItems
     * without mapping.
     */
    public static <T> ItemList<T> toItemList(List<T> listClass, int page, int pageSize, int total) {
        ItemList<T> itemList = new ItemList<T>();
        itemList.setPage(page < 1 ? 1 : page);
        itemList.setPageSize(pageSize < 0 ? 0 : pageSize);
        itemList.setTotal(total < 0 ? 0 : total);
        if (pageSize < 1) {
            itemList.setTotalPage(1);
        } else {
            itemList.setTotalPage((total - 1) / pageSize + 1);
        }
        itemList.setItems(listClass);
        return itemList;
    }


    /**
     * <pre>
     * convert records list to Java object list
     * </pre>
     * 
     * @param <T> a Java class. All json fields will be mapped to fields by the same name in the
     *            Java class. Unmapped values will be ignored.
     * @param itemClass a Java class
     * @return list of {@link T}
     */
    public <T> ItemList<T> toItemList(Class<T> itemClass) {
        return toItemList(map -> mapper.convertValue(map, itemClass));
    }
}
