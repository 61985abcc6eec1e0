package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * Prefix and Owner are each omitted from output when null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CommonPrefixes {

   @JacksonXmlProperty(localName = "Prefix")
   private String prefix;

   @JacksonXmlProperty(localName = "Owner")
   private Owner owner;

   public CommonPrefixes() {
   }

   /**
    * @return the prefix
    */
   public String getPrefix() {
      return prefix;
   }

   /**
    * @param prefix
    *           the prefix to set
    */
   public void setPrefix(String prefix) {
      this.prefix = prefix;
   }

   /**
    * @return the owner
    */
   public Owner getOwner() {
      return owner;
   }

   /**
    * @param owner
    *           the owner to set
    */
   public void setOwner(Owner owner) {
      this.owner = owner;
   }
}
