/*
 * Models a metadata domain as XML: the scope enum is written as the element's text and the
 * visibility enum as its visibility attribute. MetadataValue's two-argument constructor uses
 * SYSTEM with PRIVATE.
 */
package com.vmware.voss.client.model.vcloud;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText;

public class MetadataDomain {
    public enum DomainScope {
        GENERAL("GENERAL"),
        SYSTEM("SYSTEM"), ;

        private String value;

        DomainScope(String value) {
            this.value = value;
        }

        /**
         * Returns the string given to the constant, which here matches the constant's name.
         */
        public String toString() {
            return value;
        }
    }

    public enum DomainVisibility {
        PRIVATE("PRIVATE"),
        READONLY("READONLY"), ;

        private String value;

        DomainVisibility(String value) {
            this.value = value;
        }

        public String toString() {
            return value;
        }
    }

    @JacksonXmlText
    public DomainScope value;

    @JacksonXmlProperty(isAttribute = true)
    public DomainVisibility visibility;

    /**
     * Leaves both fields null.
     */
    public MetadataDomain() {}

    public MetadataDomain(DomainScope scope, DomainVisibility visibility) {
        this.value = scope;
        this.visibility = visibility;
    }
}
