/*
 * Holds one server category or tag entry, whose label accessors are aliases that read and write
 * the same id and name fields as the plain ones.
 */
package cn.qualelor.cartoon.api2;

/**
 * 服务端的分类/标签条目: 编号、名称、图片、标题、所属标签与是否选中。
 */
public class BaseResourceMapper {

	protected int id;
	protected String name;
	protected String picUrl;
	protected String title;
	protected boolean selected;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPicUrl() {
		return picUrl;
	}

	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}

	public String getTitle() {
		// Falls back to name while title is null; nothing in this class sets title, so only a
		// subclass can make it differ from name.
		return title != null ? title : name;
	}

	/** 分类标签的编号与名称即条目的编号与名称 */
	public int getLabelId() {
		return id;
	}

	public void setLabelId(int labelId) {
		this.id = labelId;
	}

	public String getLabelName() {
		return name;
	}

	public void setLabelName(String labelName) {
		this.name = labelName;
	}

	public boolean isSelected() {
		return selected;
	}
}
