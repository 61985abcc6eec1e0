/*
 * Stores the session id, token and CEIP flag for a session-aware object, and builds its
 * AuthContext from them plus the org name and id supplied by the subclass. The context is created
 * once, on the first getAuthContext call, so the session values must be set before that call.
 */
package com.vmware.voss.client.model;

import com.vmware.voss.model.AuthContext;

public abstract class AbstractVCDSessionAware implements VCDSessionAware {
   private String sessionId = null;
   private String sessionToken = null;
   private AuthContext authContext = null;
   private boolean acceptCEIP = false; // Default is false

   /* (non-Javadoc)
    * @see com.vmware.voss.client.model.VCDSessionAware#getSessionId()
    */
   @Override
   public String getSessionId() {
      return sessionId;
   }

   /* (non-Javadoc)
    * @see com.vmware.voss.client.model.VCDSessionAware#getSessionToken()
    */
   @Override
   public String getSessionToken() {
      return sessionToken;
   }

   @Override
   public void setSessionId(String sessionId) {
      this.sessionId = sessionId;
   }

   @Override
   public void setSessionToken(String sessionToken) {
      this.sessionToken = sessionToken;
   }

   /* (non-Javadoc)
    * @see com.vmware.voss.client.model.VCDSessionAware#getAuthContext()
    */
   @Override
   public synchronized AuthContext getAuthContext() {
      // Synchronized so that concurrent first calls create one shared context; later setSessionId
      // or setSessionToken calls leave the cached context unchanged.
      if (authContext == null) {
         authContext = new AuthContext(sessionId, sessionToken, getOrgName(), getOrgId());
      }
      return authContext;
   }

   @Override
   public boolean isAcceptCEIP() {
      return acceptCEIP;
   }

   public void setAcceptCEIP(boolean acceptCEIP) {
      this.acceptCEIP = acceptCEIP;
   }
}
