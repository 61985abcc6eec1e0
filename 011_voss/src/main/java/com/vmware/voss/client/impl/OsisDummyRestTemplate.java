package com.vmware.voss.client.impl;

import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * Dummy rest template bean.
 */
@Component
public class OsisDummyRestTemplate extends RestTemplate {
}
