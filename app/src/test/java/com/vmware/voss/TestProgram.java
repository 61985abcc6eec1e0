package com.vmware.voss;

import com.vmware.voss.env.OseConf;

import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The program as Application.main joins it (the example config through OseConf, then Spring),
 * against the test database; started once for all the tests of a run.
 */
public final class TestProgram {
   private static ConfigurableApplicationContext context;

   private TestProgram() {
   }

   public static synchronized ConfigurableApplicationContext context() {
      if (context == null) {
         context = SpringApplication.run(Application.class, OseConf.getInstance().toSpringArgs(new String[] {
               "--oss.conf.path=../conf/voss-example.conf",
               "--spring.datasource.url=jdbc:postgresql://127.0.0.1:5432/voss_test",
               "--server.port=0" }));
         Runtime.getRuntime().addShutdownHook(new Thread(context::close));
      }
      return context;
   }

   public static <T> T bean(Class<T> type) {
      return context().getBean(type);
   }
}
