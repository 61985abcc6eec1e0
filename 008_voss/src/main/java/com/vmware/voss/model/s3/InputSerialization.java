package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * Format of the object being queried. One of CSV, JSON or Parquet is expected; null parts are
 * omitted.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class InputSerialization {

    @JacksonXmlProperty(localName = "CSV")
    private CSVInput csv;

    /**
     * "NONE", "GZIP" or "BZIP2", kept as given.
     */
    @JacksonXmlProperty(localName = "CompressionType")
    private String compressionType;

    @JacksonXmlProperty(localName = "JSON")
    private JSONInput json;

    /**
     * Parquet has no options; only the presence of the element counts.
     */
    @JacksonXmlProperty(localName = "Parquet")
    private ParquetInput parquet;

    public CSVInput getCsv() {
        return csv;
    }

    public void setCsv(CSVInput csv) {
        this.csv = csv;
    }

    public String getCompressionType() {
        return compressionType;
    }

    public void setCompressionType(String compressionType) {
        this.compressionType = compressionType;
    }

    public JSONInput getJson() {
        return json;
    }

    public void setJson(JSONInput json) {
        this.json = json;
    }

    public ParquetInput getParquet() {
        return parquet;
    }

    public void setParquet(ParquetInput parquet) {
        this.parquet = parquet;
    }

    /**
     * JSON input options.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class JSONInput {

        /**
         * "DOCUMENT" or "LINES", kept as given.
         */
        @JacksonXmlProperty(localName = "Type")
        private String type;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    /**
     * Parquet input, which carries no options.
     */
    public static class ParquetInput {
    }
}
