/*
 * Binds the CSV input settings of a request to plain fields, one per XML element, with no
 * defaults. Values are stored exactly as read, with no checks on length or allowed values, so any
 * checking is left to the code that reads them. Unset fields stay null and are omitted on output.
 */
package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class CSVInput {

   /**
    * A boxed Boolean, so an absent element stays null and can be told apart from an explicit
    * false.
    */
   @JacksonXmlProperty(localName = "AllowQuotedRecordDelimiter")
   private Boolean allowQuotedRecordDelimiter;
   @JacksonXmlProperty(localName = "Comments")
   private String comments;
   /**
    * Kept as a String rather than a char, so an empty or multi-character value is accepted as
    * given.
    */
   @JacksonXmlProperty(localName = "FieldDelimiter")
   private String fieldDelimiter;
   @JacksonXmlProperty(localName = "FileHeaderInfo")
   private String fileHeaderInfo;
   @JacksonXmlProperty(localName = "QuoteCharacter")
   private String quoteCharacter;
   @JacksonXmlProperty(localName = "QuoteEscapeCharacter")
   private String quoteEscapeCharacter;
   @JacksonXmlProperty(localName = "RecordDelimiter")
   private String recordDelimiter;

   public Boolean getAllowQuotedRecordDelimiter() {
      return allowQuotedRecordDelimiter;
   }

   public void setAllowQuotedRecordDelimiter(Boolean allowQuotedRecordDelimiter) {
      this.allowQuotedRecordDelimiter = allowQuotedRecordDelimiter;
   }

   public String getComments() {
      return comments;
   }

   public void setComments(String comments) {
      this.comments = comments;
   }

   public String getFieldDelimiter() {
      return fieldDelimiter;
   }

   public void setFieldDelimiter(String fieldDelimiter) {
      this.fieldDelimiter = fieldDelimiter;
   }

   public String getFileHeaderInfo() {
      return fileHeaderInfo;
   }

   public void setFileHeaderInfo(String fileHeaderInfo) {
      this.fileHeaderInfo = fileHeaderInfo;
   }

   public String getQuoteCharacter() {
      return quoteCharacter;
   }

   public void setQuoteCharacter(String quoteCharacter) {
      this.quoteCharacter = quoteCharacter;
   }

   public String getQuoteEscapeCharacter() {
      return quoteEscapeCharacter;
   }

   public void setQuoteEscapeCharacter(String quoteEscapeCharacter) {
      this.quoteEscapeCharacter = quoteEscapeCharacter;
   }

   public String getRecordDelimiter() {
      return recordDelimiter;
   }

   public void setRecordDelimiter(String recordDelimiter) {
      this.recordDelimiter = recordDelimiter;
   }
}
