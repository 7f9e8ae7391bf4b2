package com.renvedex.mapper.jaxbgen;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for LanguageType: the scriptlet language, which chooses the processor.
 * 
 * <pre>
 * &lt;simpleType name="LanguageType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="SQL"/>
 *     &lt;enumeration value="JEXL"/>
 *     &lt;enumeration value="RxNorm"/>
 *     &lt;enumeration value="RxNormBulk"/>
 *     &lt;enumeration value="Disposition"/>
 *     &lt;enumeration value="PatientEncMapping"/>
 *     &lt;enumeration value="Diagnosis"/>
 *     &lt;enumeration value="BioPortal"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "LanguageType")
@XmlEnum
public enum LanguageType {

	SQL,
	JEXL,
	@XmlEnumValue("RxNorm")
	RX_NORM,
	@XmlEnumValue("RxNormBulk")
	RX_NORM_BULK,
	@XmlEnumValue("Disposition")
	DISPOSITION,
	@XmlEnumValue("PatientEncMapping")
	PATIENT_ENC_MAPPING,
	@XmlEnumValue("Diagnosis")
	DIAGNOSIS,
	@XmlEnumValue("BioPortal")
	BIO_PORTAL;

}
