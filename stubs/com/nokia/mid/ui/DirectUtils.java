/*
 * A small stand-in for the Nokia UI API, which no package registry serves. getDirectGraphics
 * wraps a MIDP Graphics so that fillTriangle draws through MIDP 2.0 Graphics.fillTriangle in the
 * RGB part of the given ARGB colour, then puts the previous colour back.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils
{
	public static DirectGraphics getDirectGraphics(final Graphics g)
	{
		return new DirectGraphics()
		{
			public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argb)
			{
				int old = g.getColor();
				g.setColor(argb & 0xFFFFFF);
				g.fillTriangle(x1, y1, x2, y2, x3, y3);
				g.setColor(old);
			}
		};
	}
}
