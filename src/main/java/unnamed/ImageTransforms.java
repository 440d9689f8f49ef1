/*
 * Builds an android Matrix for transform codes 0 to 7 from a horizontal mirror, preScale(-1, 1),
 * and a rotation about the origin. Unknown codes print a message and return the identity matrix.
 */
package unnamed;

import android.graphics.Matrix;

public class ImageTransforms {

  public static Matrix getTransform (int transform) {
    Matrix matrix;
    matrix = new Matrix();
     switch (transform) {
      case 0:
        break;
      case 1:
        // Mirroring first and then turning 180 degrees gives a vertical flip.
        matrix.preScale(-1, 1);
        matrix.postRotate (180, 0,0);
        break;
      case 2:
        matrix.preScale(-1, 1);
        break;
      case 3:
        matrix.postRotate (180, 0,0);
        break;

      case 4:
        matrix.preScale(-1, 1);
        matrix.postRotate (270, 0,0);
        break;
      case 5:
       matrix.postRotate (90, 0,0);
       break;
      case 6:
        matrix.postRotate (270, 0,0);
        break;
      case 7:
        matrix.preScale(-1, 1);
        matrix.postRotate (90, 0,0);
        break;
      default:
        System.out.println ("unknown transform");
        break;
    }
    return matrix;

  }
}
