/*
 * Builds the DeleteResult XML response of a multi-object delete, with one unwrapped Deleted
 * element per removed object and one Error element per failure. The getters create empty lists on
 * demand, and NON_NULL inclusion omits any list never touched.
 */
package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JacksonXmlRootElement(localName = "DeleteResult")
public class MultiObjectDeleteResult {

    @JacksonXmlProperty(localName = "Deleted")
    @JacksonXmlElementWrapper(useWrapping = false)
    private List<DeletedObject> objectRefs;

    @JacksonXmlProperty(localName = "Error")
    @JacksonXmlElementWrapper(useWrapping = false)
    private List<DeleteError> errors;

    public MultiObjectDeleteResult() {
    }

    /**
     * Shares the other result's lists rather than copying them. Calling its getters also creates
     * empty lists in the source if it had none.
     */
    public MultiObjectDeleteResult(MultiObjectDeleteResult multiObjectDeleteResult) {
        this.objectRefs = multiObjectDeleteResult.getObjectRefs();
        this.errors = multiObjectDeleteResult.getErrors();
    }

    /**
     * Creating the list on first access lets callers add entries directly. Before any access the
     * field is null, so it is left out of output.
     */
    public List<DeletedObject> getObjectRefs() {
        if (objectRefs == null) {
            objectRefs = new ArrayList<>();
        }
        return objectRefs;
    }

    public void setObjectRefs(List<DeletedObject> objectRefs) {
        this.objectRefs = objectRefs;
    }

    public List<DeleteError> getErrors() {
        if (errors == null) {
            errors = new ArrayList<>();
        }
        return errors;
    }

    public void setErrors(List<DeleteError> errors) {
        this.errors = errors;
    }
}
