/*
 * Jackson XML mapping of a role: name and id are read from element attributes, while Description
 * and RightReferences are child elements in the namespace given on each, the latter holding rights
 * by href and name.
 */
package com.vmware.voss.client.model;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.List;

public class Role {

   @JacksonXmlProperty(isAttribute = true)
   public String name;

   @JacksonXmlProperty(isAttribute = true)
   public String id;

   @JacksonXmlProperty(localName = "Description", namespace = "http://www.vmware.com/vcloud/v1.5")
   public String description;

   @JacksonXmlProperty(localName = "RightReferences", namespace = "http://www.vmware.com/vcloud/v1.5")
   public List<RightReference> rightReferenceList;

   public static class RightReference {
      @JacksonXmlProperty(isAttribute = true)
      public String href;

      @JacksonXmlProperty(isAttribute = true)
      public String name;
   }
}
