package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Adds what the JSON API reports beyond the DeleteResult element: whether the delete was handed to
 * a background task. The requester-charged flag goes out as a response header, never in the body.
 */
public class MultiObjectDeleteResultEx extends MultiObjectDeleteResult {

    /**
     * True when the delete runs asynchronously; the deleted and error lists are then empty.
     */
    private boolean async;

    @JsonIgnore
    private boolean isRequesterCharged;

    public MultiObjectDeleteResultEx() {
    }

    /**
     * Shares the source's lists, as the base copy constructor does. An extended source also passes
     * on its async and requester-charged flags.
     */
    public MultiObjectDeleteResultEx(MultiObjectDeleteResult multiObjectDeleteResult) {
        super(multiObjectDeleteResult);
        if (multiObjectDeleteResult instanceof MultiObjectDeleteResultEx) {
            MultiObjectDeleteResultEx source = (MultiObjectDeleteResultEx) multiObjectDeleteResult;
            this.async = source.isAsync();
            this.isRequesterCharged = source.isRequesterCharged();
        }
    }

    public MultiObjectDeleteResultEx(boolean async) {
        this.async = async;
    }

    public boolean isAsync() {
        return async;
    }

    @JsonIgnore
    public boolean isRequesterCharged() {
        return isRequesterCharged;
    }

    public void setRequesterCharged(boolean requesterCharged) {
        isRequesterCharged = requesterCharged;
    }
}
