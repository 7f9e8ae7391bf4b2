package com.renvedex.mapper.jaxbgen;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One source concept, named by its concept path or by its concept code.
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
 *         &lt;element ref="{}sourceConceptPath" minOccurs="0"/>
 *         &lt;element ref="{}sourceConceptCode" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "sourceConceptPath", "sourceConceptCode" })
@XmlRootElement(name = "sourceConceptSet")
public class SourceConceptSet {

	protected String sourceConceptPath;
	protected String sourceConceptCode;

	/**
	 * Gets the value of the sourceConceptPath property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getSourceConceptPath() {
		return sourceConceptPath;
	}

	/**
	 * Gets the value of the sourceConceptCode property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getSourceConceptCode() {
		return sourceConceptCode;
	}

}
