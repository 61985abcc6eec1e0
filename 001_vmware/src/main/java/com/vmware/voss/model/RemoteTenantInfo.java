package com.vmware.voss.model;

import java.util.Comparator;
import java.util.Objects;

/**
 * A tenant that shares a storage tenant, and whether it lives on another site. Two infos are equal
 * when their ids are, so a tenant found both locally and remotely counts once.
 */
public class RemoteTenantInfo implements Comparable<RemoteTenantInfo> {

    private static final Comparator<RemoteTenantInfo> ORDER =
            Comparator.comparing(RemoteTenantInfo::getName, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER))
                    .thenComparing(RemoteTenantInfo::getId, Comparator.nullsLast(Comparator.naturalOrder()));

    private String id;
    private String name;
    private boolean remote;

    public RemoteTenantInfo() {
    }

    public static RemoteTenantInfo fromIdAndNameAndRemote(String id, String name, boolean remote) {
        RemoteTenantInfo info = new RemoteTenantInfo();
        info.id = id;
        info.name = name;
        info.remote = remote;
        return info;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isRemote() {
        return remote;
    }

    /**
     * By name, ignoring case, then by id; missing names and ids sort last.
     */
    @Override
    public int compareTo(RemoteTenantInfo other) {
        return ORDER.compare(this, other);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return Objects.equals(id, ((RemoteTenantInfo) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
