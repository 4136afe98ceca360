package com.zh.data;

/**
 * One colour for the lights: color is the RGB colour, white the white channel, proportion the
 * brightness 1-100.
 */
public class MyColor {
	public int color;
	public byte white;
	public int proportion;

	public MyColor(int color, byte white, int proportion) {
		this.color = color;
		this.white = white;
		this.proportion = proportion;
	}
}
