/*
 * Holds one bill for a user or group: identifiers, currency, a start and end kept as raw strings,
 * notes, a total, a whitelist total and per-region bills. Each with-method assigns one field and
 * returns the same instance, so a bill is filled in by chaining calls; no value is checked or
 * parsed. Fields are package-private, so code in this package can also read or write them
 * directly.
 */
package com.vmware.voss.client.impl.model;

import java.util.List;

public final class CloudianBill
{

   String billId;

   String canonicalUserId;

   String currency;

   /**
    * Stored as text exactly as supplied; no date parsing happens here, so any format check belongs
    * to the caller.
    */
   String endCal;

   String groupId;

   String notes;

   String startCal;

   /**
    * A primitive double, so a bill never given a total reports 0.0 rather than null.
    */
   double total;

   String userId;

   double whitelistTotal;

   /**
    * Null until withRegionBills is called; the list is stored as passed, so later changes to it
    * show through getRegionBills.
    */
   List<CloudianRegionBill> regionBills;

   public String getBillId()
   {
      return billId;
   }

   public CloudianBill withBillId(String billId)
   {
      this.billId = billId;
      return this;
   }

   public String getCanonicalUserId()
   {
      return canonicalUserId;
   }

   public CloudianBill withCanonicalUserId(String canonicalUserId)
   {
      this.canonicalUserId = canonicalUserId;
      return this;
   }

   public String getCurrency()
   {
      return currency;
   }

   public CloudianBill withCurrency(String currency)
   {
      this.currency = currency;
      return this;
   }

   public String getEndCal()
   {
      return endCal;
   }

   public CloudianBill withEndCal(String endCal)
   {
      this.endCal = endCal;
      return this;
   }

   public String getGroupId()
   {
      return groupId;
   }

   public CloudianBill withGroupId(String groupId)
   {
      this.groupId = groupId;
      return this;
   }

   public String getNotes()
   {
      return notes;
   }

   public CloudianBill withNotes(String notes)
   {
      this.notes = notes;
      return this;
   }

   public String getStartCal()
   {
      return startCal;
   }

   public CloudianBill withStartCal(String startCal)
   {
      this.startCal = startCal;
      return this;
   }

   public double getTotal()
   {
      return total;
   }

   public CloudianBill withTotal(double total)
   {
      this.total = total;
      return this;
   }

   public String getUserId()
   {
      return userId;
   }

   public CloudianBill withUserId(String userId)
   {
      this.userId = userId;
      return this;
   }

   public double getWhitelistTotal()
   {
      return whitelistTotal;
   }

   public CloudianBill withWhitelistTotal(double whitelistTotal)
   {
      this.whitelistTotal = whitelistTotal;
      return this;
   }

   public List<CloudianRegionBill> getRegionBills()
   {
      return regionBills;
   }

   public CloudianBill withRegionBills(List<CloudianRegionBill> regionBills)
   {
      this.regionBills = regionBills;
      return this;
   }
}
