import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen extends BaseCanvas {

	// Full-screen background drawn when no foreground layer is shown
	private Image backgroundImage;

	// Frame counter driving the drift of the back layer
	private int animationTick;

	// Scene layers
	private Sprite buttonUp;
	private Sprite backSprite;
	private Sprite buttonLeft;
	private Sprite buttonRight;
	private Sprite arrowSprite;

	// Bottom composite
	private Image panelImage;
	private Image badgeImage;

	// Layer widths used for parallax scrolling
	private int foregroundWidth;
	private int groundWidth;
	private int badgeWidth;
	private int backWidth;

	// Layer heights
	private int groundHeight;
	private int badgeHeight;
	private int backHeight;

	// Horizontal scroll (8.8 fixed)
	private int xScroll;

	// Scroll Y (8.8 fixed)
	private int yScroll;

	// Scene state selecting which layers are drawn
	private int animState;

	private Image bottomBarImage;

	// Vertical offset of the background image
	private int menuY;

	private int backgroundColor, accentColor, borderColor;

	// Draws the parallax scene.
	//  offsetY       vertical offset of the whole scene
	//  frontOffsetY  vertical offset of the foreground layer (state 3)
	private void drawScene(Graphics g, int offsetY, int frontOffsetY) {
		int scroll = xScroll >> 8;
		int frontRange = foregroundWidth - screenWidth;
		int viewRange = groundWidth - screenWidth;
		int frontX;
		// Maps the ground scroll onto the foreground's wider range. A negative scroll clamps to 0,
		// and groundWidth must differ from screenWidth or this divides by zero.
		if ((frontX = scroll * frontRange / viewRange) < 0) {
			frontX = 0;
		}
		frontRange -= 2;
		if (frontX > frontRange) {
			frontX = frontRange;
		}

		if (animState == 4) {
			frontOffsetY = offsetY - 14;
		}

		// State 3 shows the foreground layer instead of the background image
		if (animState == 3) {
			buttonRight.draw(g, alignX(-frontX, foregroundWidth, 6), alignY(0, buttonRight.height, 6) - 10 + frontOffsetY);
		} else {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(backgroundImage, 0, -menuY, 0);
		}

		int lift = 10 - offsetY;

		// Back layer
		int backRange = backWidth - screenWidth;
		int backX;
		// Multiplies before shifting so the 8.8 fraction is kept. Example: xScroll 0x1000 (16 px),
		// backRange 100, viewRange 200 gives 1600/200 = 8. The product must fit in an int.
		if ((backX = (xScroll * backRange >> 8) / viewRange) < 0) {
			backX = 0;
		}
		backRange -= 2;
		if (backX > backRange) {
			backX = backRange;
		}

		if (animState == 1 || animState == 4) {
			// The drift moves one pixel every two ticks and wraps every 170 px.
			backSprite.draw(g, alignX(-backX, backWidth, 6) - (animationTick >> 1) % 170, alignY(0, backHeight, 6) - lift);
		}

		if (animState == 1) {
			buttonLeft.draw(g, alignX(-backX, backWidth, 6) - (animationTick >> 1) % 170, alignY(0, backHeight, 6) - lift);
		}

		// Ground layer
		int groundY = screenHeight - (yScroll >> 8) - groundHeight - lift;
		buttonUp.draw(g, alignX(-scroll, groundWidth, 6), groundY);
		arrowSprite.draw(g, alignX(-scroll, groundWidth, 6), alignY(yScroll >> 8, groundHeight, 6) - lift);

		// Badge layer, skewed row by row for a perspective effect
		int badgeCenter = badgeWidth - groundWidth >> 1;
		int badgeRange = badgeWidth - screenWidth;
		int badgeX;
		if ((badgeX = (xScroll * badgeRange >> 8) / viewRange) < 0) {
			badgeX = 0;
		}
		badgeRange -= 2;
		if (badgeX > badgeRange) {
			badgeX = badgeRange;
		}
		// Per-row x step in 8.8 fixed. The shift is 9, not 8, because rows advance by 2. Over
		// badgeHeight/2 strips, rowX moves from scroll+badgeCenter to badgeX. Example: a
		// difference of 20 px with badgeHeight 40 gives a step of 512 per strip, 20 px in total.
		int steps = (badgeX - scroll - badgeCenter << 9) / badgeHeight;
		int rowX = scroll + badgeCenter << 8;
		int row = badgeHeight;
		int badgeY = alignY(0, badgeHeight, 6) - lift;

		// Small screens draw the badge as 2 px strips for the skew; taller screens draw it once,
		// unskewed.
		if (screenHeight < 170) {
			// The bound is inclusive, so badgeHeight/2 + 1 strips are drawn.
			for (; row >= 0; row -= 2) {
				g.setClip(0, screenHeight - row - lift, screenWidth, 2);
				g.drawImage(badgeImage, alignX(-rowX >> 8, badgeWidth, 6), badgeY, 0);
				rowX += steps;
			}
		} else {
			g.setClip(0, screenHeight - badgeHeight - lift, screenWidth, badgeHeight);
			g.drawImage(badgeImage, alignX(-rowX >> 8, badgeWidth, 6), badgeY, 0);
		}

		// Foreground layer per state
		switch (animState) {
			case 1:
				buttonRight.draw(g, alignX(-scroll, groundWidth, 6), alignY(yScroll >> 8, groundHeight, 6) - lift);
				drawSceneEffects(g, scroll, -offsetY + 32);
				return;
			case 2:
				buttonRight.draw(g, alignX(-scroll, groundWidth, 6), alignY(yScroll >> 8, groundHeight, 6) - lift);
				return;
			case 4:
				buttonRight.draw(g, alignX(-scroll, groundWidth, 6), alignY(yScroll >> 8, groundHeight, 6) - lift);
				break;
			default:
				break;
		}
	}

	// 2-point linear gradient across the screen width, in 16 px columns
	//  y top of the region
	//  h height in pixels
	//  startColor left colour as 0x00RRGGBB (8.8 fixed internally)
	//  endColor right colour
	private void drawColumnGradient(final Graphics g, final int y, final int h, final int startColor, final int endColor) {
		// Each channel becomes 8.8 fixed, so the truncated per-step deltas keep a fraction.
		int sr = (startColor & 0xFF0000) >> 8;
		int sg = (startColor & 0x00FF00);
		int sb = (startColor & 0x0000FF) << 8;

		final int er = (endColor & 0xFF0000) >> 8;
		final int eg = (endColor & 0x00FF00);
		final int eb = (endColor & 0x0000FF) << 8;

		final int dr = er - sr;
		final int dg = eg - sg;
		final int db = eb - sb;

		final int gradLen = this.screenWidth >> 2;
		// Equals screenWidth >> 4, one step per 16 px column. screenWidth below 16 divides by
		// zero.
		final int steps = gradLen >> 2;

		final int colDr = dr / steps;
		final int colDg = dg / steps;
		final int colDb = db / steps;

		for (int x = 0; x < this.screenWidth; x += 16) {
			g.setColor(sr >> 8, sg >> 8, sb >> 8);
			g.fillRect(x, y, 16, h);
			sr += colDr;
			sg += colDg;
			sb += colDb;
		}
	}

	// 2-point linear gradient down the screen, in 2 px rows
	//  y top of the region
	//  h height in pixels
	//  startColor top colour 0x00RRGGBB
	//  endColor bottom colour
	private void drawRowGradient(final Graphics g, int y, final int h, final int startColor, final int endColor) {
		int sr = (startColor & 0xFF0000) >> 8;
		int sg = (startColor & 0x00FF00);
		int sb = (startColor & 0x0000FF) << 8;

		final int er = (endColor & 0xFF0000) >> 8;
		final int eg = (endColor & 0x00FF00);
		final int eb = (endColor & 0x0000FF) << 8;

		final int dr = er - sr;
		final int dg = eg - sg;
		final int db = eb - sb;

		// h must be at least 2, or this divides by zero.
		final int rowDr = dr / (h >> 1);
		final int rowDg = dg / (h >> 1);
		final int rowDb = db / (h >> 1);

		final int endY = y + h;

		for (; y < endY; y += 2) {
			g.setColor(sr >> 8, sg >> 8, sb >> 8);
			g.fillRect(0, y, this.screenWidth, 2);
			sr += rowDr;
			sg += rowDg;
			sb += rowDb;
		}
		// Only for even h does y land exactly on endY, and one more 1 px line is drawn there.
		if (y == endY) {
			g.setColor(sr >> 8, sg >> 8, sb >> 8);
			g.fillRect(0, y, this.screenWidth, 1);
		}
	}

	// Menu panel: gradient background, panel image, bottom bar and soft-key labels.
	//  leftText   text id of the left soft key (-1 = none, 77 = drawn arrows)
	//  rightText  text id of the right soft key (-1 = none)
	//  layout     1 = single panel image at the top, 3 = two panel halves centred
	private void drawPanel(Graphics g, int leftText, int rightText, int layout) {

		int panelTop = screenHeight >> 2;

		g.setColor(backgroundColor);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.fillRect(0, panelTop, screenWidth, screenHeight - panelTop);

		drawRowGradient(g, 0, panelTop, this.accentColor, this.backgroundColor);
		// With 15 rows of 2 px, this band ends exactly at screenHeight - 10, where the bottom bar
		// starts.
		drawRowGradient(g, screenHeight - 26, 15, backgroundColor, borderColor);

		int panelY = 2;
		if (screenHeight >= 182) {
			panelY = 4;
		}
		if (layout == 1) {
			g.setClip(0, panelY, screenWidth, 39);
			g.drawImage(panelImage, screenWidth - panelImage.getWidth() >> 1, panelY, 0);
		} else if (layout == 3) {
			int panelX = screenWidth - panelImage.getWidth() >> 1;
			// Parsed as (screenHeight - 88) >> 1. Example: height 208 gives 60.
			int centerY = screenHeight - 78 - 10 >> 1;
			g.setClip(panelX + 4, centerY - 1, screenWidth, 52);
			g.drawImage(panelImage, panelX + 4, centerY - 39 - 1, 0);
			g.setClip(panelX, centerY + 42, screenWidth, 39);
			g.drawImage(panelImage, panelX, centerY + 42, 0);
		}

		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(bottomBarImage, 0, screenHeight - 10, 0);

		int textY = screenHeight - 10;

		// Left soft key
		int font = 2;
		if (leftText >= 0) {
			if (leftText == 77) {
				// Left and right arrow glyphs
				g.setClip(0, 0, screenWidth, screenHeight);
				// Moves textY to the arrows' centre line; it is restored below for the right key.
				textY += 5;
				g.setColor(16777215);
				g.fillRect(4, textY, 2, 1);
				g.fillRect(6, textY - 1, 2, 3);
				g.fillRect(8, textY - 2, 2, 5);
				g.fillRect(14, textY - 2, 2, 5);
				g.fillRect(16, textY - 1, 2, 3);
				g.fillRect(18, textY, 2, 1);
				textY = screenHeight - 10;
			} else {
				final String string = getString(leftText);
				if (textWidth(string, 2) + 3 > screenWidth >> 1) {
					font = 1;
				}
				drawText(g, string, 3, textY, font, 0);
			}
		}

		// Right soft key
		if (rightText >= 0) {
			final String string2 = getString(rightText);
			// font is shared with the left key, so once the left label forced font 1, the right
			// label keeps it.
			if (textWidth(string2, 2) + 3 > screenWidth >> 1) {
				font = 1;
			}
			drawText(g, string2, screenWidth - 3 - textWidth(string2, font), textY, font, 0);
		}

		// Centred text when no soft key is shown
		if (leftText == -1 && rightText == -1) {
			int centerFont = 2;
			final String string = getString(32);
			if (textWidth(string, 2) > screenWidth - 4) {
				centerFont = 1;
			}
			drawText(g, string, screenWidth - textWidth(string, centerFont) >> 1, textY, centerFont, 0);
		}

		g.setClip(0, 0, screenWidth, screenHeight);
	}

	// Fill a triangle using horizontal scanline interpolation.
	// All coordinates in screen pixels (not fixed-point).
	//
	// x1, y1 first vertex
	// x2, y2 second vertex
	// x3, y3 third vertex
	private void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
		int tmp;

		// Sort by y
		if (y1 > y2) {
			tmp = x1;
			x1 = x2;
			x2 = tmp;
			tmp = y1;
			y1 = y2;
			y2 = tmp;
		}
		if (y2 > y3) {
			tmp = x2;
			x2 = x3;
			x3 = tmp;
			tmp = y2;
			y2 = y3;
			y3 = tmp;
		}
		if (y1 > y2) {
			tmp = x1;
			x1 = x2;
			x2 = tmp;
			tmp = y1;
			y1 = y2;
			y2 = tmp;
		}

		// Edge widths in 16.16 fixed point
		final int shift = 16;
		// 16.16 fixed edges; coordinates must stay within about ±32767 to avoid overflow.
		int dx1 = x2 - x1 << shift;  // edge x1 to x2
		int dx2 = x3 - x1 << shift;  // edge x1 to x3
		int dx3 = x3 - x2 << shift;  // edge x2 to x3

		int rowsTop = y2 - y1;
		int rowsLong = y3 - y1;
		int rowsBottom = y3 - y2;

		int curX = x1 << shift;      // long edge x1 to x3
		int curX2;                   // short edges
		int step1, step2, step3;

		// A zero-height edge gets step 0 instead of a division by zero.
		if (rowsTop != 0) {
			step1 = dx1 / rowsTop;
			curX2 = curX;
		} else {
			step1 = 0;
			curX2 = x2 << shift;  // flat top: start the short edge at x2
		}

		if (rowsLong != 0) {
			step2 = dx2 / rowsLong;
		} else {
			step2 = 0;
		}
		if (rowsBottom != 0) {
			step3 = dx3 / rowsBottom;
		} else {
			step3 = 0;
		}

		// Phase 1: y1 down to y2
		while (rowsTop > 0) {
			int xStart = curX >> shift;
			int xEnd = curX2 >> shift;
			if (xEnd > xStart) {
				g.fillRect(xStart, y1, xEnd - xStart, 1);
			} else {
				g.fillRect(xEnd, y1, xStart - xEnd, 1);
			}
			curX += step2;
			curX2 += step1;
			rowsTop--;
			y1++;
		}

		// Phase 2: y2 down to y3
		while (rowsBottom > 0) {
			int xStart = curX >> shift;
			int xEnd = curX2 >> shift;
			if (xEnd > xStart) {
				g.fillRect(xStart, y1, xEnd - xStart, 1);
			} else {
				g.fillRect(xEnd, y1, xStart - xEnd, 1);
			}
			curX += step2;
			curX2 += step3;
			rowsBottom--;
			y1++;
		}
	}
}
