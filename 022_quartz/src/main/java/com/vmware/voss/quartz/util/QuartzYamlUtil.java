package com.vmware.voss.quartz.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

/*
 * This utility class reads the Quartz Scheduler yaml
 * file and converts to POJO.
 */
public class QuartzYamlUtil<T> {

   private Class<T> type;

   public QuartzYamlUtil(Class<T> type) {
      this.type = type;
   }

   /**
    * Reads the yaml file and converts to POJO.
    * Returns null if the file cannot be read.
    */
   public T read(String filePath) {
      // The path is looked up on the classpath, not the file system.
      Resource resource = new ClassPathResource(filePath);
      ObjectMapper om = new ObjectMapper(new YAMLFactory());
      try {
         // A missing resource makes getURL throw FileNotFoundException, an IOException, so it is
         // logged and returns null just like a parse failure.
         return om.readValue(resource.getURL(), type);
      } catch (IOException e) {
         Logger log = LoggerFactory.getLogger(QuartzYamlUtil.class);
         log.error("Failed to load yaml file: " + filePath, e);
      }
      return null;
   }
}
