/*
 * Contract for listing data schemas, fetching one by name, and validating a field value against a
 * named schema.
 */
package com.vmware.voss.service;

import com.vmware.voss.model.DataSchema;
import com.vmware.voss.model.Page;

public interface SchemaService {

    Page<DataSchema> listTypes();

    DataSchema getType(String name);

    void validate(String name, String field, String value);
}
