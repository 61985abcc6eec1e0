/*
 * Hands out freshly built Jackson mappers on each call rather than caching them. JSON and XML
 * mappers share the settings applied in build and default to snake_case names, while the YAML
 * mapper is configured separately with only lenient handling of unknown properties.
 */
package com.vmware.voss.factory;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;

import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;

public enum ObjectMapperFactory {

    INSTANCE;

    private ObjectMapper build(PropertyNamingStrategy strategy, boolean createXmlMapper) {
        Jackson2ObjectMapperBuilder builder = new Jackson2ObjectMapperBuilder().propertyNamingStrategy(strategy);
        builder.createXmlMapper(createXmlMapper);
        // Enums are written and read through toString, so renaming a constant's toString output
        // changes the wire format in both directions.
        builder.featuresToEnable(SerializationFeature.WRITE_ENUMS_USING_TO_STRING);
        builder.featuresToEnable(DeserializationFeature.READ_ENUMS_USING_TO_STRING);
        // Unknown fields are ignored, and a float such as 1.5 sent for an integer field fails
        // instead of being truncated.
        builder.featuresToDisable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        builder.featuresToDisable(DeserializationFeature.ACCEPT_FLOAT_AS_INT);
        return builder.build();
    }

    public ObjectMapper getMapper() {
        // Maps Java names to snake_case, for example requestId becomes request_id.
        return getMapper(PropertyNamingStrategies.SNAKE_CASE);
    }

    public ObjectMapper getMapper(PropertyNamingStrategy strategy) {
        return getMapper(strategy, false);
    }

    public ObjectMapper getMapper(PropertyNamingStrategy strategy, boolean createXmlMapper) {
        return build(strategy, createXmlMapper);
    }

    /** Yaml object mapper is configured separately from the json object mapper. */
    public ObjectMapper getYamlMapper() {
        return buildYamlMapper();
    }

    private ObjectMapper buildYamlMapper() {
        // Disabling the document start marker keeps output from beginning with "---".
        ObjectMapper yamlMapper = new ObjectMapper(
                new YAMLFactory().disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER));
        yamlMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return yamlMapper;
    }

}
