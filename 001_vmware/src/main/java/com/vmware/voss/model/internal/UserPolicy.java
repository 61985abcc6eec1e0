package com.vmware.voss.model.internal;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;

/**
 * S3-style access policy of a user: a policy language version and a list of statements. The JSON
 * keys keep the policy grammar's spelling ("Version", "Statement", "Sid", ...) whatever naming
 * strategy the mapper uses.
 */
@JsonPropertyOrder({ "Version", "Statement" })
public class UserPolicy {

   private static final String VERSION = "2012-10-17";

   @JsonProperty("Version")
   private String version = VERSION;

   @JsonProperty("Statement")
   private List<Statement> statement = new ArrayList<>();

   public UserPolicy() {
   }

   public List<Statement> getStatement() {
      return statement;
   }

   /**
    * One statement. Platforms that forbid a principal in a user policy get none; otherwise the
    * statement applies to any principal ("*"). A null principal is left out of the JSON.
    */
   @JsonPropertyOrder({ "Sid", "Effect", "Principal", "Action", "Resource" })
   public static class Statement {

      private static final String ANY_PRINCIPAL = "*";

      @JsonProperty("Sid")
      private String sid;

      @JsonProperty("Effect")
      private String effect;

      @JsonProperty("Principal")
      @JsonInclude(JsonInclude.Include.NON_NULL)
      private String principal;

      @JsonProperty("Action")
      private List<String> action = new ArrayList<>();

      @JsonProperty("Resource")
      private List<String> resource = new ArrayList<>();

      public Statement(Boolean nonPrincipal) {
         this.principal = Boolean.TRUE.equals(nonPrincipal) ? null : ANY_PRINCIPAL;
      }

      public void setSid(String sid) {
         this.sid = sid;
      }

      public void setEffect(String effect) {
         this.effect = effect;
      }

      public List<String> getAction() {
         return action;
      }

      public List<String> getResource() {
         return resource;
      }
   }
}
