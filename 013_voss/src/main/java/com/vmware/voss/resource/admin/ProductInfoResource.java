/*
 * Returns product information from ProductInfoService as JSON through a single GET handler that
 * takes no inputs.
 */
package com.vmware.voss.resource.admin;

import com.vmware.voss.model.ProductInfo;
import com.vmware.voss.resource.CoreResourceBase;
import com.vmware.voss.service.ProductInfoService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "System Configuration")
@RestController
public class ProductInfoResource extends CoreResourceBase {

    @Autowired
    private ProductInfoService productInfoService;

    /**
     * The mapping path is empty, so the handler answers at the controller's root path rather than
     * under a named segment. It carries no pre-authorisation annotation, unlike the admin handlers
     * beside it.
     */
    @Operation(operationId = "get_product_info")
    @GetMapping(path = "", produces = MediaType.APPLICATION_JSON_VALUE)
    public ProductInfo getProductInfo() {
        return productInfoService.getProductInfo();
    }
}
