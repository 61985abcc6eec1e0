/*
 * Static checks over a Visitable request, each reading fields by name through getProperty and
 * throwing InvalidArgumentException with an error key and details on failure. The read-only and
 * required checks collect every offending field name before throwing, so one exception lists all
 * of them, formatted like [a, b].
 */
package com.vmware.voss.param;

import com.vmware.voss.error.InvalidArgumentException;
import com.vmware.voss.model.Visitable;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class CommonRequestValidator {
    private CommonRequestValidator() {
    }

    public static void validateReadOnly(Visitable request, String... readOnlyFields) {
        List<String> fields = Arrays.stream(readOnlyFields).filter(f -> request.getProperty(f) != null)
                .collect(Collectors.toList());
        if (!fields.isEmpty()) {
            throw new InvalidArgumentException("ERROR_REQUEST_FIELDS_NOT_MODIFIABLE", Arrays.toString(fields.toArray()));
        }
    }

    public static void validateRequired(Visitable request, String... requiredFields) {
        List<String> fields = Arrays.stream(requiredFields).filter(f -> request.getProperty(f) == null)
                .collect(Collectors.toList());
        if (!fields.isEmpty()) {
            throw new InvalidArgumentException("ERROR_REQUEST_FIELDS_REQUIRED", Arrays.toString(fields.toArray()));
        }
    }

    /**
     * The property goes through Integer.parseInt, so a missing or non-numeric value throws
     * NumberFormatException instead of the range error; bounds are inclusive, e.g. from 1 to 10
     * accepts 1 and 10 but rejects 11.
     */
    public static void validateRange(Visitable request, String field, Integer from, Integer to) {
        // only support Integer validation
        Integer value = Integer.parseInt(request.getProperty(field));
        if (value < from || value > to) {
            throw new InvalidArgumentException("ERROR_REQUEST_FIELD_OUT_OF_RANGE", field, from, to);
        }
    }

    // it only supports Integer fields right now
    public static void validateLessThan(Visitable request, String fieldLeft, String fieldRight) {
        Integer left = Integer.parseInt(request.getProperty(fieldLeft));
        Integer right = Integer.parseInt(request.getProperty(fieldRight));
        // Strict comparison: equal values such as 5 and 5 fail the check.
        if (!(left < right)) {
            throw new InvalidArgumentException("ERROR_REQUEST_FIELDS_NOT_LESS_THAN", fieldLeft, fieldRight);
        }
    }

}
