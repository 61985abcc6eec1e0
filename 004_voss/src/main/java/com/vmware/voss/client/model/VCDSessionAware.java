/*
 * Contract for an object tied to a session: org, user and role identity, session id and token with
 * setters, the derived AuthContext and the CEIP acceptance flag.
 */
package com.vmware.voss.client.model;

import com.vmware.voss.model.AuthContext;

import java.util.List;

public interface VCDSessionAware {

   String getOrgId();

   String getOrgName();

   String getUsername();

   String getUserId();

   String getRole();

   List<String> getRoles();

   String getSessionId();

   String getSessionToken();

   void setSessionId(String sessionId);

   void setSessionToken(String sessionToken);

   AuthContext getAuthContext();

   boolean isAcceptCEIP();

}
