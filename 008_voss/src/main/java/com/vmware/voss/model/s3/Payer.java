/*
 * Maps request-payer choices to their wire strings and tests incoming strings against them by
 * exact, case-sensitive match.
 */
package com.vmware.voss.model.s3;

public enum Payer {
    REQUESTER("Requester"),
    BUCKET_OWNER("BucketOwner");


    private String value;

    Payer(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isRequester(String value) {
        return REQUESTER.value.equals(value);
    }

    public static boolean isBucketOwner(String value) {
        return BUCKET_OWNER.value.equals(value);
    }

    /**
     * Lowercases the stored value, so REQUESTER yields "requester"; isRequester matches only the
     * capitalised "Requester".
     */
    public static String getRequesterHeaderValue() {
        return REQUESTER.getValue().toLowerCase();
    }

}
