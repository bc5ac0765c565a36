import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
	A grid for displaying the contents of a relation.
*/

public class TableGrid extends Canvas
{
	TableCell[ ][ ]		cell;
		
	int					rows, columns, width;
	int[]				column_offsets;
	int					current_column, absolute_offset;
	int					height;

	/**
		Constructs a TableGrid with the specified no. of rows and columns
		and default values for alignment, font and pen.

		@param rows The no. of rows in the grid
		@param columns The no. of columns in the grid
		@param	cc	An array of cell constraints, one per column.
	*/
	public TableGrid(int rows, int columns, CellConstraints[ ] cc)
	{
		this.rows			=	rows;
		this.columns		=	columns;
		
		cell				=	new TableCell[rows][columns];

		// One slot more than columns: entry j is the left edge of column j, the last entry is the
		// total width.
		column_offsets		=	new int[columns + 1];
		// Column numbers here count from 1; paint scrolls so that this column's left edge sits at
		// x = 0.
		current_column		=	1;
		// -1 means scroll by current_column; any value from 0 up is a pixel offset that takes its
		// place.
		absolute_offset		=	-1;
		
		for ( int i=0; i<rows; i++)
		{
			for ( int j=0; j<columns; j++)
				{
					cell[i][j]	= new TableCell(cc[j]);
					cell[i][j].textColor	= getForeground();
					cell[i][j].outlineColor	= getForeground();
				}		
		}					
	}

	/****
		Assigns specified text to each cell in the specified row.
		The No. of elements in the array s must match the no. of
		columns in the grid.

		@param s	An array of strings
		@param row	The row no. starting from 1
	****/
	public void setText(String s[], int row)
	{
		for ( int i = 0; i < columns; i++)
		{
			cell[row -1 ][i].setText(s[i]);
		}
	}

	/****
		Assigns specified text to the specified cell no.

		The text is assigned sequentially to cells of the table with
		cell indexing starting from 1.

		@param cell_no	The cell no. which starts from 1
		@param s		The text to be assigned to the cell
	****/
	public void setText(int cell_no, String s)
	{
		// Cells are numbered row by row from 1: with 4 columns, cell 6 is row index 1, column
		// index 1.
		cell[(cell_no - 1) / columns][(cell_no - 1) % columns].setText(s);
	}

	/****
		Assigns specified text to the specified cell.

		@param row	The row no. counting starts from 1
		@param col	The col no. counting starts from 1
		@param s	The text to be assigned to the cell
	****/
	public void setText(int row, int column, String s)
	{
		cell[row-1][column-1].setText(s);
	}


	public void paint(Graphics g)
	{
		Font	font	=	getFont();
		
		g.setFont(font);
				
		try{
			// The loop runs one row past the last; the index exception this raises ends painting,
			// as it does for any other out-of-range cell.
			for (int i=0; i<=rows; i++)
			{
				for ( int j = 0; j < columns; j++)
				{
					int offset = absolute_offset >= 0 ?  absolute_offset : column_offsets[current_column-1];
										
					// Cells are placed left of the origin by the scroll offset, so columns
					// scrolled past are drawn off the left edge.
					cell[i][j].ulx	= column_offsets[j]-offset;
					cell[i][j].uly	= i * cell[i][j].height;
					cell[i][j].paint(g);								
				}	
			}
		} catch(ArrayIndexOutOfBoundsException e) {
			return;
		}
	}
		
	public void addNotify()
	{
		int cur_x=0, cur_y=0;
		int i, j;
		
		super.addNotify();

		FontMetrics fm = getFontMetrics(getFont());

		for ( i=0; i<rows; i++)
			for ( j=0; j<columns; j++)
				cell[i][j].setFontMetrics(fm);
				
		//
		// Initialize the number of required pixels
		//
		
		for ( i=0; i<rows; i++)
		{
			cur_x	=	0;
			
			for ( j=0; j<columns; j++)
			{
				// Offsets are taken from the first row only, so every row is assumed to share the
				// same column widths.
				cur_x	=	cur_x + cell[i][j].width;
				
				if (j==columns-1)
					cell[i][j].width--;
					
				if (i==0)
					column_offsets[j+1]	=	cur_x;
			}
			// Only rows whose first cell has text add to the height, each by the height of the
			// top-left cell.
			if ( cell[i][0].getText() != null) 
				cur_y	=	cur_y + cell[0][0].height;	
		}
		
		height = cur_y + 1;
		width  =  cur_x + 1;
 	}

	public Dimension getPreferredSize() {
		return new Dimension(width, height);
	}
}
