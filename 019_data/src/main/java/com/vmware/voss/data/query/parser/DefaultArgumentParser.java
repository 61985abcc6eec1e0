package com.vmware.voss.data.query.parser;

import com.vmware.voss.error.InvalidArgumentException;
import com.vmware.voss.util.DateTimeHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.ClassUtils;

/**
 * Turns the string arguments of an RSQL comparison into values of the compared property's Java
 * type, so numbers, booleans, dates and enums are compared as such.
 */
public class DefaultArgumentParser {

   private static final String TRUE = "true";

   private static final String FALSE = "false";

   /**
    * Null arguments give an empty list. Types not handled below (String among them) keep the
    * argument text as is. An argument that cannot be read as the type is rejected as a bad filter.
    *
    * @param arguments RSQL argument texts
    * @param type      Java type of the property, primitive or boxed
    * @return the parsed values, in argument order
    */
   public <T> List<T> parse(List<String> arguments, Class<T> type) {
      if (arguments == null) {
         return Collections.emptyList();
      }
      List<T> values = new ArrayList<>(arguments.size());
      for (String argument : arguments) {
         values.add(parse(argument, type));
      }
      return values;
   }

   @SuppressWarnings({"unchecked", "rawtypes"})
   private <T> T parse(String argument, Class<T> type) {
      if (argument == null) {
         return null;
      }
      Class<?> boxed = ClassUtils.primitiveToWrapper(type);
      try {
         Object value;
         if (boxed.isEnum()) {
            value = Enum.valueOf((Class<Enum>) boxed, argument);
         } else if (boxed == Boolean.class) {
            value = parseBoolean(argument);
         } else if (boxed == Integer.class) {
            value = Integer.valueOf(argument);
         } else if (boxed == Long.class) {
            value = Long.valueOf(argument);
         } else if (boxed == Short.class) {
            value = Short.valueOf(argument);
         } else if (boxed == Double.class) {
            value = Double.valueOf(argument);
         } else if (boxed == Float.class) {
            value = Float.valueOf(argument);
         } else if (boxed == BigDecimal.class) {
            value = new BigDecimal(argument);
         } else if (Date.class.isAssignableFrom(boxed)) {
            // ISO 8601, e.g. 2021-03-04T05:06:07.089Z; text without an offset is read as GMT.
            value = DateTimeHelper.fromISO8601(argument);
         } else {
            value = argument;
         }
         return (T) value;
      } catch (IllegalArgumentException e) {
         // NumberFormatException is an IllegalArgumentException too.
         throw new InvalidArgumentException(e, "ERROR_BAD_FILTER_SYNTAX", argument);
      }
   }

   /**
    * Only "true" and "false", in any case, are accepted.
    */
   private Boolean parseBoolean(String argument) {
      if (TRUE.equalsIgnoreCase(argument)) {
         return Boolean.TRUE;
      }
      if (FALSE.equalsIgnoreCase(argument)) {
         return Boolean.FALSE;
      }
      throw new IllegalArgumentException("Not a boolean: " + argument);
   }
}
