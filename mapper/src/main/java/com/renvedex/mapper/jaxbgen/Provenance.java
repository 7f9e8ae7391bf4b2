package com.renvedex.mapper.jaxbgen;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Who made the map, under which licence, and for what; stored in MAP_DIMENSION.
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
 *         &lt;element ref="{}name"/>
 *         &lt;element ref="{}mapType"/>
 *         &lt;element ref="{}author"/>
 *         &lt;element ref="{}creator"/>
 *         &lt;element ref="{}curator"/>
 *         &lt;element ref="{}contributor"/>
 *         &lt;element ref="{}createDate"/>
 *         &lt;element ref="{}id"/>
 *         &lt;element ref="{}license"/>
 *         &lt;element ref="{}licenseType"/>
 *         &lt;element ref="{}licenseIsRestricted"/>
 *         &lt;element ref="{}releaseDate"/>
 *         &lt;element ref="{}releaseUri"/>
 *         &lt;element ref="{}releaseVersion"/>
 *         &lt;element ref="{}restrictionType"/>
 *         &lt;element ref="{}rightsHolder"/>
 *         &lt;element ref="{}purpose"/>
 *         &lt;element ref="{}orgName"/>
 *         &lt;element ref="{}orgType"/>
 *         &lt;element ref="{}sourceSoftwareEnv"/>
 *         &lt;element ref="{}etlScriptUrl"/>
 *         &lt;element ref="{}releaseRepoName"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "name", "mapType", "author", "creator", "curator", "contributor", "createDate", "id", "license", "licenseType", "licenseIsRestricted", "releaseDate", "releaseUri", "releaseVersion", "restrictionType", "rightsHolder", "purpose", "orgName", "orgType", "sourceSoftwareEnv", "etlScriptUrl", "releaseRepoName" })
@XmlRootElement(name = "provenance")
public class Provenance {

	// createDate and releaseDate are parsed with DateFormat MEDIUM when the map is registered.
	@XmlElement(required = true)
	protected String name;
	@XmlElement(required = true)
	protected String mapType;
	@XmlElement(required = true)
	protected String author;
	@XmlElement(required = true)
	protected String creator;
	@XmlElement(required = true)
	protected String curator;
	@XmlElement(required = true)
	protected String contributor;
	@XmlElement(required = true)
	protected String createDate;
	@XmlElement(required = true)
	protected String id;
	@XmlElement(required = true)
	protected String license;
	@XmlElement(required = true)
	protected String licenseType;
	@XmlElement(required = true)
	protected String licenseIsRestricted;
	@XmlElement(required = true)
	protected String releaseDate;
	@XmlElement(required = true)
	protected String releaseUri;
	@XmlElement(required = true)
	protected String releaseVersion;
	@XmlElement(required = true)
	protected String restrictionType;
	@XmlElement(required = true)
	protected String rightsHolder;
	@XmlElement(required = true)
	protected String purpose;
	@XmlElement(required = true)
	protected String orgName;
	@XmlElement(required = true)
	protected String orgType;
	@XmlElement(required = true)
	protected String sourceSoftwareEnv;
	@XmlElement(required = true)
	protected String etlScriptUrl;
	@XmlElement(required = true)
	protected String releaseRepoName;

	/**
	 * Gets the value of the name property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets the value of the mapType property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getMapType() {
		return mapType;
	}

	/**
	 * Gets the value of the author property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getAuthor() {
		return author;
	}

	/**
	 * Gets the value of the creator property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getCreator() {
		return creator;
	}

	/**
	 * Gets the value of the curator property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getCurator() {
		return curator;
	}

	/**
	 * Gets the value of the contributor property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getContributor() {
		return contributor;
	}

	/**
	 * Gets the value of the createDate property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getCreateDate() {
		return createDate;
	}

	/**
	 * Gets the value of the id property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getId() {
		return id;
	}

	/**
	 * Gets the value of the license property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getLicense() {
		return license;
	}

	/**
	 * Gets the value of the licenseType property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getLicenseType() {
		return licenseType;
	}

	/**
	 * Gets the value of the licenseIsRestricted property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getLicenseIsRestricted() {
		return licenseIsRestricted;
	}

	/**
	 * Gets the value of the releaseDate property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getReleaseDate() {
		return releaseDate;
	}

	/**
	 * Gets the value of the releaseUri property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getReleaseUri() {
		return releaseUri;
	}

	/**
	 * Gets the value of the releaseVersion property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getReleaseVersion() {
		return releaseVersion;
	}

	/**
	 * Gets the value of the restrictionType property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getRestrictionType() {
		return restrictionType;
	}

	/**
	 * Gets the value of the rightsHolder property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getRightsHolder() {
		return rightsHolder;
	}

	/**
	 * Gets the value of the purpose property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getPurpose() {
		return purpose;
	}

	/**
	 * Gets the value of the orgName property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getOrgName() {
		return orgName;
	}

	/**
	 * Gets the value of the orgType property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getOrgType() {
		return orgType;
	}

	/**
	 * Gets the value of the sourceSoftwareEnv property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getSourceSoftwareEnv() {
		return sourceSoftwareEnv;
	}

	/**
	 * Gets the value of the etlScriptUrl property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getEtlScriptUrl() {
		return etlScriptUrl;
	}

	/**
	 * Gets the value of the releaseRepoName property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getReleaseRepoName() {
		return releaseRepoName;
	}

}
