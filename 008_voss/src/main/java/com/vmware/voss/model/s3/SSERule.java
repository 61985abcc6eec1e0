/*
 * One encryption rule that wraps the default encryption settings in an
 * ApplyServerSideEncryptionByDefault element, which may be null.
 */
package com.vmware.voss.model.s3;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

public class SSERule {

    @JacksonXmlProperty(localName = "ApplyServerSideEncryptionByDefault")
    private SSEByDefault sseByDefault;

    public SSEByDefault getSseByDefault() {
        return sseByDefault;
    }

    public void setSseByDefault(SSEByDefault sseByDefault) {
        this.sseByDefault = sseByDefault;
    }
}
