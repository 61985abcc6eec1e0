package com.vmware.voss.client.model.vcloud;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * An OVF message, such as the Info of a section: the text is the element content and msgid,
 * when present, names a localized message.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Msg_Type")
public class MsgType {

    @JacksonXmlText
    protected String value;

    @JacksonXmlProperty(isAttribute = true, namespace = "http://schemas.dmtf.org/ovf/envelope/1")
    protected String msgid;

}
