/*
 * Read-only directory row that Wrapper.createWrapperFromJsonString builds from one JSON cell
 * object; the package-private constructor means only classes in this package create cells, and any
 * key missing from the JSON leaves its field null.
 */
package de.sytatro.kommuneapp.model;

public class Cell {
	private String text;
	private String label;
	private String image;
	private String subview;
	private String action;
	private Group group;

	public String getText() {
		return text;
	}

	public String getLabel() {
		return label;
	}

	public String getImage() {
		return image;
	}

	public String getSubview() {
		return subview;
	}

	public String getAction() {
		return action;
	}

	public Group getGroup() {
		return group;
	}

	Cell(Group group, String text, String label, String image, String subview, String action) {
		this.group = group;
		this.text = text;
		this.label = label;
		this.image = image;
		this.subview = subview;
		this.action = action;
	}
}
