/*
 * Binds a Delete XML request body that removes several objects in one call. Each object arrives as
 * a repeated Object element, and a Quiet flag comes with them.
 */
package com.vmware.voss.model.s3;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;

@JacksonXmlRootElement(localName = "Delete")
public class MultiObjectDelete {

    /**
     * This is a primitive, so an absent Quiet element reads as false.
     */
    @JacksonXmlProperty(localName = "Quiet")
    private boolean quiet;

    /**
     * Without wrapping, Object elements sit directly under Delete. The not-null check applies to
     * the field, which stays null when no Object element arrives unless the getter has already
     * run.
     */
    @NotNull(message = "E_FIELD_MANDATORY")
    @JacksonXmlProperty(localName = "Object")
    @JacksonXmlElementWrapper(useWrapping = false)
    private List<ObjectRef> objectsToDelete;

    public boolean isQuiet() {
        return quiet;
    }

    public void setQuiet(boolean quiet) {
        this.quiet = quiet;
    }

    /**
     * Replaces a null list with an empty mutable one and stores it, so callers can iterate or add
     * without a null check.
     */
    public List<ObjectRef> getObjectsToDelete() {
        if (objectsToDelete == null) {
            objectsToDelete = new ArrayList<>(0);
        }
        return objectsToDelete;
    }

    public void setObjectsToDelete(List<ObjectRef> objectsToDelete) {
        this.objectsToDelete = objectsToDelete;
    }
}
