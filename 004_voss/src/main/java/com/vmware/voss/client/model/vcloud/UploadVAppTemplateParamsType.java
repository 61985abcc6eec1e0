package com.vmware.voss.client.model.vcloud;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.vmware.voss.client.model.ContentType;
import com.vmware.voss.client.model.Supported;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * URL and file to upload with data transfer format and number of upload
 * threads.
 * <p>
 * Java class for UploadVAppTemplateParamsType complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="UploadVAppTemplateParamsType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;extension base="{http://www.vmware.com/vcloud/v1.5}ParamsType"&gt;
 *       &lt;attribute name="manifestRequired" default="false"&gt;
 *         &lt;simpleType&gt;
 *           &lt;restriction base="{http://www.w3.org/2001/XMLSchema}boolean"&gt;
 *           &lt;/restriction&gt;
 *         &lt;/simpleType&gt;
 *       &lt;/attribute&gt;
 *       &lt;attribute name="sourceHref" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
 *       &lt;attribute name="transferFormat" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
 *     &lt;/extension&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UploadVAppTemplateParamsType", propOrder = "vdcStorageProfile")
@Supported(addedIn = "1.5")
@ContentType(UploadVAppTemplateParamsType.CONTENT_TYPE)
@JacksonXmlRootElement(namespace = "http://www.vmware.com/vcloud/v1.5", localName = "UploadVAppTemplateParams")
public class UploadVAppTemplateParamsType extends ParamsType {

   /**
    * Boolean rather than boolean, so an absent attribute reads as null here, not as the schema
    * default false.
    */
   @Supported(addedIn = "1.5")
   @JacksonXmlProperty(isAttribute = true)
   protected Boolean manifestRequired;
   
   /**
    * Written as an XML attribute and supported only from 5.5.
    */
   @JacksonXmlProperty(isAttribute = true)
   @Supported(addedIn = "5.5")
   protected String sourceHref;
   
   @JacksonXmlProperty(isAttribute = true)
   @Supported(addedIn = "1.5")
   protected String transferFormat;
   
   public static final String CONTENT_TYPE =
         "application/vnd.vmware.vcloud.uploadVAppTemplateParams";

   /**
    * Gets the value of the manifestRequired property.
    * 
    * @return possible object is {@link Boolean }
    * 
    */
   @Supported(addedIn = "1.5")
   public Boolean isManifestRequired() {
      // Returns null when the attribute was absent, so callers apply the false default themselves.
      return manifestRequired;
   }

   /**
    * Sets the value of the manifestRequired property.
    * 
    * @param value
    *           allowed object is {@link Boolean }
    * 
    */
   @Supported(addedIn = "1.5")
   public void setManifestRequired(Boolean value) {
      this.manifestRequired = value;
   }

   /**
    * Gets the value of the sourceHref property.
    * 
    * @return possible object is {@link String }
    * 
    */
   @Supported(addedIn = "5.5")
   public String getSourceHref() {
      return sourceHref;
   }

   /**
    * Sets the value of the sourceHref property.
    * 
    * @param value
    *           allowed object is {@link String }
    * 
    */
   @Supported(addedIn = "5.5")
   public void setSourceHref(String value) {
      this.sourceHref = value;
   }

   /**
    * Gets the value of the transferFormat property.
    * 
    * @return possible object is {@link String }
    * 
    */
   @Supported(addedIn = "1.5")
   public String getTransferFormat() {
      return transferFormat;
   }

   /**
    * Sets the value of the transferFormat property.
    * 
    * @param value
    *           allowed object is {@link String }
    * 
    */
   @Supported(addedIn = "1.5")
   public void setTransferFormat(String value) {
      this.transferFormat = value;
   }

}
