/*
 * A plain bean pairing a total count with a list of vApp records; total defaults to zero and the
 * list stays null until set.
 */
package com.vmware.voss.client.model.vcloud;

import java.util.List;

public class VAppRecordList {

    private int total;
    private List<VAppRecord> record;

    public int getTotal() {
	return total;
    }

    public void setTotal(int total) {
	this.total = total;
    }

    public List<VAppRecord> getRecord() {
	return record;
    }

    public void setRecord(List<VAppRecord> record) {
	this.record = record;
    }
}
