package com.vmware.voss.model;

/**
 * Enum type indicates which flow the connection it was on this account
 */
public enum AccountFlow {
   /**
    * There is one value per onboarding flow, matching the four onboarding actions.
    */
   INVITE,
   CREATE,
   REUSE,
   SHARE
}
