package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import javax.validation.constraints.NotNull;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class AbortIncompleteMultipartUpload {

	/**
	 * Because the field is a primitive, it holds 0 when the element is absent.
	 */
	@NotNull(message = "E_FIELD_MANDATORY")
	@JacksonXmlProperty(localName = "DaysAfterInitiation")
	private int daysAfterInitiation;

	public int getDaysAfterInitiation() {
		return daysAfterInitiation;
	}

	public void setDaysAfterInitiation(int daysAfterInitiation) {
		this.daysAfterInitiation = daysAfterInitiation;
	}


}
