/*
 * Binds the DaysAfterInitiation XML element to a nullable Integer that bean validation requires to
 * be present, reporting E_FIELD_MANDATORY when it is absent; null fields are left out when the
 * object is written.
 */
package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import javax.validation.constraints.NotNull;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class AbortIncompleteMultipartUpload {

	/**
	 * Null when the element is absent, so the not-null check refuses it.
	 */
	@NotNull(message = "E_FIELD_MANDATORY")
	@JacksonXmlProperty(localName = "DaysAfterInitiation")
	private Integer daysAfterInitiation;

	public Integer getDaysAfterInitiation() {
		return daysAfterInitiation;
	}

	public void setDaysAfterInitiation(Integer daysAfterInitiation) {
		this.daysAfterInitiation = daysAfterInitiation;
	}


}
