package de.obderex.STP;

/**
 * This is a class that is used in this project to return values on the optional case e.g. Optional.of(value),
 *  where the None Case has additional information attached
*/
class Either<Left, Right> {
  /**
   * Only one side is ever set by the factories; the other stays null.
   */
  private Left left = null;
  private Right right = null;

  private Either(Left l, Right r) {
    left = l;
    right = r;
  }

  public static <Left, Right>
  Either<Left, Right> fromLeft(Left value) {
    return new Either<Left, Right>(value, null);
  }

  public static <Left, Right>
  Either<Left, Right> fromRight(Right value) {
    return new Either<Left, Right>(null, value);
  }

  /**
   * A side counts as present only when it is non-null, so fromLeft(null) reports neither side.
   */
  public boolean hasLeft() {
    return left != null;
  }

  public boolean hasRight() {
    return right != null;
  }

  public Left getLeft() {
    return left;
  }

  public Right getRight() {
    return right;
  }
}
