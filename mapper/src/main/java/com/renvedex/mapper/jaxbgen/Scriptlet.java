package com.renvedex.mapper.jaxbgen;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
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
 *         &lt;element ref="{}column" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *       &lt;attribute name="language" use="required" type="{}LanguageType" />
 *       &lt;attribute name="location" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="sourceOntologyId" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="apiKey" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="ontologyRetrieval" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "column" })
@XmlRootElement(name = "scriptlet")
public class Scriptlet {

	// Field access means JAXB reads and writes these fields directly, bypassing the accessors
	// below. The schema requires at least one column. SqlJexlProcessor binds one placeholder per
	// entry, in list order.
	@XmlElement(required = true)
	protected List<Column> column;
	@XmlAttribute
	protected String apiKey;
	
	// Required by the schema. SqlJexlProcessor runs each column value through JEXL only when this
	// equals LanguageType.JEXL.
	@XmlAttribute(required = true)
	protected LanguageType language;
	@XmlAttribute
	protected String location;
	@XmlAttribute
	protected String ontologyRetrieval;
	@XmlAttribute
	protected String sourceOntologyId;

	/**
	 * Gets the value of the column property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a snapshot.
	 * Therefore any modification you make to the returned list will be present
	 * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
	 * for the column property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getColumn().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link Column }
	 * 
	 * 
	 */
	public List<Column> getColumn() {
		// Created on first use, so callers never get null, even for a scriptlet unmarshalled
		// without columns.
		if (column == null) {
			column = new ArrayList<Column>();
		}
		return this.column;
	}

	/**
	 * Gets the value of the apiKey property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getApiKey() {
		return apiKey;
	}

	/**
	 * Sets the value of the apiKey property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setApiKey(final String value) {
		this.apiKey = value;
	}

	/**
	 * Gets the value of the language property.
	 * 
	 * @return possible object is {@link LanguageType }
	 * 
	 */
	public LanguageType getLanguage() {
		return language;
	}

	/**
	 * Sets the value of the language property.
	 * 
	 * @param value
	 *            allowed object is {@link LanguageType }
	 * 
	 */
	public void setLanguage(final LanguageType value) {
		this.language = value;
	}

	/**
	 * Gets the value of the location property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getLocation() {
		return location;
	}

	/**
	 * Sets the value of the location property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setLocation(final String value) {
		this.location = value;
	}

	/**
	 * Gets the value of the ontologyRetrieval property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getOntologyRetrieval() {
		return ontologyRetrieval;
	}

	/**
	 * Sets the value of the ontologyRetrieval property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setOntologyRetrieval(final String value) {
		this.ontologyRetrieval = value;
	}

	/**
	 * Gets the value of the sourceOntologyId property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getSourceOntologyId() {
		return sourceOntologyId;
	}

	/**
	 * Sets the value of the sourceOntologyId property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setSourceOntologyId(final String value) {
		this.sourceOntologyId = value;
	}

}
