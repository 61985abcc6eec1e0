/*
 * Holds one priced line of a bill: the item label, quantity, rules text and subtotal. Each
 * with-method sets one field and returns this for chaining, and doubles never set read as 0.0.
 */
package com.vmware.voss.client.impl.model;

public final class CloudianBillItem
{

   String item;

   double quantity;

   String rules;

   double subtotal;

   public String getItem()
   {
      return item;
   }

   public CloudianBillItem withItem(String item)
   {
      this.item = item;
      return this;
   }

   public double getQuantity()
   {
      return quantity;
   }

   public CloudianBillItem withQuantity(double quantity)
   {
      this.quantity = quantity;
      return this;
   }

   public String getRules()
   {
      return rules;
   }

   public CloudianBillItem withRules(String rules)
   {
      this.rules = rules;
      return this;
   }

   public double getSubtotal()
   {
      return subtotal;
   }

   public CloudianBillItem withSubtotal(double subtotal)
   {
      this.subtotal = subtotal;
      return this;
   }
}
