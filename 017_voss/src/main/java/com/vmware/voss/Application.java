/*
 * Starts the Spring Boot service: it copies version and build date from the manifest bundle into
 * system properties, merges the OSE configuration into the program arguments, and feeds that
 * merged array to the VIP and async-task setup and then to Spring. Everything is set before the
 * run call, so the starting context can read it.
 */
package com.vmware.voss;

import com.google.common.base.Strings;
import com.vmware.voss.env.OseConf;
import com.vmware.voss.i18n.VipSysPropertyParser;
import com.vmware.voss.util.TaskConfigUtil;

import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableCaching
@EnableAsync
@EnableScheduling
public class Application {

   public static void main(String[] args) {
      // A missing bundle or key throws MissingResourceException and stops startup.
      final ResourceBundle manifest = ResourceBundle.getBundle(
            "manifest",
            Locale.getDefault()
      );

      System.setProperty("version", manifest.getString("version"));
      final String buildDate = manifest.getString("buildDate");
      // An empty buildDate falls back to the current time; otherwise it must parse as epoch
      // milliseconds, or NumberFormatException is thrown.
      System.setProperty("buildDate",
                         Strings.isNullOrEmpty(buildDate) ? new Date().toString()
                               : new Date(Long.parseLong(buildDate)).toString());

      // Combine the OSE configuration with the program arguments.
      final String[] mergedArgs = OseConf.getInstance().toSpringArgs(args);

      // Set the VIP system properties from the arguments.
      VipSysPropertyParser.setVipSysProperties(mergedArgs);

      TaskConfigUtil.setAsyncTaskProperties(mergedArgs);

      // Let Tomcat accept '\' in request URLs.
      System.setProperty("org.apache.catalina.connector.CoyoteAdapter.ALLOW_BACKSLASH", "true");

      // Spring gets the same merged array as both setup calls above.
      SpringApplication.run(Application.class, mergedArgs);
   }

}
