/*
 * Header and cells of one directory section; Wrapper creates it and adds to the list that getCells
 * returns, which is the group's own list and not a copy.
 */
package de.sytatro.kommuneapp.model;

import java.util.ArrayList;
import java.util.List;

public class Group {
	private String header;
	private List<Cell> cells = new ArrayList<Cell>();
	private Wrapper wrapper;

	public String getHeader() {
		return header;
	}

	public List<Cell> getCells() {
		return cells;
	}

	public Wrapper getWrapper() {
		return wrapper;
	}

	Group(Wrapper wrapper, String header) {
		this.wrapper = wrapper;
		this.header = header;
	}
}
