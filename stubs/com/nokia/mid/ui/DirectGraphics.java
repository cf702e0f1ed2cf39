/*
 * A small stand-in for the Nokia UI API, which no package registry serves. It keeps only the
 * one member the game calls: fillTriangle with an ARGB colour.
 */
package com.nokia.mid.ui;

public interface DirectGraphics
{
	/** Fills the triangle (x1,y1) (x2,y2) (x3,y3) in the colour argb (alpha is ignored). */
	void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argb);
}
