/*
 * Root element of a bucket logging document holding one optional LoggingEnabled element; when that
 * element is null it is omitted on output, which leaves an empty BucketLoggingStatus.
 */
package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JacksonXmlRootElement(localName = "BucketLoggingStatus")
public class BucketLoggingStatus {
   @JacksonXmlProperty(localName = "LoggingEnabled")
   private LoggingEnabled loggingEnabled;

   public LoggingEnabled getLoggingEnabled() {
      return loggingEnabled;
   }

   public void setLoggingEnabled(LoggingEnabled loggingEnabled) {
      this.loggingEnabled = loggingEnabled;
   }
}
