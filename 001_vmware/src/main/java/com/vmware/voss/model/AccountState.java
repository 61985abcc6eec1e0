/*
 * Lists the states an account moves through, with helpers naming the in-process states and the
 * pending ones.
 */
package com.vmware.voss.model;

import java.util.Arrays;
import java.util.List;

public enum AccountState {
   DISABLED,
   PENDING_ACCEPT,
   PENDING_AUTHORIZE,
   PENDING_CREATE,
   PENDING_REUSE,
   PENDING_SHARE,
   READY,
   ENABLED;

   public static List<AccountState> listInProcessAccountStates() {
      return Arrays.asList(READY, PENDING_AUTHORIZE, ENABLED);
   }

   /**
    * PENDING_ACCEPT is not counted as pending here; a null state returns false.
    */
   public static boolean isPendingState(AccountState state) {
      List<AccountState> pendingStates = Arrays.asList(PENDING_CREATE, PENDING_REUSE, PENDING_AUTHORIZE, PENDING_SHARE);
      return pendingStates.contains(state);
   }
}
