/*
 * Plain bean with eight independent fields and no checks between them. The sizing values use boxed
 * Integer and Long, so a value that was never given stays null and can be told apart from zero.
 */
package com.vmware.voss.model;

/**
 * Settings of one VM in a vApp to restore: its name in the OVF, guest computer name, network,
 * storage profile and hardware sizing. Network and storage profile are optional.
 */
public class VmInfo {

    private String vmName;
    private String computerName;
    /**
     * networkId and networkName are set and read separately; nothing in this class keeps them
     * consistent or requires either one.
     */
    private String networkId;
    private String networkName;
    private String storageProfileId;
    /**
     * Null means not given; nothing here checks that the value is positive or a multiple of
     * coresPerSocket.
     */
    private Integer numberOfCpu;
    private Integer coresPerSocket;
    /**
     * No unit or range is enforced in this class; the value is passed through exactly as set.
     */
    private Long memorySize;

    public String getVmName() {
        return vmName;
    }

    public void setVmName(String vmName) {
        this.vmName = vmName;
    }

    public String getComputerName() {
        return computerName;
    }

    public void setComputerName(String computerName) {
        this.computerName = computerName;
    }

    public String getNetworkId() {
        return networkId;
    }

    public void setNetworkId(String networkId) {
        this.networkId = networkId;
    }

    public String getNetworkName() {
        return networkName;
    }

    public void setNetworkName(String networkName) {
        this.networkName = networkName;
    }

    public String getStorageProfileId() {
        return storageProfileId;
    }

    public void setStorageProfileId(String storageProfileId) {
        this.storageProfileId = storageProfileId;
    }

    public Integer getNumberOfCpu() {
        return numberOfCpu;
    }

    public void setNumberOfCpu(Integer numberOfCpu) {
        this.numberOfCpu = numberOfCpu;
    }

    public Integer getCoresPerSocket() {
        return coresPerSocket;
    }

    public void setCoresPerSocket(Integer coresPerSocket) {
        this.coresPerSocket = coresPerSocket;
    }

    public Long getMemorySize() {
        return memorySize;
    }

    public void setMemorySize(Long memorySize) {
        this.memorySize = memorySize;
    }
}
