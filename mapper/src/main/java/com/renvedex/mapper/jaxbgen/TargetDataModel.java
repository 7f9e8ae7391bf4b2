package com.renvedex.mapper.jaxbgen;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The data model of the ontological concept code.
 * 
 * <p>
 * Java class for anonymous complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}targetConceptPath" minOccurs="0"/>
 *         &lt;element ref="{}targetUrl" minOccurs="0"/>
 *         &lt;element ref="{}targetOntologyId" minOccurs="0"/>
 *         &lt;element ref="{}targetOntologyVersionId" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "targetConceptPath", "targetUrl", "targetOntologyId", "targetOntologyVersionId" })
@XmlRootElement(name = "targetDataModel")
public class TargetDataModel {

	// propOrder fixes the marshalled element order to the field order here. All four elements are
	// optional, so any getter may return null. With field access JAXB sets these fields directly,
	// not through the setters.
	protected String targetConceptPath;
	protected String targetUrl;
	protected String targetOntologyId;
	protected String targetOntologyVersionId;

	/**
	 * Gets the value of the targetConceptPath property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getTargetConceptPath() {
		return targetConceptPath;
	}

	/**
	 * Sets the value of the targetConceptPath property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setTargetConceptPath(final String value) {
		// No check is made on the value. A null field is left out when the object is marshalled.
		this.targetConceptPath = value;
	}

	/**
	 * Gets the value of the targetUrl property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getTargetUrl() {
		return targetUrl;
	}

	/**
	 * Sets the value of the targetUrl property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setTargetUrl(final String value) {
		this.targetUrl = value;
	}

	/**
	 * Gets the value of the targetOntologyId property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getTargetOntologyId() {
		return targetOntologyId;
	}

	/**
	 * Sets the value of the targetOntologyId property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setTargetOntologyId(final String value) {
		this.targetOntologyId = value;
	}

	/**
	 * Gets the value of the targetOntologyVersionId property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getTargetOntologyVersionId() {
		return targetOntologyVersionId;
	}

	/**
	 * Sets the value of the targetOntologyVersionId property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setTargetOntologyVersionId(final String value) {
		this.targetOntologyVersionId = value;
	}

}
