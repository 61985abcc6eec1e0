/*
 * Maps a task: the first fields bind by their own names, while Progress, Owner, User and Details
 * use capitalized element names.
 */
package com.vmware.voss.client.model.vcloud;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.Map;

@SuppressWarnings("Duplicates")
public class VCDTask {

    public String id;
    public String status;
    public String operationName;
    public String startTime;
    public String endTime;

    public String expiryTime;

    public boolean cancelRequested;

    /**
     * This is a primitive int, so a missing Progress reads as zero.
     */
    @JacksonXmlProperty(localName = "Progress")
    public int progress;

    /**
     * Owner and User are raw maps, so their nested content stays untyped.
     */
    @JacksonXmlProperty(localName = "Owner")
    public Map owner;

    @JacksonXmlProperty(localName = "User")
    public Map user;

    @JacksonXmlProperty(localName = "Details")
    public String details;

}
