/*
 * Stand-in for the Nokia UI API's full-screen canvas, which MicroEmulator does not have: a plain
 * MIDP 2.0 Canvas that turns full-screen mode on.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{

	protected FullCanvas()
	{
		setFullScreenMode(true);
	}

}
