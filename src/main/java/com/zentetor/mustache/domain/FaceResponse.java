/*
 * Parses the detection service's JSON into Face objects plus an int quota. Any missing key or
 * wrong type throws JSONException from the constructor, so no partly built response is ever
 * returned.
 */
package com.zentetor.mustache.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The face detection service's answer: the faces in "face_detection" and the quota left in "usage".
 */
public class FaceResponse {

	private List<Face> faces = new ArrayList<Face>();
	private int quota;

	public FaceResponse(JSONObject json) throws JSONException {
		JSONArray detections = json.getJSONArray("face_detection");
		for (int i = 0; i < detections.length(); i++) {
			JSONObject face = detections.getJSONObject(i);
			// The mouth corners use keys that contain a space: "mouth l" and "mouth r".
			faces.add(new Face(point(face.getJSONObject("nose")),
					point(face.getJSONObject("mouth l")),
					point(face.getJSONObject("mouth r"))));
		}
		// This is read after the faces, so a reply without "usage" fails even when its faces
		// parsed.
		quota = json.getJSONObject("usage").getInt("quota");
	}

	private static PointF point(JSONObject json) throws JSONException {
		// The doubles are narrowed to float, which can lose precision beyond about seven
		// significant digits.
		return new PointF((float) json.getDouble("x"), (float) json.getDouble("y"));
	}

	public List<Face> getFaces() {
		return faces;
	}

	public int getQuota() {
		return quota;
	}
}
