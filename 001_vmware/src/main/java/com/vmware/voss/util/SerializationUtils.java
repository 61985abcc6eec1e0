/*
 * Turns objects into Base64-wrapped JSON and back, using the shared mapper from
 * ObjectMapperFactory; toJson gives the plain JSON. deserialize reverses serialize by
 * Base64-decoding the text and reading the JSON into the given class. It returns null for a null
 * or empty string.
 */
package com.vmware.voss.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.base.Strings;
import com.vmware.voss.factory.ObjectMapperFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class SerializationUtils {

    private SerializationUtils() { }

    public static String serialize(Object obj) throws JsonProcessingException {
        return new String(Base64.getEncoder().encode(
              ObjectMapperFactory.INSTANCE.getMapper().writeValueAsString(obj).getBytes(StandardCharsets.UTF_8)),
                          StandardCharsets.UTF_8);
    }

    public static <T> T deserialize(String data, Class<T> clazz) throws IOException {
        return Strings.isNullOrEmpty(data) ?
                null : ObjectMapperFactory.INSTANCE.getMapper().readValue(new String(Base64.getDecoder()
                        .decode(data.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8), clazz);
    }

    public static String toJson(Object obj) throws JsonProcessingException {
        return ObjectMapperFactory.INSTANCE.getMapper().writeValueAsString(obj);
    }


}
