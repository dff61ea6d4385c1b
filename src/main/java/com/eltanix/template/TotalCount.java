package com.eltanix.template;

/**
 * A mutable total that a request listener can set.
 */
public class TotalCount {
	private int total;

	public TotalCount(int total) {
		this.total = total;
	}

	public void setTotal(int total) {
		this.total = total;
	}
}
