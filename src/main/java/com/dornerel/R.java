package com.dornerel;

public final class R {
	public static final class attr {}

	public static final class layout {
		public static final int empty = 0x7f020000;
	}
}
