package androidx.leanback.widget;

/** Reaches GridLayoutManager, which leanback 1.0.0 keeps package-private, for a grid's focus-out rule. */
public final class GridFocus {
  private GridFocus() {}

  public static void setFocusOutAllowed(BaseGridView grid, boolean throughFront, boolean throughEnd) {
    ((GridLayoutManager) grid.getLayoutManager()).setFocusOutAllowed(throughFront, throughEnd);
  }
}
