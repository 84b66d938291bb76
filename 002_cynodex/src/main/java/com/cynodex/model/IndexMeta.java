package com.cynodex.model;

/**
 * An index of a structure, as declared by an index entry of the application metadata (or made for the GID fields).
 */
public class IndexMeta {

	private String indexName;
	private String structureName;
	private String[] fieldName;
	private String description;

	public IndexMeta() {
	}

	public String getIndexName() {
		return indexName;
	}

	public void setIndexName(String indexName) {
		this.indexName = indexName;
	}

	public String getStructureName() {
		return structureName;
	}

	public void setStructureName(String structureName) {
		this.structureName = structureName;
	}

	public String[] getFieldName() {
		return fieldName;
	}

	public void setFieldName(String[] fieldName) {
		this.fieldName = fieldName;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
