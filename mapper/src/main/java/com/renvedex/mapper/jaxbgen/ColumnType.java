package com.renvedex.mapper.jaxbgen;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ColumnType: the observation fact columns a scriptlet may read and write
 * (MapperConstants.ALLOWED_COLS).
 * 
 * <pre>
 * &lt;simpleType name="ColumnType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="TVAL_CHAR"/>
 *     &lt;enumeration value="NVAL_NUM"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "ColumnType")
@XmlEnum
public enum ColumnType {

	TVAL_CHAR, NVAL_NUM;

	public String value() {
		return name();
	}

}
