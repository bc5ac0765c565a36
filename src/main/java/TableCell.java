/*
 * Holds one table cell: it sizes itself from CellConstraints and, once font metrics arrive, from
 * the font, then paints its string in an outlined box at ulx, uly.
 */
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;

public class TableCell {

	Color textColor, outlineColor;
	boolean highlight;
	int ulx, uly;
	FontMetrics fm;
	CellConstraints cc;
	int width, height;
	protected int start_x, start_y;
	protected String s;

	public TableCell(CellConstraints cc)	{
		this.cc = cc;
		width = cc.width;
		height = cc.height;
		textColor = outlineColor = Color.black;
		}	// End TableCell(CellConstraints)

	public void setText(String s)	{
		this.s = s;
		// Positions are computed only once metrics are known; setFontMetrics repeats this call.
		// Width 100, text 40, vMargin 3 gives 57 right, 30 centred, 3 left.
		if (fm != null)	{
			int width = fm.stringWidth(s);
			switch (cc.alignment)	{
				case 2:	// Right-aligned.
					start_x = this.width - width - cc.vMargin;
					break;
				case 1:	// Centered.
					start_x = (this.width - width) / 2;
					break;
				default:	// Left-aligned.
					start_x = cc.vMargin;
					break;
				}	// End switch
			start_y = height - fm.getDescent() - cc.hMargin;
			}	// End if
		}	// End setText(String s)

	public String getText()	{ return this.s; }

	public void setFontMetrics(FontMetrics fm)	{
		this.fm = fm;
		// Fits maxChars copies of O plus a margin each side, e.g. 7 × 10 + 2 × 3 = 76.
		width = fm.charWidth('O') * cc.maxChars + 2 * cc.vMargin;
		height = fm.getHeight() + 2 * cc.hMargin;
		if (s != null)	setText(s);
		}	// End setFontMetrics(FontMetrics fm)

	public void paint(Graphics g)	{
		if (s == null)	return;
		// XOR mode lets a second paint of a highlighted cell restore what lay beneath.
		if (highlight)	g.setXORMode(textColor);
		else	g.setColor(textColor);
		g.drawString(s, ulx + start_x, uly + start_y);
		if (highlight)	g.setXORMode(outlineColor);
		else	g.setColor(outlineColor);
		g.drawRect(ulx, uly, width, height);
		}	// End paint(Graphics g)
	}	// End class TableCell
