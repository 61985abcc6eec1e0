/*
 * Records one entry of an account's history: the state it held, the action taken and when, typed
 * as "account-history" with date as the sortable property. Null fields are left out of JSON.
 */
package com.vmware.voss.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Date;

import org.apache.commons.lang3.builder.ToStringBuilder;

@DataType(value = "account-history", sortableProperties = "date")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AccountHistory {
   private AccountState status;
   private AccountAction action;
   private Date date;

   public AccountHistory() {
   }

   /**
    * Stores the Date reference as given, so later changes to that Date object show in this record.
    */
   public AccountHistory(AccountState status, AccountAction action, Date date) {
      this.status = status;
      this.action = action;
      this.date = date;
   }

   public AccountState getStatus() {
      return status;
   }

   public void setStatus(AccountState status) {
      this.status = status;
   }

   public AccountAction getAction() {
      return action;
   }

   public void setAction(AccountAction action) {
      this.action = action;
   }

   public Date getDate() {
      return date;
   }

   public void getDate(Date date) {
      this.date = date;
   }

   @Override
   public String toString() {
      return new ToStringBuilder(this)
            .append("status", status)
            .append("action", action)
            .append("date", date)
            .toString();
   }
}
