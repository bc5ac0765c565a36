/*
 * Shows the rows of a JDBCDataBuffer in four TableGrids: a corner cell, a bold column header of
 * field names, a row header holding field 0 of each row, and a white data grid holding fields 1 to
 * numColumns. These sit in a GridBagLayout on the inner panel table2, with a vertical and a
 * horizontal scrollbar. The constructor fills the first window of rows. The first getPreferredSize
 * call fits maxRows to the parent's height and removes any scrollbar that isn't needed. Vertical
 * scrolling refetches maxRows rows from the bar's value. Horizontal scrolling moves column_header
 * and grid together through their shared current_column and absolute_offset.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.sql.Types;

/**
 * TableView.
 * A scrollable, two-dimensional table shows a portion of
 * a resultset. Non-editable.
 */

public class TableView extends Panel implements AdjustmentListener {

	/**
	 * column_header and grid must always get the same current_column and absolute_offset, or the
	 * headers drift away from their data.
	 */
	TableGrid		upper_left_cell;
	TableGrid		column_header;
	TableGrid		row_header;
	TableGrid		grid;
	
	Graphics        g;
    /**
     * Element 0 of names, types and lengths is the row-label field; the data columns are elements
     * 1 to numColumns.
     */
    String          names[];
    int				types[];
	int				lengths[];
    JDBCDataBuffer result;

    Scrollbar       rowbar;
    Scrollbar       columnbar;
    TextField		zero; 								// container for no results message
        
    /**
     * rCursor and vCursor are the current scrollbar positions; lrCursor and lvCursor keep the last
     * handled ones, so events that leave a bar's value unchanged can be skipped.
     */
    int				rCursor;
    int				lrCursor;
    int				vCursor;
    int				lvCursor;
    int				numColumns;
                            
    public TableView(JDBCDataBuffer result) {
			
		this.result = result;
		maxScroll = 0;
		maxFound = false;
        table2 = new Panel();// make the outer Panel which will hold all of this
        names=result.fields();
        lengths=result.lengths();	
        types=result.types();
        // With fields {id, a, b}, numColumns is 2; a result with a single field gives 0, which
        // takes the "No observations" branch.
        numColumns=names.length-1;

		if (numColumns <= 0) {

			Panel table = new Panel();
			table2.add(table);
			table.setLayout(new BorderLayout());

			zero = new TextField("No observations available");
			add("North", zero);

			// Setting sized here makes getPreferredSize return the parent's size straight away,
			// because it would otherwise read grids that this branch never creates.
			sized = true;

        } else {
                
			CellConstraints[ ]  cc = new CellConstraints[numColumns];

			// A column is as wide as the larger of its field length and its name length: a length
			// of 5 with an 11-character name gives 11.
			for ( int i=0; i<numColumns; i++) 
				cc[i]	=	new CellConstraints(Math.max(lengths[i+1],names[i+1].length()),1);

			column_header = new TableGrid(1, numColumns, cc);
			Font	font = new Font("Helvetica", Font.BOLD, 12);
			column_header.setFont(font);

			cc = new CellConstraints[1];
			cc[0] = new CellConstraints(4,1);

			upper_left_cell = new TableGrid(1, 1, cc);
			upper_left_cell.setFont(font);

			// Field initializers run before this body, so maxRows is still 32 here;
			// getPreferredSize later shrinks or grows the visible row count.
			row_header = new TableGrid(maxRows, 1, cc);
			font = new Font("Helvetica", Font.PLAIN, 12);
			row_header.setFont(font);

			cc = new CellConstraints[numColumns];

			// The second constraint value is 2 for every type except VARCHAR, which gets 0.
			for ( int i=0; i<numColumns; i++)
				cc[i]	=	new CellConstraints(Math.max(lengths[i+1],names[i+1].length()), types[i+1] != Types.VARCHAR ? 2 : 0);
				grid = new TableGrid(maxRows, numColumns, cc);
				grid.setFont(font);
				grid.setBackground(Color.white);

			for ( int i = 1; i <= numColumns; i++) {
								
				column_header.setText(1, i, names[i]);
                                                        
			}
			
			rCursor=0;
			vCursor=0;
			
			lrCursor=rCursor;
			lvCursor=vCursor;

			// TableGrid.addNotify counts a row's height only when its first cell has non-null
			// text, so the corner gets a blank instead of null.
			upper_left_cell.setText(1, 1, " ");

			// Stops at the first null row and takes the buffered count as maxScroll; unfilled rows
			// keep null text and add no height in addNotify.
			for ( int i = 0; i < maxRows; i++) {				
				String[]	r = result.fetchRow(i);
		
				if (r == null) {
					maxFound = true;
					maxScroll = result.buffer.size();
					break;
				}

				row_header.setText(i + 1, 1, r[0]);
				for ( int j = 1; j <= numColumns; j++) {
						grid.setText(i + 1, j, r[j]);
				}
			}
		
			// Asking for row maxRows * 2 (64 at this point) shows early whether the data ends
			// within two windows.
			if (vScroll) {
				String[]	r = result.fetchRow( maxRows * 2);

				if (r == null) {
					maxFound = true;
				}
			}

			if (vScroll) {
				rowbar = new Scrollbar(Scrollbar.VERTICAL);
				rowbar.addAdjustmentListener(this);
			} 
			// hScroll and vScroll both start true, so both bars are created here; getPreferredSize
			// removes those that aren't needed.
			if (hScroll) {
				columnbar = new Scrollbar(Scrollbar.HORIZONTAL);
				columnbar.addAdjustmentListener(this);
			}

			/* add in the necessary components */
			
			maxScroll=result.buffer.size();
			// When nothing was buffered, a text field takes the place of the grids.
			if (maxScroll > 0) {

			// Cells: corner at (0,0), row header at (0,1), column header at (1,0), grid at (1,1);
			// the horizontal bar takes row 2 and the vertical bar takes column 2.
			GridBagLayout gridbag = new GridBagLayout();
			table2.setLayout(gridbag);
			GridBagConstraints c = new GridBagConstraints();
			// With NONE, each grid keeps the size from TableGrid.getPreferredSize, which is what
			// the scroll offsets are worked out from.
			c.fill=GridBagConstraints.NONE;
			
			c.gridy = 0;
			c.gridx = 0;
			c.gridheight = 1;
			c.gridwidth = 1;
			gridbag.setConstraints(upper_left_cell, c);
			table2.add(upper_left_cell);
			
			c.gridy=1;
			gridbag.setConstraints(row_header, c);
			table2.add(row_header);
			
			c.gridx=1;
			c.gridy=0;
			gridbag.setConstraints(column_header, c);
			table2.add(column_header);
			
			c.gridy=1;
			gridbag.setConstraints(grid, c);
			table2.add(grid);
			
			if (hScroll) {
				c.gridy = 2;
				c.gridx = 0;
				c.gridwidth = 2;
				c.anchor = GridBagConstraints.WEST;
				c.fill = GridBagConstraints.HORIZONTAL;
				c.weighty = 0;
				gridbag.setConstraints(columnbar, c);
				table2.add(columnbar);
			}
		
			if (vScroll) {
				c.gridx=2;
				c.gridy=0;
				c.gridheight = 2;
				c.anchor = GridBagConstraints.NORTH;
				c.fill = GridBagConstraints.VERTICAL;
				gridbag.setConstraints(rowbar, c);
				table2.add(rowbar);
			}
			} else {
				table2.setLayout(new BorderLayout());
			
				zero = new TextField("No observations available");
				table2.add("Center", zero);

				sized = true;
			}
	
			add(table2);

        }                

    }

	// State of the optional scrollbars and of the sizing in this Container
	int maxRows = 32;	  // initial setting for maxRows. will change
						  // as soon as it is estimated from font height. 
	boolean hScroll = true;
	boolean vScroll = true;
	boolean sized = false;

	/**
	 * maxScroll is the number of rows buffered so far; it is the vertical bar's maximum and caps
	 * rCursor.
	 */
	int maxScroll;
	int grid_cell_height;

	/**
	 * maxFound turns true once a fetch returns null; after that, no look-ahead fetch is made.
	 */
	boolean maxFound;
	Panel table2;
	 
	/**
	 * The next vertical scroll replaces this value with result.buffer.size().
	 */
	public void setNewMax(int i) {
		maxScroll = i;
	}

    /**
     * Handle events from the Scrollbars.
	 */

	public boolean handleEvent(Event e) {

		if (e.target instanceof Scrollbar) {
			// The scrollbar is disabled while rows are refetched.
			if ((e.id == Event.SCROLL_PAGE_DOWN) || (e.id == Event.SCROLL_LINE_DOWN) || (e.id == Event.SCROLL_PAGE_UP) || (e.id == Event.SCROLL_LINE_UP) || (e.id == Event.SCROLL_ABSOLUTE)) {
				
				// The component stays disabled while rows are refetched and repainted, and every
				// scroll branch enables it again.
				disable();
				if ( (vScroll) && (e.target == rowbar) )
				{					
					rCursor = rowbar.getValue();
					// Keeps a full window on screen: with maxScroll 100 and maxRows 20, a value of
					// 95 becomes 80.
					rCursor = Math.min(rCursor, maxScroll-maxRows);
					for ( int i = 0; i < maxRows; i++) {				
						String[]	r = result.fetchRow(rCursor + i);
			
						if (r == null) {
							maxFound = true;
							maxScroll = result.buffer.size();
							break;
						}

						row_header.setText(i + 1, 1, r[0]);
						for ( int j = 1; j <= numColumns; j++)
								grid.setText(i + 1, j, r[j]);
					}
			
					if (maxFound == false) {
						// With rCursor 80 and maxRows 20 this gives 119, two windows ahead, which
						// is fetched if it is beyond what is buffered.
						int newmax = (((rCursor + (2*maxRows)) -1) * maxRows / maxRows) ;

						if (newmax > maxScroll) {
							String[] r = result.fetchRow(newmax);

							if (r == null) {
											maxFound = true;
							}
						}
					}
					maxScroll=result.buffer.size();
						
					rowbar.setValues(rCursor, maxRows, 0, maxScroll);
		
					/* Update the row_header and Grid */
					
					row_header.update(row_header.getGraphics());
					grid.update(grid.getGraphics());
					enable();
					return true;
				} else if ( (hScroll) && (e.target == columnbar) ) {
						
					// A cur_offset of -1 means the target was chosen as a column; any other value
					// is a pixel offset to turn into a column.
					int 	current_column = 1, cur_offset = -1;

					switch (e.id) {
						
						case Event.SCROLL_LINE_UP:
							current_column =  Math.max(grid.current_column - 1, 1);
							break;
						case Event.SCROLL_LINE_DOWN:
							current_column =  Math.min(grid.current_column + 1, numColumns);
							break;
						case Event.SCROLL_PAGE_UP:
							// Page moves step by the grid's visible pixel width from the current
							// column's left edge.
							cur_offset =  Math.max(grid.column_offsets[grid.current_column-1]-grid.width, 0);
							break;								
						case Event.SCROLL_PAGE_DOWN:
							cur_offset =  grid.column_offsets[grid.current_column-1]+grid.width;
							break;
						default:							
							cur_offset =  columnbar.getValue();
							break;
					}
					
					if (cur_offset != -1) {
						// Picks the 1-based column that holds the offset: with offsets
						// {0,50,120,200} and an offset of 60, the loop stops at 2, the column
						// starting at 50.
						for ( current_column=0; current_column<numColumns && grid.column_offsets[current_column] <= cur_offset; current_column++);
					}

					// If the target column plus the visible width reaches the table's right edge,
					// the view is pinned: with a total of 500 and a width of 300, both grids paint
					// from offset 200.
					if (grid.column_offsets[current_column-1]+grid.width >= grid.column_offsets[numColumns]) {
						int	offset	=	grid.column_offsets[numColumns]-grid.width;
						column_header.absolute_offset	=	grid.absolute_offset	=	offset;
						columnbar.setValue(offset);
					} else {
						column_header.current_column	=	grid.current_column = current_column;
						column_header.absolute_offset	=	grid.absolute_offset = -1;
						columnbar.setValue(grid.column_offsets[grid.current_column-1]);
					}

					column_header.update(column_header.getGraphics());
					grid.update(grid.getGraphics());
					enable();
					return true;
				}

				enable();
			}
		}
		
		return false;
	}
	
	/** 
	  * getPreferredSize works out, on its first call, the size
	  * the table needs, fits the visible rows and columns into
	  * the parent's bounds and removes the scrollbars that are
	  * not needed. Later calls return the size of the parent.
	  */

	public Dimension getPreferredSize() {
		// Needs a parent with real bounds, since every size decision below is measured against it.
		Rectangle bounds = getParent().getBounds();

		if(sized) {
			//
			// so that we don't trigger an endless layout cycle.
			// just return the size of the parent.
			//
			return new Dimension(bounds.width, bounds.height);
		}

		sized=true;
		
		/* do table layout adjustments */
		
		column_header.width		=	column_header.column_offsets[numColumns];
		upper_left_cell.width	=	upper_left_cell.column_offsets[1];
		row_header.width		=	row_header.column_offsets[1];
		grid.width				=	grid.column_offsets[numColumns];
		// The column header has one row, so its height is one cell height plus the 1 pixel that
		// addNotify adds, and it serves as the grid's row height.
		grid_cell_height		=	column_header.height;

		/* Work out the horizontal and vertical sizes necessary
		   These are the "optimal" dimensions required to display
		   without scrolling
		*/
		
		int neededheight = grid.height
											+  column_header.height
											+ ( columnbar!=null ? columnbar.getPreferredSize().height : 0 )
			;
		int neededwidth = row_header.width
											+  grid.width
											+ ( rowbar!=null ? rowbar.getPreferredSize().width : 0)
											;

		Dimension dim = new Dimension(neededwidth, neededheight);

		/* If our preferences are reasonable, get rid of any unneeded
		   scrollbars.
		 */
		if ( ( neededheight <= bounds.height) && (rowbar !=null) ) {
			/*
			 * No vertical scrollbars needed. Vertical scrollbar gone.
			 * Adjust layout dimensions accordingly.
			 * We must make sure to remove the scrollbars, or they will be displayed.
			 */
			dim.width -= rowbar.getPreferredSize().width;
			rowbar.getParent().remove(rowbar);
			rowbar = null;
            
		}
		   /* Else we need the scrollbars, and are aware of how big the scrollable
			* area is * */
		   else
		   {
			/* adjust maxRows if there's any extra room */
			maxRows = ((bounds.height - column_header.height - ((dim.width >= bounds.width) ? columnbar.getPreferredSize().height : 0)) /grid_cell_height) - 1;
			
			int	gHeight = (bounds.height - column_header.height);
			gHeight -= (dim.width >= bounds.width) ? columnbar.getPreferredSize().height : 0;
			// Rows that fit below the header and above the horizontal bar: (400 - 17 - 16) / 17
			// gives 21.
			maxRows = gHeight / grid_cell_height;

			grid.rows 		= row_header.rows	= maxRows;
			// The +1 matches the 1 pixel that addNotify adds to the grids' height.
			grid.height		= row_header.height	= (maxRows * grid_cell_height) +1;

			// The visible amount is maxRows, so the thumb spans one window of the rows buffered so
			// far.
			rowbar.setValues(0, maxRows, 0, maxScroll);

			rowbar.setBlockIncrement(maxRows);

			// The horizontal scrollbar is counted in, as above; it is taken off again below if not needed.
			neededheight = grid.height + column_header.height + columnbar.getPreferredSize().height;
			
			dim.height = neededheight;
		}

		// The horizontal bar is removed when all columns fit, and its height is taken back out of
		// the total.
		if ( dim.width <= bounds.width ) {
			/* No horizontal scrolling needed. Horizontal scrollbar gone.
				Adjust layout dimensions accordingly.
			*/
			dim.height -= columnbar.getPreferredSize().height;
			columnbar.getParent().remove(columnbar);
			columnbar = null;
			
		} else {

			// The grid and header are narrowed to what is left after the row header and the
			// vertical bar, less 1 pixel.
			grid.width = column_header.width	= bounds.width - (row_header.width + (rowbar != null ? rowbar.getPreferredSize().width : 0) + 1);
			dim.width = bounds.width;

			/*	The horizontal scrollbar finally counts in whole columns. */
	
			columnbar.setValues(0, grid.width, 0, grid.column_offsets[numColumns]);
	
			columnbar.setPageIncrement(grid.width);

			// Last of all, the bar runs from 0 to numColumns, so processHScroll reads its value as
			// a column count.
			columnbar.setValues(0, 0, 0, numColumns);

			columnbar.setBlockIncrement(1);

		}
				
		return dim;
	}


	/**
	 * Sends each bar's AdjustmentEvent to the handler for that bar.
	 */
	public void adjustmentValueChanged(AdjustmentEvent e) {
		if (e.getAdjustable().equals(rowbar) && vScroll) {
			processVScroll(e);
		} else if (e.getAdjustable().equals(columnbar) && hScroll) {
			processHScroll(e);
		}
	}

    protected void processVScroll(AdjustmentEvent e) {

        rCursor = rowbar.getValue();
		// An unchanged value means no new window is needed, so nothing is refetched.
		if (lrCursor == rCursor) {
			return;
		}
	
        rCursor = Math.min(rCursor, maxScroll-maxRows);
		lrCursor = rCursor;
				
        int j = 0;
				
        // This loop fills maxRows + 1 slots; a row past the end of the data blanks its slot and
        // ends the loop.
        for ( int i = 0; i <= maxRows; i++) {
			try {

				String[]	r = result.fetchRow(rCursor + i);
		
				if (r != null) {				
					row_header.setText(i + 1, 1, r[0]);
					for ( j = 1; j <= numColumns; j++)
							grid.setText(i + 1, j, r[j]);
	
				} else {
					maxFound = true;				
					row_header.setText(i + 1, 1, " ");
					for ( j = 1; j <= numColumns; j++)
							grid.setText(i + 1, j, " ");
			
					maxScroll = result.buffer.size();			
					break;	
				}
			} catch(ArrayIndexOutOfBoundsException ex) {
				row_header.setText(i + 1, 1, " ");
				for ( j = 1; j <= numColumns; j++)
						grid.setText(i + 1, j, " ");
			}
		}
		
		if (maxFound == false) {
			// Same look-ahead as in handleEvent: with rCursor 40 and maxRows 21, row 81 is
			// requested if it is beyond what is buffered.
			int newmax = (((rCursor + (2*maxRows)) -1) * maxRows / maxRows) ;

			if (newmax > maxScroll) {
				String[] r = result.fetchRow(newmax);

				if (r == null) {
								maxFound = true;
				} 
			}
		}
		maxScroll=result.buffer.size();
		
		// The bar is reset from the capped rCursor, so a value beyond the last full window snaps
		// back.
		rowbar.setValues(rCursor, maxRows, 0, maxScroll);
		
		row_header.update(row_header.getGraphics());
		grid.update(grid.getGraphics());
    }

    protected void processHScroll(AdjustmentEvent e) {
		int 	current_column = 1, cur_offset = -1;
		vCursor = columnbar.getValue();

		if (vCursor == lvCursor) {
			return;
		}

		// Each case moves one unit from the grid's current column and clamps the result to the
		// range 1 to numColumns.
		switch (e.getAdjustmentType()) {
			case AdjustmentEvent.UNIT_INCREMENT:
				current_column =  Math.min(grid.current_column + columnbar.getUnitIncrement(), numColumns);
				break;
			case AdjustmentEvent.UNIT_DECREMENT:
				current_column =  Math.max(grid.current_column - columnbar.getUnitIncrement(), 1);
				break;
			case AdjustmentEvent.BLOCK_DECREMENT:
				current_column =  Math.max(grid.current_column - columnbar.getUnitIncrement(), 1);
				break;								
			case AdjustmentEvent.BLOCK_INCREMENT:
				current_column =  Math.min(grid.current_column + columnbar.getUnitIncrement(), numColumns);
				break;								
			case AdjustmentEvent.TRACK:
				// For drags, only the direction counts, taken from the bar's value compared with
				// the last handled one.
				if (vCursor > lvCursor) {
					current_column =  Math.min(grid.current_column + columnbar.getUnitIncrement(), numColumns);
				} else {
					current_column =  Math.max(grid.current_column - columnbar.getUnitIncrement(), 1);
				}
				break;								
			default:
				break;								
		}

		if (cur_offset != -1) {
			for ( current_column=0; current_column<numColumns && grid.column_offsets[current_column] <= cur_offset; current_column++);
		}

		// When this column reaches the right edge, both grids are pinned to the last full view, as
		// in handleEvent.
		if (grid.column_offsets[current_column-1]+grid.width >= grid.column_offsets[numColumns]) {
			int	offset	=	grid.column_offsets[numColumns]-grid.width;
			column_header.absolute_offset	=	grid.absolute_offset = offset;
			columnbar.setValue(current_column);
		} else {
			column_header.current_column	=	grid.current_column = current_column;
			column_header.absolute_offset	=	grid.absolute_offset = -1;			// clear - i.e. recompute offset
			columnbar.setValue(current_column);
		}

		column_header.update(column_header.getGraphics());
		grid.update(grid.getGraphics());
		// Recorded last: where the bar was set, so the next event is judged from there.
		lvCursor = columnbar.getValue();
	}
}
