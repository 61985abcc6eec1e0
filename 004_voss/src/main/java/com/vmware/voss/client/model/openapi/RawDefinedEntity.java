/*
 * Adds nested path lookup into the entity's map of values.
 */
package com.vmware.voss.client.model.openapi;

import java.util.Map;

/**
 * Raw representation of a defined entity.
 */
public class RawDefinedEntity extends DefinedEntity<Map<String, Object>> {

   /**
    * Each segment indexes the current node only if that node is a Map; a non-map node or a missing
    * key gives null, which then stays null. For example, ("spec","workers","count") on
    * {spec:{workers:{count:3}}} returns 3, and an empty path returns the entity itself.
    */
   public Object getDataFromEntity(String... path) {
      Object currentNode = getEntity();
      for (String segment : path) {
         currentNode = getData(currentNode, segment);
      }
      return currentNode;
   }

   private static Object getData(Object node, String segment) {
      if (!(node instanceof Map)) {
         return null;
      }
      return ((Map<?, ?>) node).get(segment);
   }
}
