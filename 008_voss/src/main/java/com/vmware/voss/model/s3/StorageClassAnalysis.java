/*
 * Storage class analysis settings, holding an optional data export read from and written to a
 * DataExport element.
 */
package com.vmware.voss.model.s3;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

public class StorageClassAnalysis {

    @JacksonXmlProperty(localName = "DataExport")
    private DataExport dataExport;

    public DataExport getDataExport() {
        return dataExport;
    }

    public void setDataExport(DataExport dataExport) {
        this.dataExport = dataExport;
    }

}
