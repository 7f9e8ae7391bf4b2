package com.renvedex.mapper.common;

/**
 * An ontology term as BioPortalProcessor reads it from BioPortal: its ids, label, parent, the
 * C_BASECODE and DATA_CODE relations, and whether it is a leaf.
 */
public class TermInfo {

	private String id;
	private String fullId;
	private String dataLabel;
	// "owl:Thing" for a root term
	private String parentId;
	private String cBaseCode;
	private String dataCode;
	private boolean leafNode;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFullId() {
		return fullId;
	}

	public void setFullId(String fullId) {
		this.fullId = fullId;
	}

	public String getDataLabel() {
		return dataLabel;
	}

	public void setDataLabel(String dataLabel) {
		this.dataLabel = dataLabel;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getcBaseCode() {
		return cBaseCode;
	}

	public void setcBaseCode(String cBaseCode) {
		this.cBaseCode = cBaseCode;
	}

	public String getDataCode() {
		return dataCode;
	}

	public void setDataCode(String dataCode) {
		this.dataCode = dataCode;
	}

	public boolean isLeafNode() {
		return leafNode;
	}

	public void setLeafNode(boolean leafNode) {
		this.leafNode = leafNode;
	}

}
