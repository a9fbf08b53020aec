/*
 * Groups the three points that make up one face. They are set once by the constructor, and the
 * getters return the same PointF objects, whose public fields can still be changed.
 */
package com.zentetor.mustache.domain;

import java.io.Serializable;

/**
 * One face found on the resized photo: its nose and the two corners of its mouth.
 */
public class Face implements Serializable {

	private static final long serialVersionUID = 1L;

	private PointF nose;
	private PointF mouthLeft;
	private PointF mouthRight;

	public Face(PointF nose, PointF mouthLeft, PointF mouthRight) {
		this.nose = nose;
		this.mouthLeft = mouthLeft;
		this.mouthRight = mouthRight;
	}

	public PointF getNose() {
		return nose;
	}

	public PointF getMouthLeft() {
		return mouthLeft;
	}

	public PointF getMouthRight() {
		return mouthRight;
	}
}
