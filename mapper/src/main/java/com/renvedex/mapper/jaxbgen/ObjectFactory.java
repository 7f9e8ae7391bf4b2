package com.renvedex.mapper.jaxbgen;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the com.renvedex.mapper.jaxbgen package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

	private final static QName _EtlScriptUrl_QNAME = new QName("", "etlScriptUrl");
	private final static QName _OrgType_QNAME = new QName("", "orgType");
	private final static QName _Curator_QNAME = new QName("", "curator");
	private final static QName _SourceConceptCode_QNAME = new QName("", "sourceConceptCode");
	private final static QName _TargetOntologyVersionId_QNAME = new QName("", "targetOntologyVersionId");
	private final static QName _ReleaseVersion_QNAME = new QName("", "releaseVersion");
	private final static QName _ReleaseRepoName_QNAME = new QName("", "releaseRepoName");
	private final static QName _Expression_QNAME = new QName("", "expression");
	private final static QName _Id_QNAME = new QName("", "id");
	private final static QName _ReleaseUri_QNAME = new QName("", "releaseUri");
	private final static QName _MapType_QNAME = new QName("", "mapType");
	private final static QName _LicenseType_QNAME = new QName("", "licenseType");
	private final static QName _Contributor_QNAME = new QName("", "contributor");
	private final static QName _Name_QNAME = new QName("", "name");
	private final static QName _SourceSoftwareEnv_QNAME = new QName("", "sourceSoftwareEnv");
	private final static QName _ReleaseDate_QNAME = new QName("", "releaseDate");
	private final static QName _RightsHolder_QNAME = new QName("", "rightsHolder");
	private final static QName _LicenseIsRestricted_QNAME = new QName("", "licenseIsRestricted");
	private final static QName _TargetOntologyId_QNAME = new QName("", "targetOntologyId");
	private final static QName _License_QNAME = new QName("", "license");
	private final static QName _Purpose_QNAME = new QName("", "purpose");
	private final static QName _RestrictionType_QNAME = new QName("", "restrictionType");
	private final static QName _Creator_QNAME = new QName("", "creator");
	private final static QName _TargetUrl_QNAME = new QName("", "targetUrl");
	private final static QName _TargetConceptPath_QNAME = new QName("", "targetConceptPath");
	private final static QName _CreateDate_QNAME = new QName("", "createDate");
	private final static QName _SourceConceptPath_QNAME = new QName("", "sourceConceptPath");
	private final static QName _Author_QNAME = new QName("", "author");
	private final static QName _Constant_QNAME = new QName("", "constant");
	private final static QName _OrgName_QNAME = new QName("", "orgName");

	/**
	 * Create a new ObjectFactory that can be used to create new instances of
	 * schema derived classes for package: com.renvedex.mapper.jaxbgen
	 * 
	 */
	public ObjectFactory() {
	}

	/**
	 * Create an instance of {@link Mapper }
	 * 
	 */
	public Mapper createMapper() {
		// Every factory call returns a new instance; nothing is cached or shared between calls.
		return new Mapper();
	}

	/**
	 * Create an instance of {@link Scriptlet }
	 * 
	 */
	public Scriptlet createScriptlet() {
		// The new scriptlet has no column list until getColumn is first called.
		return new Scriptlet();
	}

	/**
	 * Create an instance of {@link InputSet }
	 * 
	 */
	public InputSet createInputSet() {
		return new InputSet();
	}

	/**
	 * Create an instance of {@link Column }
	 * 
	 */
	public Column createColumn() {
		return new Column();
	}

	/**
	 * Create an instance of {@link TargetDataModel }
	 * 
	 */
	public TargetDataModel createTargetDataModel() {
		return new TargetDataModel();
	}

	/**
	 * Create an instance of {@link SourceConceptSet }
	 * 
	 */
	public SourceConceptSet createSourceConceptSet() {
		return new SourceConceptSet();
	}

	/**
	 * Create an instance of {@link Provenance }
	 * 
	 */
	public Provenance createProvenance() {
		return new Provenance();
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "", name = "etlScriptUrl")
	public JAXBElement<String> createEtlScriptUrl(final String value) {
		// A null scope makes this a global element declaration. A null value is kept as is, and
		// isNil() then reports true.
		return new JAXBElement<String>(_EtlScriptUrl_QNAME, String.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "", name = "orgType")
	public JAXBElement<String> createOrgType(final String value) {
		return new JAXBElement<String>(_OrgType_QNAME, String.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "", name = "curator")
	public JAXBElement<String> createCurator(final String value) {
		return new JAXBElement<String>(_Curator_QNAME, String.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "", name = "sourceConceptCode")
	public JAXBElement<String> createSourceConceptCode(final String value) {
		return new JAXBElement<String>(_SourceConceptCode_QNAME, String.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "", name = "targetOntologyVersionId")
	public JAXBElement<String> createTargetOntologyVersionId(final String value) {
		return new JAXBElement<String>(_TargetOntologyVersionId_QNAME, String.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "", name = "releaseVersion")
	public JAXBElement<String> createReleaseVersion(final String value) {
		return new JAXBElement<String>(_ReleaseVersion_QNAME, String.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "", name = "releaseRepoName")
	public JAXBElement<String> createReleaseRepoName(final String value) {
		return new JAXBElement<String>(_ReleaseRepoName_QNAME, String.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "", name = "expression")
	public JAXBElement<String> createExpression(final String value) {
		return new JAXBElement<String>(_Expression_QNAME, String.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "", name = "id")
	public JAXBElement<String> createId(final String value) {
		// The id element is a plain string; no uniqueness is checked here.
		return new JAXBElement<String>(_Id_QNAME, String.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "", name = "releaseUri")
	public JAXBElement<String> createReleaseUri(final String value) {
		return new JAXBElement<String>(_ReleaseUri_QNAME, String.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "", name = "mapType")
	public JAXBElement<String> createMapType(final String value) {
		// SqlJexlProcessor compares this text with ON, AR and AG, ignoring case. Any other value
		// selects neither row layout.
		return new JAXBElement<String>(_MapType_QNAME, String.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "", name = "licenseType")
	public JAXBElement<String> createLicenseType(final String value) {
		return new JAXBElement<String>(_LicenseType_QNAME, String.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "", name = "contributor")
	public JAXBElement<String> createContributor(final String value) {
		return new JAXBElement<String>(_Contributor_QNAME, String.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "", name = "name")
	public JAXBElement<String> createName(final String value) {
		return new JAXBElement<String>(_Name_QNAME, String.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "", name = "sourceSoftwareEnv")
	public JAXBElement<String> createSourceSoftwareEnv(final String value) {
		return new JAXBElement<String>(_SourceSoftwareEnv_QNAME, String.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "", name = "releaseDate")
	public JAXBElement<String> createReleaseDate(final String value) {
		// The release date is carried as plain text; nothing here parses or checks its format.
		return new JAXBElement<String>(_ReleaseDate_QNAME, String.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "", name = "rightsHolder")
	public JAXBElement<String> createRightsHolder(final String value) {
		return new JAXBElement<String>(_RightsHolder_QNAME, String.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "", name = "licenseIsRestricted")
	public JAXBElement<String> createLicenseIsRestricted(final String value) {
		// This flag is a string, not a boolean; no conversion happens here.
		return new JAXBElement<String>(_LicenseIsRestricted_QNAME, String.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "", name = "targetOntologyId")
	public JAXBElement<String> createTargetOntologyId(final String value) {
		return new JAXBElement<String>(_TargetOntologyId_QNAME, String.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "", name = "license")
	public JAXBElement<String> createLicense(final String value) {
		return new JAXBElement<String>(_License_QNAME, String.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "", name = "purpose")
	public JAXBElement<String> createPurpose(final String value) {
		return new JAXBElement<String>(_Purpose_QNAME, String.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "", name = "restrictionType")
	public JAXBElement<String> createRestrictionType(final String value) {
		return new JAXBElement<String>(_RestrictionType_QNAME, String.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "", name = "creator")
	public JAXBElement<String> createCreator(final String value) {
		return new JAXBElement<String>(_Creator_QNAME, String.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "", name = "targetUrl")
	public JAXBElement<String> createTargetUrl(final String value) {
		return new JAXBElement<String>(_TargetUrl_QNAME, String.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "", name = "targetConceptPath")
	public JAXBElement<String> createTargetConceptPath(final String value) {
		return new JAXBElement<String>(_TargetConceptPath_QNAME, String.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "", name = "createDate")
	public JAXBElement<String> createCreateDate(final String value) {
		// The create date is plain text, like releaseDate.
		return new JAXBElement<String>(_CreateDate_QNAME, String.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "", name = "sourceConceptPath")
	public JAXBElement<String> createSourceConceptPath(final String value) {
		return new JAXBElement<String>(_SourceConceptPath_QNAME, String.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "", name = "author")
	public JAXBElement<String> createAuthor(final String value) {
		return new JAXBElement<String>(_Author_QNAME, String.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "", name = "constant")
	public JAXBElement<String> createConstant(final String value) {
		return new JAXBElement<String>(_Constant_QNAME, String.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "", name = "orgName")
	public JAXBElement<String> createOrgName(final String value) {
		return new JAXBElement<String>(_OrgName_QNAME, String.class, null, value);
	}

}
