package com.vmware.voss;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vmware.voss.env.OseConf;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The program starts as Application.main joins it: the example config through OseConf, then
 * Spring with Application's own configuration against PostgreSQL.
 */
class ApplicationStartTest {

   static String[] programArgs() {
      return OseConf.getInstance().toSpringArgs(new String[] {
            "--oss.conf.path=../conf/voss-example.conf",
            "--spring.datasource.url=jdbc:postgresql://127.0.0.1:5432/voss_test",
            "--server.port=0" });
   }

   @Test
   void startsOnTheConfiguredPlatformWithItsSchema() {
      try (ConfigurableApplicationContext context = SpringApplication.run(Application.class, programArgs())) {
         assertEquals(PlatformType.CLOUDIAN, context.getBean(AppEnv.class).activePlatform());
         assertEquals(1L, context.getBean(JdbcTemplate.class)
               .queryForObject("SELECT count_estimate('SELECT 1')", Long.class));
      }
   }
}
