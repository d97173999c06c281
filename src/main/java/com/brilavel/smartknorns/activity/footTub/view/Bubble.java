/*
 * Holds the mutable state of one bubble as floats: its position, its radius and its speed on each
 * axis. Each field has a plain getter and a setter that stores the value without any check.
 */
package com.brilavel.smartknorns.activity.footTub.view;

/**
 * BubbleView 画的一个气泡: 位置, 半径, 速度.
 */
public class Bubble {
	/**
	 * Every field is 0 until it is set.
	 */
	private float x;
	private float y;
	private float radius;
	private float speedX;
	private float speedY;

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	public float getRadius() {
		return radius;
	}

	public void setRadius(float radius) {
		this.radius = radius;
	}

	public float getSpeedX() {
		return speedX;
	}

	public void setSpeedX(float speedX) {
		this.speedX = speedX;
	}

	public float getSpeedY() {
		return speedY;
	}

	public void setSpeedY(float speedY) {
		this.speedY = speedY;
	}
}
