/*
 * Records one account state change as flow, action, old state and new state. The three-argument
 * constructor leaves newState null until setNewState is called. The no-arg constructor supports
 * filling every field through the setters.
 */
package com.vmware.voss.model.internal;

import com.vmware.voss.model.AccountAction;
import com.vmware.voss.model.AccountFlow;
import com.vmware.voss.model.AccountState;

public class StateTransfer {

   private AccountFlow flow;
   private AccountAction action;
   private AccountState oldState;
   private AccountState newState;

   public StateTransfer() {
   }

   /**
    * Captures only what is known before the transition. Nothing here checks that the action fits
    * the flow or the old state.
    */
   public StateTransfer(AccountFlow flow, AccountAction action, AccountState oldState) {
      this.flow = flow;
      this.action = action;
      this.oldState = oldState;
   }

   public AccountFlow getFlow() {
      return flow;
   }

   public void setFlow(AccountFlow flow) {
      this.flow = flow;
   }

   public AccountAction getAction() {
      return action;
   }

   public void setAction(AccountAction action) {
      this.action = action;
   }

   public AccountState getOldState() {
      return oldState;
   }

   public void setOldState(AccountState oldState) {
      this.oldState = oldState;
   }

   public AccountState getNewState() {
      return newState;
   }

   public void setNewState(AccountState newState) {
      this.newState = newState;
   }
}
