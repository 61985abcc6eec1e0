/*
 * Servlet data binder that copies each bound value from an external request name to the real
 * property name in its field mapping, then reports the first binding failure as an
 * InvalidArgumentException.
 */
package com.vmware.voss.resource;

import com.vmware.voss.error.InvalidArgumentException;

import java.util.Map;

import javax.servlet.ServletRequest;

import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.PropertyAccessException;
import org.springframework.beans.PropertyBatchUpdateException;
import org.springframework.web.servlet.mvc.method.annotation.ExtendedServletRequestDataBinder;

public class RequestFieldDataBinder extends ExtendedServletRequestDataBinder {

    private final Map<String, String> fieldMapping;

    public RequestFieldDataBinder(Object target, String objectName, Map<String, String> fieldMapping) {
        super(target, objectName);
        this.fieldMapping = fieldMapping;
    }

    @Override
    protected void addBindValues(MutablePropertyValues values, ServletRequest request) {
        // The parent collects request parameters first; the aliases can only be copied once those
        // values are present.
        super.addBindValues(values, request);
        for (Map.Entry<String, String> entry : fieldMapping.entrySet()) {
            String from = entry.getKey();
            String to = entry.getValue();
            // The renamed entry is added beside the original, which stays in the values; names
            // absent from the request are skipped.
            if (values.contains(from)) {
                values.add(to, values.getPropertyValue(from).getValue());
            }
        }
    }

    @Override
    protected void applyPropertyValues(MutablePropertyValues mpvs) {
        try {
            // Bind request parameters onto target object.
            getPropertyAccessor().setPropertyValues(mpvs, isIgnoreUnknownFields(), isIgnoreInvalidFields());
        } catch (PropertyBatchUpdateException ex) {
            // create error for first failure
            PropertyAccessException pae = ex.getPropertyAccessExceptions()[0];
            // Only the first of possibly several property failures is reported, naming its
            // property under the BAD_PARAMETER key.
            throw new InvalidArgumentException("BAD_PARAMETER", pae.getPropertyName());
        }
    }

}
