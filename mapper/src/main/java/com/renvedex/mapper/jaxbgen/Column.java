package com.renvedex.mapper.jaxbgen;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One value of a scriptlet: an expression or a constant, read from a source column and
 * written to a target column.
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
 *         &lt;element ref="{}expression" minOccurs="0"/>
 *         &lt;element ref="{}constant" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="sourceColumn" use="required" type="{}ColumnType" />
 *       &lt;attribute name="targetColumn" use="required" type="{}ColumnType" />
 *       &lt;attribute name="targetType" use="required" type="{}DataType" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "expression", "constant" })
@XmlRootElement(name = "column")
public class Column {

	protected String expression;
	protected String constant;
	@XmlAttribute(required = true)
	protected ColumnType sourceColumn;
	@XmlAttribute(required = true)
	protected ColumnType targetColumn;
	@XmlAttribute(required = true)
	protected DataType targetType;

	/**
	 * Gets the value of the expression property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getExpression() {
		return expression;
	}

	/**
	 * Gets the value of the constant property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getConstant() {
		return constant;
	}

	/**
	 * Gets the value of the sourceColumn property.
	 * 
	 * @return possible object is {@link ColumnType }
	 * 
	 */
	public ColumnType getSourceColumn() {
		return sourceColumn;
	}

	/**
	 * Gets the value of the targetColumn property.
	 * 
	 * @return possible object is {@link ColumnType }
	 * 
	 */
	public ColumnType getTargetColumn() {
		return targetColumn;
	}

	/**
	 * Gets the value of the targetType property.
	 * 
	 * @return possible object is {@link DataType }
	 * 
	 */
	public DataType getTargetType() {
		return targetType;
	}

}
