package com.renvedex.mapper.jaxbgen;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The source concept sets whose facts a map reads.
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
 *         &lt;element ref="{}sourceConceptSet" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "sourceConceptSet" })
@XmlRootElement(name = "inputSet")
public class InputSet {

	@XmlElement(required = true)
	protected List<SourceConceptSet> sourceConceptSet;

	/**
	 * Gets the value of the sourceConceptSet property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a snapshot.
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link SourceConceptSet }
	 * 
	 * 
	 */
	public List<SourceConceptSet> getSourceConceptSet() {
		if (sourceConceptSet == null) {
			sourceConceptSet = new ArrayList<SourceConceptSet>();
		}
		return this.sourceConceptSet;
	}

}
