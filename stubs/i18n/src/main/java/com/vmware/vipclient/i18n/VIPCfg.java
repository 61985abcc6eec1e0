/*
 * Stand-in for the i18n client's configuration (not the maker's library): keeps the settings
 * that the program hands it; messages are read from the program's own bundle on the classpath.
 */
package com.vmware.vipclient.i18n;

import com.vmware.vipclient.i18n.exceptions.VIPClientInitException;

public final class VIPCfg {
   private static final VIPCfg INSTANCE = new VIPCfg();

   private String configName;
   private String vipServer;
   private boolean pseudo;
   private boolean collectSource;
   private Class<?> cacheClass;

   private VIPCfg() {
   }

   public static VIPCfg getInstance() {
      return INSTANCE;
   }

   public void initialize(String configName) throws VIPClientInitException {
      if (configName == null || configName.isEmpty()) {
         throw new VIPClientInitException("No configuration name given.");
      }
      this.configName = configName;
   }

   /** There is no translation server here: messages come from the classpath bundle. */
   public void initializeVIPService() {
   }

   public void createTranslationCache(Class<?> cacheClass) {
      this.cacheClass = cacheClass;
   }

   public void setVipServer(String vipServer) {
      this.vipServer = vipServer;
   }

   public void setPseudo(boolean pseudo) {
      this.pseudo = pseudo;
   }

   public void setCollectSource(boolean collectSource) {
      this.collectSource = collectSource;
   }

   boolean isPseudo() {
      return pseudo;
   }
}
