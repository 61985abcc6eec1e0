package com.vmware.voss.client.model.vcloud;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 *  Hypertext Link
 */        
@SuppressWarnings("Duplicates")
public class VCDLink {

        /**
         * The relation of the link to the object that contains the link. Possible values are defined by Atom.
         *
         */
        @JacksonXmlProperty(isAttribute = true)
        public String rel;

        /**
         * The URI of the link's target.
         * 
         */
        @JacksonXmlProperty(isAttribute = true)
        public String href;

        /**
         * The MIME type of the link's target.
         * 
         */
        @JacksonXmlProperty (isAttribute = true)
        public String type;

}
