/*
 * Binds a notification configuration document holding topic, queue and cloud-function entries.
 * With wrapping turned off, each entry is a repeated element directly under the root rather than
 * inside a container element. Each getter replaces a null list with a new empty one and stores it,
 * so callers can add to the returned list, and a document with no entries of a kind reads back as
 * an empty list. Setters accept null, which the next get call turns back into an empty list.
 */
package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JacksonXmlRootElement(localName = "BucketNotificationConfiguration")
public class BucketNotificationConfiguration {

   @JacksonXmlElementWrapper(useWrapping = false)
   @JacksonXmlProperty(localName = "TopicConfiguration")
   private List<TopicConfiguration> topicConfiguration;

   @JacksonXmlElementWrapper(useWrapping = false)
   @JacksonXmlProperty(localName = "QueueConfiguration")
   private List<QueueConfiguration> queueConfiguration;

   /**
    * The field takes the CloudFunctionConfiguration element name but holds
    * LambdaFunctionConfiguration items.
    */
   @JacksonXmlElementWrapper(useWrapping = false)
   @JacksonXmlProperty(localName = "CloudFunctionConfiguration")
   private List<LambdaFunctionConfiguration> cloudFunctionConfiguration;

   public List<TopicConfiguration> getTopicConfiguration() {
      if (topicConfiguration == null) {
         topicConfiguration = new ArrayList<>();
      }
      return topicConfiguration;
   }

   public void setTopicConfiguration(List<TopicConfiguration> topicConfiguration) {
      this.topicConfiguration = topicConfiguration;
   }

   public List<QueueConfiguration> getQueueConfiguration() {
      if (queueConfiguration == null) {
         queueConfiguration = new ArrayList<>();
      }
      return queueConfiguration;
   }

   public void setQueueConfiguration(List<QueueConfiguration> queueConfiguration) {
      this.queueConfiguration = queueConfiguration;
   }

   public List<LambdaFunctionConfiguration> getCloudFunctionConfiguration() {
      if (cloudFunctionConfiguration == null) {
         cloudFunctionConfiguration = new ArrayList<>();
      }
      return cloudFunctionConfiguration;
   }

   public void setCloudFunctionConfiguration(List<LambdaFunctionConfiguration> cloudFunctionConfiguration) {
      this.cloudFunctionConfiguration = cloudFunctionConfiguration;
   }
}
