/*
 * Exposes a JdbcTemplate bean over the application's autowired DataSource, so other beans can run
 * plain SQL against that database.
 */
package com.vmware.voss.config;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;

@Configuration
public class DataMigrateConfig {

    @Autowired
    DataSource dataSource;

    @Bean
    JdbcTemplate getJdbcTemplate(){
        return new JdbcTemplate(dataSource);
    }
}
