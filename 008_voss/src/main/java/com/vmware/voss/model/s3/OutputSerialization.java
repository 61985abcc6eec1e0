/*
 * Holds the output options of a select query, either a CSV or a JSON group under the element of
 * that name. Jackson fills each field through its setter from the matching XML element. The nested
 * JSONOutput has its own NON_NULL rule, so a JSON element without RecordDelimiter is written
 * empty.
 */
package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * Format of the query results, CSV or JSON. Null parts are omitted.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class OutputSerialization {

    /**
     * Both groups may be set at once; this class does not choose between them.
     */
    @JacksonXmlProperty(localName = "CSV")
    private CSVOutput csv;

    @JacksonXmlProperty(localName = "JSON")
    private JSONOutput json;

    public CSVOutput getCsv() {
        return csv;
    }

    public void setCsv(CSVOutput csv) {
        this.csv = csv;
    }

    public JSONOutput getJson() {
        return json;
    }

    public void setJson(JSONOutput json) {
        this.json = json;
    }

    /**
     * JSON output options.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class JSONOutput {

        @JacksonXmlProperty(localName = "RecordDelimiter")
        private String recordDelimiter;

        public String getRecordDelimiter() {
            return recordDelimiter;
        }

        public void setRecordDelimiter(String recordDelimiter) {
            this.recordDelimiter = recordDelimiter;
        }
    }
}
