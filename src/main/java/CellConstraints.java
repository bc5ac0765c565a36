/**
 * Holds the settings for one cell: a character limit, an alignment code and vertical and
 * horizontal margins. The two-argument constructor sets the margins to 4 and 3, and width and
 * height stay zero here.
 */
public class CellConstraints {
  // Constants
  static final int DEFAULT_VERTICAL_MARGIN = 4;
  static final int DEFAULT_HORIZONTAL_MARGIN = 3;

  int vMargin;
  int hMargin;
  int maxChars;
  int alignment;
  int width;
  int height;

  public CellConstraints(int maxChars, int align) {
    this(maxChars, DEFAULT_VERTICAL_MARGIN, DEFAULT_HORIZONTAL_MARGIN, align);
  }

  public CellConstraints(int maxChars, int vMargin, int hMargin, int align) {
    this.vMargin = vMargin;
    this.hMargin = hMargin;
    this.alignment = align;
    this.maxChars = maxChars;
  }
}
