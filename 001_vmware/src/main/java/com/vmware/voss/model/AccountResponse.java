/*
 * Carries an account's id with its email, health state and message, or remote flag, depending on
 * which constructor fills it; null fields are left out of JSON. Its ordering puts local accounts
 * ahead of remote ones.
 */
package com.vmware.voss.model;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class AccountResponse implements Comparable<AccountResponse> {
   String accountId;
   String accountEmail;
   AccountHealth state;
   String healthMessage;
   Boolean isRemote;

   public AccountResponse() {
   }

   public AccountResponse(String accountId, AccountHealth state, String healthMessage) {
      this.accountId = accountId;
      this.state = state;
      this.healthMessage = healthMessage;
   }

   public AccountResponse(String accountId, String accountEmail) {
      this.accountId = accountId;
      this.accountEmail = accountEmail;
   }

   public AccountResponse(String accountId, String accountEmail, Boolean isRemote) {
      this.accountId = accountId;
      this.accountEmail = accountEmail;
      this.isRemote = isRemote;
   }

   public String getAccountId() {
      return accountId;
   }

   public void setAccountId(String accountId) {
      this.accountId = accountId;
   }

   public AccountHealth getState() {
      return state;
   }

   public void setState(AccountHealth state) {
      this.state = state;
   }

   public String getHealthMessage() {
      return healthMessage;
   }

   public void setHealthMessage(String healthMessage) {
      this.healthMessage = healthMessage;
   }

   public String getAccountEmail() {
      return accountEmail;
   }

   public void setAccountEmail(String accountEmail) {
      this.accountEmail = accountEmail;
   }

   public Boolean getIsRemote() {
      return isRemote;
   }

   public void setIsRemote(Boolean isRemote) {
      this.isRemote = isRemote;
   }

   /**
    * Compares only the remote flag, so two local or two remote accounts compare equal; a null
    * argument returns -1, placing this object first.
    */
   @Override
   public int compareTo(AccountResponse o) {
      if (o == null) {
         return -1;
      }
      // A null isRemote counts as remote. Boolean.compare ranks false below true, so a local
      // account compared with a remote or unset one gives -1 and sorts first.
      boolean thisRemote = isRemote == null || isRemote;
      boolean otherRemote = o.getIsRemote() == null || o.getIsRemote();
      return Boolean.compare(thisRemote, otherRemote);
   }

   public enum AccountHealth {
      NORMAL, WARNING
   }
}
