package com.vmware.voss.data.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.voss.factory.ObjectMapperFactory;

import java.util.Map;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

import org.apache.commons.lang3.StringUtils;

/**
 * Stores an attribute as JSON text in one column. The mapper uses snake_case property names, so a
 * bean such as AutoOnboardConfig is written as {"region":..,"auto_onboard":..}; map keys are
 * written as they are.
 *
 * @param <T> attribute type
 */
public abstract class JsonConverter<T> implements AttributeConverter<T, String> {

    private static final ObjectMapper MAPPER = ObjectMapperFactory.INSTANCE.getMapper();

    private final JavaType type;

    protected JsonConverter(TypeReference<T> typeReference) {
        this.type = MAPPER.getTypeFactory().constructType(typeReference);
    }

    /**
     * Null gives null.
     */
    @Override
    public String convertToDatabaseColumn(T attribute) {
        if (attribute == null) {
            return null;
        }
        try {
            return MAPPER.writeValueAsString(attribute);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Cannot write attribute as JSON", e);
        }
    }

    /**
     * Null, empty or blank text gives null.
     */
    @Override
    public T convertToEntityAttribute(String dbData) {
        if (StringUtils.isBlank(dbData)) {
            return null;
        }
        try {
            return MAPPER.readValue(dbData, type);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Cannot read column as JSON", e);
        }
    }

    /**
     * A string map, e.g. task metadata. Non-string JSON scalars are read as their text, so
     * {"auto_onboard":true} gives "true".
     */
    @Converter
    public static class StringMapConverter extends JsonConverter<Map<String, String>> {

        public StringMapConverter() {
            super(new TypeReference<Map<String, String>>() {
            });
        }
    }
}
