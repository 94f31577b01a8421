/*
 * Shared integer constants for time conversion, modes and codes.
 */
package com.velvitec.constans;

public class ConstantsClass {
	
	public final static int MILISEC_IN_MIN = 60000;
	public final static int MODE_CREATE = 0;
	public final static int MODE_OPEN = 1;
	/**
	 * Equals 24 * 60 - 1, the highest minute of a day when counting from 0.
	 */
	public final static int MAX_TIME_IN_MIN = 1439;
	public final static int STROB = 101;
	public final static int SCREEN = 102;
}
