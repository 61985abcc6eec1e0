/*
 * Identifies a site by id and name, with an optional REST endpoint. Fields come from the
 * two-argument constructor or the chainable with* methods, and null fields are left out of its
 * JSON form.
 */
package com.vmware.voss.model;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Site {
   private String id;
   private String name;
   private String restEndpoint;

   public Site() {
   }

   public Site(String id, String name) {
      this.id = id;
      this.name = name;
   }

   public String getId() {
      return id;
   }

   public Site withId(String id) {
      this.id = id;
      return this;
   }

   public String getName() {
      return name;
   }

   public Site withName(String name) {
      this.name = name;
      return this;
   }

   public String getRestEndpoint() {
      return restEndpoint;
   }

   public Site withRestEndpoint(String restEndpoint) {
      this.restEndpoint = restEndpoint;
      return this;
   }
}
