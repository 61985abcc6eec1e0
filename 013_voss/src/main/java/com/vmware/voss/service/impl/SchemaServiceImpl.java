/*
 * Builds a schema at startup for each model class annotated with DataType under the model package,
 * keyed by the annotation's value. Each schema records the class's fields, their types, and
 * whether they support filtering and sorting, and with which operators. listTypes and getType
 * serve these schemas. validate parses an RSQL filter and a sort string and checks them against a
 * type's schema, throwing InvalidArgumentException for an unknown type, property or operator, or
 * for bad syntax. The map is written only in afterPropertiesSet and is only read afterwards.
 */
package com.vmware.voss.service.impl;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.common.base.Strings;
import com.vmware.voss.error.InvalidArgumentException;
import com.vmware.voss.error.NotFoundException;
import com.vmware.voss.model.DataSchema;
import com.vmware.voss.model.DataType;
import com.vmware.voss.model.Page;
import com.vmware.voss.param.PageBuilder;
import com.vmware.voss.service.SchemaService;

import cz.jirutka.rsql.parser.RSQLParser;
import cz.jirutka.rsql.parser.RSQLParserException;
import cz.jirutka.rsql.parser.ast.ComparisonNode;
import cz.jirutka.rsql.parser.ast.LogicalNode;
import cz.jirutka.rsql.parser.ast.Node;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@Service
public class SchemaServiceImpl implements SchemaService, InitializingBean {

   private static final Logger logger = LoggerFactory.getLogger(SchemaServiceImpl.class);
   private static final String MODEL_BASE_PACKAGE = "com.vmware.voss.model";
   /**
    * Splits DataType includeOperators entries written as "property:operator". For example,
    * "name:==" gives key name and operator ==.
    */
   private static final String PROP_OPT_SEPARATOR = ":";
   /**
    * Numeric comparison operators left out of a property's listed operators;
    * they are still accepted through the full operators.
    */
   private static final List<String> skippingOps = Arrays.asList("=gt=", "=ge=", "=lt=", "=le=");

   /**
    * Keyed by DataType value; if two classes share a value, the one scanned later replaces the
    * earlier one.
    */
   private Map<String, DataSchema> types = new HashMap<>();

   @Override
   public void afterPropertiesSet() {
      // False turns off the default component filters, so only classes carrying DataType are
      // found.
      ClassPathScanningCandidateComponentProvider provider =
            new ClassPathScanningCandidateComponentProvider(false);
      provider.addIncludeFilter(new AnnotationTypeFilter(DataType.class));
      final Set<BeanDefinition> beans = provider.findCandidateComponents(MODEL_BASE_PACKAGE);
      // A class that cannot be loaded is logged and left out of the map.
      beans.forEach(b -> {
         try {
            Class clazz = Class.forName(b.getBeanClassName());
            DataType dataType = (DataType) clazz.getAnnotation(DataType.class);
            DataSchema dataSchema = new DataSchema();
            dataSchema.setName(dataType.value());
            JsonIgnoreProperties jsonIgnore =
                  (JsonIgnoreProperties) clazz.getAnnotation(JsonIgnoreProperties.class);
            // Class-level JsonIgnoreProperties names are passed down the recursion, so they also
            // hide fields declared in superclasses.
            List<String> excludeProperties = jsonIgnore == null ? Collections.emptyList()
                  : Arrays.asList(jsonIgnore.value());
            setSchemaProperties(dataSchema, clazz, dataType, excludeProperties);
            types.put(dataType.value(), dataSchema);
         } catch (ClassNotFoundException e) {
            logger.error("Not found model class for: {}", b.getBeanClassName());
         }
      });
   }

   private static void setSchemaProperties(DataSchema schema,
         Class clazz,
         DataType dataType,
         List<String> excludeProperties) {
      List<String> filterProperties = Arrays.asList(dataType.filterProperties());
      List<String> sortProperties = Arrays.asList(dataType.sortableProperties());
      MultiValueMap<String, String> includeOperators = new LinkedMultiValueMap<>();
      for (String exc : dataType.includeOperators()) {
         // Each entry has to contain the separator, because pair[1] is read without a check.
         String[] pair = exc.split(PROP_OPT_SEPARATOR);
         includeOperators.add(pair[0], pair[1]);
      }
      for (Field f : clazz.getDeclaredFields()) {
         if (!include(excludeProperties, f)) {
            continue;
         }

         DataSchema.PropertyInfo property = new DataSchema.PropertyInfo();
         property.setName(f.getName());
         property.setType(DataSchema.PropertyType.from(f.getType()));
         // A field is filterable only if its type allows filtering and the annotation lists its
         // name.
         property.setSupportFilter(property.getType().isCanFilter()
               && filterProperties.contains(f.getName()));
         if (property.isSupportFilter()) {
            // Operators configured for a property replace the type's default operators entirely,
            // rather than adding to them.
            List<String> operators = includeOperators.containsKey(f.getName()) ?
                  includeOperators.get(f.getName()) : property.getType().getOperators();
            // The listed operators drop the numeric comparisons, while the full operators keep
            // them, and only the full operators are checked by validateFilter. Example: [==, =gt=]
            // gives operators [==] and full operators [==, =gt=].
            property.getOperators().addAll(operators.stream()
                  .filter(op -> !skippingOps.contains(op))
                  .collect(Collectors.toList()));
            property.getFullOperators().addAll(operators);
         }
         // Sort support is also gated on isCanFilter.
         property.setSupportSort(property.getType().isCanFilter()
               && sortProperties.contains(f.getName()));

         // Superclasses are scanned after the subclass, so a superclass field with the same name
         // replaces the subclass's entry.
         schema.getProperties().put(f.getName(), property);
      }

      // scan parent class
      if (clazz.getSuperclass() != null && !Object.class.equals(clazz.getSuperclass())) {
         setSchemaProperties(schema, clazz.getSuperclass(), dataType, excludeProperties);
      }
   }

   private static boolean include(List<String> excludeProperties, Field f) {
      JsonIgnore ignore = f.getAnnotation(JsonIgnore.class);
      // A field is skipped if JsonIgnore is set to true, if its name is in the class-level ignore
      // list, or if it is static.
      return (ignore == null || !ignore.value())
            && !excludeProperties.contains(f.getName())
            && !Modifier.isStatic(f.getModifiers());
   }

   @Override
   public Page<DataSchema> listTypes() {
      // All schemas are returned as a single page, with the total equal to their count.
      return new PageBuilder<>(new ArrayList<>(types.values()))
            .total((long) types.size())
            .build();
   }

   @Override
   public DataSchema getType(String type) {
      if (!types.containsKey(type)) {
         throw new NotFoundException("TYPE_NOT_FOUND", type);
      }
      return types.get(type);
   }

   @Override
   public void validate(String type, String filter, String sort) {
      // An unknown type is rejected even when both the filter and the sort are empty.
      if (!types.containsKey(type)) {
         throw new InvalidArgumentException("ERROR_TYPE_NOT_SUPPORT_FILTER", type, filter);
      }
      validateFilter(type, filter);
      validateSort(type, sort);
   }

   private void validateSort(String type, String sort) {
      if (Strings.isNullOrEmpty(sort)) {
         return;
      }
      DataSchema dataSchema = types.get(type);
      String sortProp = parseSortProperty(sort);
      if (dataSchema.getProperties().containsKey(sortProp) &&
            dataSchema.getProperties().get(sortProp).isSupportSort()) {
         return;
      }
      throw new InvalidArgumentException("ERROR_TYPE_NOT_SUPPORT_SORT", type, sortProp);
   }

   private String parseSortProperty(String sort) {
      // The sort property is the text before the first space. For example, "name desc" gives
      // "name".
      return Strings.isNullOrEmpty(sort) ? "" : sort.split(" ")[0];
   }

   private void validateFilter(String type, String filter) {
      if (Strings.isNullOrEmpty(filter)) {
         return;
      }
      DataSchema dataSchema = types.get(type);

      // Each property collects every operator used on it. For example, "a==1;a=gt=2" gives a →
      // [==, =gt=].
      MultiValueMap<String, String> propOptMap = parsePropertyOperators(filter);
      for (Map.Entry<String, List<String>> prop : propOptMap.entrySet()) {
         if (!dataSchema.getProperties().containsKey(prop.getKey()) ||
               !dataSchema.getProperties().get(prop.getKey()).isSupportFilter()
         ) {
            throw new InvalidArgumentException("ERROR_PROPERTY_NOT_SUPPORT_FILTER", prop.getKey());
         }

         // All the operators used on one property must be in its full operator list, or the error
         // lists the operators that are allowed.
         if (!dataSchema.getProperties().get(prop.getKey()).getFullOperators()
               .containsAll(prop.getValue())) {
            throw new InvalidArgumentException("ERROR_BAD_FILTER_OPERATORS", prop.getKey(),
                  Arrays.toString(dataSchema.getProperties().get(prop.getKey())
                        .getFullOperators().toArray()));
         }
      }

   }

   private MultiValueMap<String, String> parsePropertyOperators(String filter) {
      MultiValueMap<String, String> propOptMap = new LinkedMultiValueMap<>();
      try {
         Node node = new RSQLParser().parse(filter);
         handleNode(node, propOptMap);
         return propOptMap;
      } catch (RSQLParserException re) {
         // Parser errors are rethrown as InvalidArgumentException, with the filter text included.
         throw new InvalidArgumentException(re, "ERROR_BAD_FILTER_SYNTAX", filter);
      }
   }

   /**
    * Walks the parsed tree recursively: logical nodes pass each child down, and comparison nodes
    * record their selector with their operator symbol.
    */
   private void handleNode(Node node, MultiValueMap<String, String> propOptMap) {
      if (node instanceof LogicalNode) {
         ((LogicalNode) node).getChildren().forEach(n -> handleNode(n, propOptMap));
      }
      if (node instanceof ComparisonNode) {
         ComparisonNode compNode = ((ComparisonNode) node);
         propOptMap.add(compNode.getSelector(), compNode.getOperator().getSymbol());
      }
   }
}
