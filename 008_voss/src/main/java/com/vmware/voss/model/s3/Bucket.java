package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.Date;

/**
 * A bucket entry of an S3 bucket listing: Name and CreationDate.
 */
public class Bucket {

    @JacksonXmlProperty(localName = "Name")
    private String name;

    // The 'Z' is a literal, so the text is UTC only when the mapper formats in UTC (the default).
    @JacksonXmlProperty(localName = "CreationDate")
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    private Date creationDate;

    public Bucket() {
    }

    /**
     * Keeps only the name and creation date of the source, so the S3 form carries none of the
     * extended details.
     */
    public Bucket(Bucket source) {
        this.name = source.getName();
        this.creationDate = source.getCreationDate();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }
}
