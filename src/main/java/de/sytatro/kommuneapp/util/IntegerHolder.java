package de.sytatro.kommuneapp.util;

/**
 * A mutable int, so a holder can hand out the count and let callers change it.
 */
public class IntegerHolder {
	private int integer = 0;

	public int getInteger() {
		return integer;
	}

	public void setInteger(int integer) {
		this.integer = integer;
	}
}
