/*
 * Mutable pair of float coordinates with public fields, serializable along with the Face objects
 * that hold it.
 */
package com.zentetor.mustache.domain;

import java.io.Serializable;

/**
 * A point on the resized photo, kept serializable so faces can travel in fragment arguments.
 */
public class PointF implements Serializable {

	private static final long serialVersionUID = 1L;

	public float x;
	public float y;

	public PointF(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
