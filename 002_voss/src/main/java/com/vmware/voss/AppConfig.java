/*
 * Combines the web MVC, OpenAPI documentation and cache configurations into one configuration by
 * importing them, and declares no beans itself.
 */
package com.vmware.voss;

import com.vmware.voss.config.CacheConfig;
import com.vmware.voss.config.SwaggerConfig;
import com.vmware.voss.config.WebMvcConfig;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({WebMvcConfig.class, SwaggerConfig.class, CacheConfig.class})
public class AppConfig {

}
