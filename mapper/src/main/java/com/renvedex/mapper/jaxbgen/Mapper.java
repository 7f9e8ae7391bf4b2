package com.renvedex.mapper.jaxbgen;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The root of an Onto-Script map file.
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
 *         &lt;element ref="{}provenance"/>
 *         &lt;element ref="{}inputSet"/>
 *         &lt;element ref="{}scriptlet"/>
 *         &lt;element ref="{}targetDataModel"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "provenance", "inputSet", "scriptlet", "targetDataModel" })
@XmlRootElement(name = "mapper")
public class Mapper {

	@XmlElement(required = true)
	protected Provenance provenance;
	@XmlElement(required = true)
	protected InputSet inputSet;
	@XmlElement(required = true)
	protected Scriptlet scriptlet;
	@XmlElement(required = true)
	protected TargetDataModel targetDataModel;

	/**
	 * Gets the value of the provenance property.
	 * 
	 * @return possible object is {@link Provenance }
	 * 
	 */
	public Provenance getProvenance() {
		return provenance;
	}

	/**
	 * Gets the value of the inputSet property.
	 * 
	 * @return possible object is {@link InputSet }
	 * 
	 */
	public InputSet getInputSet() {
		return inputSet;
	}

	/**
	 * Gets the value of the scriptlet property.
	 * 
	 * @return possible object is {@link Scriptlet }
	 * 
	 */
	public Scriptlet getScriptlet() {
		return scriptlet;
	}

	/**
	 * Gets the value of the targetDataModel property.
	 * 
	 * @return possible object is {@link TargetDataModel }
	 * 
	 */
	public TargetDataModel getTargetDataModel() {
		return targetDataModel;
	}

}
