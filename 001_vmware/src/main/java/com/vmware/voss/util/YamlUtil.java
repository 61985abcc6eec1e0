package com.vmware.voss.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

/**
 * Utility for handling yaml file reading
 */
public class YamlUtil<T> {

    private static final Logger logger = LoggerFactory.getLogger(YamlUtil.class);

    /**
     * Read the specified classpath yaml file and map it into an object of the given class.
     * @param objectClass the target class
     * @param yamlFilePath the classpath path of the yaml file
     * @return the instance of the target object, or null if the file can't be loaded
     */
    public T read(Class<T> objectClass, String yamlFilePath) {
        try {
            Resource resource = new ClassPathResource(yamlFilePath);
            ObjectMapper objectMapper = new ObjectMapper(new YAMLFactory());
            // A file missing from the classpath makes getURL throw FileNotFoundException, and
            // Jackson parse errors are IOExceptions too, so both end in the null return.
            return objectMapper.readValue(resource.getURL(), objectClass);
        } catch (IOException e) {
            logger.error("Failed to load yaml file: " + yamlFilePath, e);
            // Callers must handle null.
            return null;
        }
    }
}
