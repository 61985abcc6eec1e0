package com.vmware.voss.util;

import java.lang.reflect.Type;
import java.util.Arrays;

import org.springframework.http.MediaType;
import org.springframework.http.converter.xml.MappingJackson2XmlHttpMessageConverter;

/**
 * Reads XML request bodies that arrive as text/plain, or with no Content-Type at all (which Spring
 * treats as application/octet-stream), as S3 clients often send them. Bodies are bound through
 * Jackson XML. It only reads: responses are left to the other converters.
 */
public class MappingRawText2XmlHttpMessageConverter extends MappingJackson2XmlHttpMessageConverter {

    public MappingRawText2XmlHttpMessageConverter() {
        super();
        setSupportedMediaTypes(Arrays.asList(MediaType.TEXT_PLAIN, MediaType.APPLICATION_OCTET_STREAM));
    }

    @Override
    public boolean canWrite(Class<?> clazz, MediaType mediaType) {
        return false;
    }

    @Override
    public boolean canWrite(Type type, Class<?> clazz, MediaType mediaType) {
        return false;
    }
}
