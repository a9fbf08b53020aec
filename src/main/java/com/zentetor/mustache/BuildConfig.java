package com.zentetor.mustache;

public final class BuildConfig {
	public static final boolean DEBUG = true;
}
