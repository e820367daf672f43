/*
 * Stores a piecewise cubic Bézier path in one flat float array, and edits it, evaluates it,
 * projects points onto it and flattens it into FloatBuffer output. Anchor i sits at points[6i],
 * its outgoing handle at 6i+2 and the next anchor's incoming handle at 6i+4, so segment i reads
 * the eight floats starting at 6i and neighbouring segments share an anchor. Adding, inserting and
 * deleting anchors shift the smooth flags along with the anchors. Each generate method walks the
 * segments through processBuffer, which halves a segment by de Casteljau subdivision until a
 * flatness test passes, emits one record for the start of each piece, and ends with a record for
 * the last anchor. The static scratch vectors temp0 and temp1 are shared by all instances, so
 * calls that use them overwrite each other's intermediate values.
 */
package bezier;

import java.nio.FloatBuffer;

import javax.vecmath.Vector2f;

public class Spline {
  /**
   * Criterion selectors for processBuffer: FLAT scales the tolerance by the chord length, DISTANCE
   * uses it as an absolute distance, and SPACING compares the chord length itself; any other value
   * fails every test, so each segment is split down to MAX_DEPTH.
   */
  public static final int CRITERION_FLAT = 0;
  public static final int CRITERION_DISTANCE = 1;
  public static final int CRITERION_SPACING = 2;
  
  /**
   * Recursion limit for processBuffer, so one segment yields at most 2^8 = 256 pieces.
   */
  private static final int MAX_DEPTH = 8;
  /**
   * Passed as the last argument to RootSolver.solveRoots in the analytic projection.
   */
  private static final float EPSILON = 0.001953125f;

  /**
   * Sample count per segment in getProjection, and the 1/256 grid that getProjection2 rounds roots
   * onto.
   */
  private static final int MAX_ITERATE = 256;
  
  /**
   * Number of segments; anchors run 0..size, so points uses 6*size+2 floats and smooth uses size+1
   * flags.
   */
  protected int size = 0;
  /**
   * May be longer than 6*size+2 after expand; entries past that are spare capacity.
   */
  protected float[] points;
  /**
   * One flag per anchor; setTangent keeps a smooth anchor's two handles opposite, and addAnchor
   * mirrors a smooth last anchor's handle.
   */
  protected boolean[] smooth;
  
  /**
   * Capacity in segments; addAnchor and insertAnchor call expand when size reaches it. Starting
   * from 1 with 8 floats, each doubling keeps 8*2^k at or above 6*2^k+2.
   */
  private int maxs = 1;
  
  public Spline() {
    this(0, 0);
  }
  
  /**
   * Builds the one-segment layout, then sets size to 0, leaving one anchor at (x,y) with room for
   * a segment.
   */
  public Spline(float x, float y) {
    this(x, y, x, y);
    size = 0;
  }
  
  /**
   * One straight segment whose handles sit on their anchors, with both ends flagged smooth.
   */
  public Spline(float x, float y, float x2, float y2) {
    points = new float[8];
    smooth = new boolean[2];
    
    smooth[0] = true;
    smooth[1] = true;
    
    points[0] = x;
    points[1] = y;
    points[2] = x;
    points[3] = y;
    points[4] = x2;
    points[5] = y2;
    points[6] = x2;
    points[7] = y2;
    
    size = 1;
  }
  
  public int getSize() {
    return size;
  }
  
  /**
   * Static scratch vectors shared by every instance; nearly every method writes them, so no method
   * may rely on their contents across a call.
   */
  private static Vector2f temp0 = new Vector2f();
  private static Vector2f temp1 = new Vector2f();
  
  /**
   * Threshold on the squared length of the sum of two unit handle directions; that sum equals
   * 2+2cosθ, so a value below 1e-4 means the handles point almost exactly opposite.
   */
  private static float SMOOTH_EPSILON = 1e-4f;
  
  /**
   * Expects length = 6*size+2 floats in the same layout, so for example length 20 gives size 3.
   * Both ends are flagged smooth, and each interior anchor is flagged smooth only when its
   * incoming and outgoing handles point nearly opposite. Only a length of exactly 2 is rejected.
   */
  public Spline(float[] copyData, int offset, int length) {
    if ((length-2) == 0)
      throw new IllegalArgumentException();
    
    size = (length-2)/6;
    maxs = size;
    points = new float[length];
    smooth = new boolean[size+1];
    
    System.arraycopy(copyData, offset, points, 0, length);
    smooth[0] = true;
    smooth[size] = true;
    
    for (int i=1; i<size; i++) {
      // Unit directions from the anchor to its incoming and to its outgoing handle.
      temp0.set(points[6*i-2] - points[6*i+0], points[6*i-1] - points[6*i+1]);
      temp1.set(points[6*i+2] - points[6*i+0], points[6*i+3] - points[6*i+1]);
      temp0.normalize();
      temp1.normalize();
      temp0.add(temp1);
      smooth[i] = (temp0.lengthSquared() < SMOOTH_EPSILON);
    }
  }
  
  /**
   * Copies both arrays in full, including the capacity beyond size.
   */
  public Spline(Spline clone) {
    size = clone.size;
    maxs = clone.maxs;
    points = new float[clone.points.length];
    smooth = new boolean[clone.smooth.length];
    System.arraycopy(clone.points, 0, points, 0, points.length);
    System.arraycopy(clone.smooth, 0, smooth, 0, smooth.length);
  }
  
  /**
   * Doubles both arrays and the capacity; existing data keeps its offsets.
   */
  private void expand() {
    float[] temppoints = new float[points.length*2];
    boolean[] tempsmooth = new boolean[smooth.length*2];
    
    System.arraycopy(points, 0, temppoints, 0, points.length);
    System.arraycopy(smooth, 0, tempsmooth, 0, smooth.length);
    
    points = temppoints;
    smooth = tempsmooth;
    maxs *= 2;
  }
  
  /**
   * No bounds check against size.
   */
  public boolean getSmooth(int index) {
    return smooth[index];
  }
  
  /**
   * Valid indices are 0..size. Turning smoothing on at an interior anchor puts both handles on one
   * line through the anchor. That line bisects the incoming direction and the reverse of the
   * outgoing one, and both handles take the incoming handle's length. Anchor (0,0) with incoming
   * (-2,0) and outgoing (0,1) gives incoming about (-1.414,-1.414) and outgoing about
   * (1.414,1.414). Turning it off, or on at an end anchor, changes only the flag.
   */
  public void setSmooth(int index, boolean smoothVal) {
    if (index < 0 || index > size)
      throw new IndexOutOfBoundsException();
    
    smooth[index] = smoothVal;
    
    if (smoothVal && index > 0 && index < size) {
      temp0.set(points[6*index-2] - points[6*index+0],
                points[6*index-1] - points[6*index+1]);
      temp1.set(points[6*index + 0] - points[6*index+2],
                points[6*index + 1] - points[6*index+3]);
      
      temp0.normalize();
      temp1.normalize();
      
      temp0.interpolate(temp1, 0.5f);
      temp0.normalize();
      
      // Length of the incoming handle, which both handles take.
      temp1.set(points[6*index-2] - points[6*index + 0],
                points[6*index-1] - points[6*index + 1]);
      
      temp0.scale(temp1.length());
      
      points[6*index-2] = points[6*index + 0] + temp0.x;
      points[6*index-1] = points[6*index + 1] + temp0.y;
      points[6*index + 2] = points[6*index + 0] - temp0.x;
      points[6*index + 3] = points[6*index + 1] - temp0.y;
    }
  }
  
  /**
   * Returns the backing array itself, so writes through it edit the spline; its length may exceed
   * 6*size+2.
   */
  public float[] getControlPoints() {
    return points;
  }
  
  /**
   * Appends an anchor whose incoming handle lies on the anchor.
   */
  public int addAnchor(float x, float y) {
    return addAnchor(x, y, x, y);
  }
  
  /**
   * Appends (x,y) as the new last anchor with incoming handle (x1,y1), growing storage first if it
   * is full. Returns the new size, which is also the new anchor's index, and flags the new anchor
   * smooth.
   */
  public int addAnchor(float x, float y, float x1, float y1) {
    if (size == maxs) {
      expand();
    }
    
    // Offset of the current last anchor's outgoing handle, the first of the six floats this call
    // writes.
    int si = 6*size + 2;
    
    // Mirrors the incoming handle through the anchor, so anchor 2 with incoming handle 1 gives
    // handle 3. Otherwise, or with no segment yet, the handle is placed on the end anchor.
    if (si > 2 && smooth[size]) {
      points[si+0] = 2*points[si-2] - points[si-4];
      points[si+1] = 2*points[si-1] - points[si-3];
    } else {
      points[si+0] = points[si-2];
      points[si+1] = points[si-1];
    }
    
    points[si+2] = x1;
    points[si+3] = y1;
    points[si+4] = x;
    points[si+5] = y;
    
    size++;
    smooth[size] = true;
    
    return size;
  }
  
  /**
   * Removes anchor index (0..size-1) together with its outgoing handle and the next anchor's
   * incoming handle. For index > 0 the removed anchor's incoming handle then serves the next
   * anchor, so the two segments around it merge into one. Removing index 0 makes anchor 1 the
   * start, and the last anchor cannot be removed here.
   */
  public void deleteAnchor(int index) {
    if (index < 0 || index >= size) {
      throw new IndexOutOfBoundsException();
    }
    
    // Shifts everything from anchor index+1 to the end of the used range (6*size+2) down by six
    // floats.
    System.arraycopy(points, 6*(index+1),
                     points, 6*index, 6*(size - index) - 4);
    System.arraycopy(smooth, index+1, smooth, index, size - index);
    size--;
  }
  
  /**
   * Splits at global parameter t: the integer part picks the segment and the fraction is the split
   * point, so 2.25 splits segment 2 at a quarter. Throws unless the fraction lies strictly between
   * 0 and 1, so t may not land on an anchor.
   */
  public void insertAnchor(float t) {
    int index = (int)t;
    insertAnchor(index, t-index);
  }
  
  /**
   * De Casteljau split at t, which keeps the curve's shape and adds one anchor at index+1.
   */
  private void insertAnchor(int index, float t) {
    System.out.println("Size check: "+size+","+maxs+","+points.length);
    System.out.println("Inserting "+index+","+t);
    
    if (index < 0 || index >= size) {
      throw new IllegalArgumentException();
    } else if (t <= 0 || t >= 1) {
      throw new IllegalArgumentException();
    }
    
    if (size == maxs) {
      expand();
    }
    
    // Ten floats written from 6*index+2: the new outgoing handle of anchor index, then the new
    // anchor's incoming handle, the new anchor, its outgoing handle, and the incoming handle of
    // the following anchor.
    float[] points2 = new float[10];
    
    // Point at t between the segment's two handles, used to build both halves.
    float px1 = LERP(t, points[6*index + 2], points[6*index + 4]);
    float py1 = LERP(t, points[6*index + 3], points[6*index + 5]);
    
    points2[0] = LERP(t, points[6*index + 0], points[6*index + 2]);
    points2[1] = LERP(t, points[6*index + 1], points[6*index + 3]);
    
    points2[2] = LERP(t, points2[0], px1);
    points2[3] = LERP(t, points2[1], py1);
    
    points2[8] = LERP(t, points[6*index + 4], points[6*index + 6]);
    points2[9] = LERP(t, points[6*index + 5], points[6*index + 7]);
    
    points2[6] = LERP(t, px1, points2[8]);
    points2[7] = LERP(t, py1, points2[9]);
    
    points2[4] = LERP(t, points2[2], points2[6]);
    points2[5] = LERP(t, points2[3], points2[7]);
    
    // Moves anchor index+1 and everything after it up by six floats. This must run before points2
    // is copied in, because that copy covers the anchor's old location.
    System.arraycopy(points, 6*(index+1), points, 6*(index+2), 6*(size - index-1) + 2);
    System.arraycopy(smooth, index+1, smooth, index+2, size - index);
    
    // The split point's two handles are collinear with it, so it starts smooth.
    smooth[index+1] = true;
    
    for (int i=0; i<points2.length; i++) {
      points[6*index+2+i] = points2[i];
    }
    
    size++;
  }
  
  /**
   * maxDis is compared with squared distance, so pass the square of the search radius, for example
   * 25 for 5 units. Returns the lowest index among equally close anchors, or -1 if none lies
   * within maxDis.
   */
  public int nearestAnchor(float x, float y, float maxDis) {
    float closestDis = Float.POSITIVE_INFINITY;
    int closestI = -1;
    
    for (int i=0; i<size+1; i++) {
      temp0.set(points[6*i] - x, points[6*i+1] - y);
      
      float dis = temp0.lengthSquared();
      
      if (dis < maxDis && dis < closestDis) {
        closestDis = dis;
        closestI = i;
      }
    }
    
    return closestI;
  }
  
  /**
   * Uses the same squared-distance test over handles and returns a handle code. The outgoing
   * handle of anchor i is 2i+1 and the incoming handle of anchor i+1 is 2i+2, the code setTangent
   * decodes; returns -1 if none is in range.
   */
  public int nearestTangent(float x, float y, float maxDis) {
    float closestDis = Float.POSITIVE_INFINITY;
    int closestI = -1;
    
    for (int i=0; i<size; i++) {
      temp0.set(points[6*i+2] - x, points[6*i+3] - y);
      
      float dis = temp0.lengthSquared();
      
      if (dis < maxDis && dis < closestDis) {
        closestDis = dis;
        closestI = 2*i+1;
      }
      
      temp0.set(points[6*i+4] - x, points[6*i+5] - y);
      
      dis = temp0.lengthSquared();
      
      if (dis < maxDis && dis < closestDis) {
        closestDis = dis;
        closestI = 2*i+2;
      }
    }
    
    return closestI;
  }
  
  /**
   * Moves anchor index to (x,y) and shifts its neighbouring handles by the same offset, so the
   * local shape is kept; an end anchor has only one handle. No bounds check.
   */
  public void setAnchor(int index, float x, float y) {
    float dx = x - points[6*index];
    float dy = y - points[6*index+1];
    
    if (index > 0) {
      points[6*index-2] += dx;
      points[6*index-1] += dy;
    }
    if (index < size) {
      points[6*index +2] += dx;
      points[6*index +3] += dy;
    }
    
    points[6*index] = x;
    points[6*index+1] = y;
  }
  
  /**
   * tangentIndex follows nearestTangent's code, so valid values are 1..2*size: odd codes address
   * the outgoing handle of anchor code/2, even codes its incoming one. With lockDis the opposite
   * handle becomes the exact reflection of the new position. Otherwise, on a smooth anchor, the
   * opposite handle keeps its length but turns to point away from the new position. End anchors
   * have no opposite handle.
   */
  public void setTangent(int tangentIndex, float x, float y, boolean lockDis) {
    int index = tangentIndex / 2;
    int idx6 = 6*index;
    
    // tangentIndex2 is the handle being moved, and mirrorIndex is the other handle of the same
    // anchor.
    int tangentIndex2 = tangentIndex % 2 == 0 ? idx6 - 2 : idx6 + 2;
    int mirrorIndex = tangentIndex % 2 == 0 ? idx6 + 2 : idx6 - 2;
    
    if (index == 0 || index == size) {
      mirrorIndex = -1;
    }
    
    if (lockDis && mirrorIndex != -1) {
      temp0.set(points[idx6] - x, points[idx6+1] - y);
      points[mirrorIndex] = points[idx6] + temp0.x;
      points[mirrorIndex + 1] = points[idx6 + 1] + temp0.y;
    } else if (smooth[index] && mirrorIndex != -1) {
      temp0.set(points[idx6] - points[mirrorIndex],
                points[idx6 + 1] - points[mirrorIndex + 1]);
      
      float len = temp0.length();
      
      temp0.set(points[idx6] - x, points[idx6 + 1] - y);
      temp0.normalize();
      temp0.scale(len);
      
      points[mirrorIndex] = points[idx6] + temp0.x;
      points[mirrorIndex + 1] = points[idx6 + 1] + temp0.y;
    }
    
    points[tangentIndex2] = x;
    points[tangentIndex2 + 1] = y;
  }
  
  /**
   * Global parameter: t = 1.5 evaluates segment 1 at its midpoint, and t = size returns the last
   * anchor.
   */
  public void getPoint(float t, float[] out, int offset) {
    int seg = (int)t;
    getPoint(t-seg, seg, out, offset);
  }
  
  private static float LERP(float t, float a, float b) {
    return (1-t)*a + t*b;
  }
  
  /**
   * Cubic Bernstein weights: b2=(1-t)^3, b0=3t(1-t)^2, b1=3t^2(1-t), b3=t^3; at t=0.5 they are
   * 0.125, 0.375, 0.375 and 0.125.
   */
  private void getPoint(float t, int seg, float[] out, int offset) {
    // The last anchor has no segment of its own, so it is returned directly.
    if (seg == size) {
      out[offset] = points[6*seg];
      out[offset+1] = points[6*seg + 1];
      return;
    }
    
    int i = 6*seg;
    float t2 = 1 - t;
    
    float w1 = t2*t2, w2 = t*t;
    float b0 = 3*t*w1, b1 = 3*t2*w2, b2 = w1*t2, b3 = w2*t;
    
    out[offset] = b2*points[i] + b0*points[i+2] + b1*points[i+4] + b3*points[i+6];
    out[offset+1] = b2*points[i+1] + b0*points[i+3] + b1*points[i+5] + b3*points[i+7];
  }
  
  /**
   * Writes the t^4..t^0 coefficients of a monic quintic whose roots are the stationary points of
   * the squared distance from (x,y) to segment seg. The segment is written as a t^3 + b t^2 + c t,
   * with d = P0-(x,y); the product of that offset and its derivative has t^5 coefficient 3a·a,
   * which is divided out.
   */
  private void getProjectionPoly(float x, float y, int seg, float[] out, int offset) {
    Vector2f a = new Vector2f(points[6*seg + 6] - 3*points[6*seg + 4] + 3*points[6*seg + 2] - points[6*seg],
                              points[6*seg + 7] - 3*points[6*seg + 5] + 3*points[6*seg + 3] - points[6*seg + 1]);
                              
    Vector2f b = new Vector2f(3*points[6*seg + 4] - 6*points[6*seg + 2] + 3*points[6*seg],
                              3*points[6*seg + 5] - 6*points[6*seg + 3] + 3*points[6*seg + 1]);
                              
    Vector2f c = new Vector2f(3*(points[6*seg + 2] - points[6*seg]),
                              3*(points[6*seg + 3] - points[6*seg + 1]));
                              
    Vector2f d = new Vector2f(points[6*seg] - x,
                              points[6*seg + 1] - y);
                              
    float ma = 3*a.dot(a);
    
    out[offset+0] = 5*a.dot(b) / ma;
    out[offset+1] = (4*a.dot(c) + 2*b.dot(b)) / ma;
    out[offset+2] = (3*b.dot(c) + 3*a.dot(d)) / ma;
    out[offset+3] = (c.dot(c) + 2*b.dot(d)) / ma;
    out[offset+4] = c.dot(d) / ma;
  }
  
  /**
   * Brute-force projection: samples every segment at t = j/256 for j = 0..255, checks the last
   * anchor, and returns the global parameter of the closest sample, precise to 1/256 of a segment.
   * Ties keep the earlier sample.
   */
  public float getProjection(float x, float y) {
    float mint = -1.0f;
    float min = -1.0f;
    int minslope = -1;
    
    float[] pco = new float[4];
    
    for (int i=0; i<size; i++) {
      for (int j=0; j<MAX_ITERATE; j++) {
        float t = j/(float)MAX_ITERATE;
        getPoint(t, i, pco, 0);
        
        temp0.set(pco[0] - x, pco[1] - y);
        float dis = temp0.lengthSquared();
        
        if (minslope < 0 || dis < min) {
          mint = t;
          min = dis;
          minslope = i;
        }
      }
    }
    
    // The loop never reaches t = 1, so the final anchor is tested separately and reported as
    // size-1 plus 1.
    temp0.set(points[6*size] - x, points[6*size + 1] - y);
    float dis = temp0.lengthSquared();
    
    if (dis < min) {
      mint =  1.0f;
      min = dis;
      minslope = size-1;
    }
    
    return minslope + mint;
  }
  
  /**
   * Analytic counterpart of getProjection: keeps the segment whose best result from the
   * per-segment overload is closest.
   */
  private float getProjection2(float x, float y) {
    float mint = -1.0f;
    float min = -1.0f;
    int minslope = -1;
    float[] pco = new float[2];
    
    for (int i=0; i<size; i++) {
      getProjection2(x, y, i, pco, 0);
      
      if (minslope < 0 || pco[1] < min) {
        mint = pco[0];
        min = pco[1];
        minslope = i;
      }
    }
    
    return minslope + mint;
  }
  
  /**
   * Compares both endpoints with each root of the projection polynomial that lies strictly inside
   * (0,1). Writes the best parameter and its squared distance to out. Roots are first rounded to
   * the 1/256 grid, so 0.3 becomes 77/256, about 0.3008.
   */
  private void getProjection2(float x, float y, int seg, float[] out, int offset) {
    float[] poly = new float[5];
    float[] roots = new float[5];
    
    getProjectionPoly(x, y, seg, poly, 0);
    RootSolver.solveRoots(poly, 0, 5, roots, 0, EPSILON);
    
    float mint = 0;
    float min = 0;
    
    float[] pco = new float[2];
    getPoint(0, seg, pco, 0);
    
    temp0.set(pco[0]-x, pco[1]-y);
    min = temp0.lengthSquared();
    
    getPoint(1, seg, pco, 0);
    temp0.set(pco[0]-x, pco[1]-y);
    
    float dis = temp0.lengthSquared();
    if (dis < min) {
      mint = 1;
      min = dis;
    }
    
    for (int i=0; i<roots.length; i++) {
      if (Float.isNaN(roots[i]) || roots[i] <= 0.0 || roots[i] >= 1.0)
        continue;
        
      float t = Math.round(roots[i]*MAX_ITERATE) / (float)MAX_ITERATE;
      getPoint(t, seg, pco, 0);
      
      temp0.set(pco[0]-x, pco[1]-y);
      dis = temp0.lengthSquared();
      
      if (dis < min) {
        min = dis;
        mint = t;
      }
    }
    
    out[offset+0] = mint;
    out[offset+1] = min;
  }
  
  /**
   * Halves segment seg of this spline into two eight-float segments.
   */
  public void subdivide(int seg, float[] out1, int ofs1, float[] out2, int ofs2) {
    subdivide(points, seg*6, out1, ofs1, out2, ofs2);
  }
  
  /**
   * De Casteljau split at t = 0.5 of the eight floats at ofs: out1 gets the first half and out2
   * the second, and both share the midpoint. For x-controls 0,1,2,3 the halves are 0,0.5,1,1.5 and
   * 1.5,2,2.5,3. Order matters, because out2's midpoint is built from out1[4..5].
   */
  public static void subdivide(float[] points, int ofs, float[] out1, int ofs1, float[] out2, int ofs2) {
    float t = 0.5f;
    
    float x1 = LERP(t, points[ofs+2], points[ofs+4]);
    float y1 = LERP(t, points[ofs+3], points[ofs+5]);
    
    out1[ofs1] = points[ofs];
    out1[ofs1 + 1] = points[ofs + 1];
    
    out1[ofs1 + 2] = LERP(t, points[ofs], points[ofs + 2]);
    out1[ofs1 + 3] = LERP(t, points[ofs + 1], points[ofs + 3]);
    
    out1[ofs1 + 4] = LERP(t, out1[ofs1 + 2], x1);
    out1[ofs1 + 5] = LERP(t, out1[ofs1 + 3], y1);
    
    out2[ofs2 + 7] = points[ofs + 7];
    out2[ofs2 + 6] = points[ofs + 6];
    
    out2[ofs2 + 5] = LERP(t, points[ofs + 5], points[ofs + 7]);
    out2[ofs2 + 4] = LERP(t, points[ofs + 4], points[ofs + 6]);
    
    out2[ofs2 + 3] = LERP(t, y1, out2[ofs2 + 5]);
    out2[ofs2 + 2] = LERP(t, x1, out2[ofs2 + 4]);
    
    out2[ofs2 + 1] = LERP(t, out1[ofs1 + 5], out2[ofs2 + 3]);
    out2[ofs2 + 0] = LERP(t, out1[ofs1 + 4], out2[ofs2 + 2]);
    
    out1[ofs1 + 6] = out2[ofs2 + 0];
    out1[ofs1 + 7] = out2[ofs2 + 1];
  }
  
  public int countPoints() {
    return countPoints(0.25f, CRITERION_DISTANCE);
  }
  public int countPoints(float tol) {
    return countPoints(tol, CRITERION_DISTANCE);
  }
  /**
   * Runs the same subdivision as generatePoints with BUFFER_EMPTY, which writes nothing and counts
   * 1 per piece. The result is how many points generatePoints emits for the same tol and
   * criterion; the last loop pass adds 1 for the final anchor.
   */
  public int countPoints(float tol, int criterion) {
    int len = 0;
    
    for (int i=0; i<size+1; i++) {
      len += processBuffer(points, i*6, i, null, BUFFER_EMPTY, null, tol, criterion, 0);
    }
    
    return len;
  }
  
  public int generatePoints(FloatBuffer fb) {
    return generatePoints(fb, 0.25f, CRITERION_DISTANCE);
  }
  
  public int generatePoints(FloatBuffer fb, float tol) {
    return generatePoints(fb, tol, CRITERION_DISTANCE);
  }
  
  /**
   * Writes two floats per point from fb's current position: the start of each flat piece, then the
   * last anchor. Returns the point count and sets fb's position to 0, leaving its limit unchanged.
   */
  public int generatePoints(FloatBuffer fb, float tol, int criterion) {
    int len = 0;
    for (int i=0; i<size+1; i++) {
      len += processBuffer(points, i*6, i, fb, BUFFER_POINTS, null, tol, criterion, 0);
    }
    
    fb.position(0);
    
    return len;
  }
  
  public int generateVertices(FloatBuffer fb, float radius) {
    return generateVertices(fb, radius, 0.25f, CRITERION_DISTANCE);
  }
  
  public int generateVertices(FloatBuffer fb, float radius, float tol) {
    return generateVertices(fb, radius, tol, CRITERION_DISTANCE);
  }
  
  /**
   * Emits two vertices per point, offset by ±radius/2 along the perpendicular of the piece's first
   * handle direction, so the pairs outline a band radius wide around the curve. The last anchor
   * uses the direction from its incoming handle. Returns the vertex count.
   */
  public int generateVertices(FloatBuffer fb, float radius, float tol, int criterion) {
    int len = 0;
    
    float[] args = new float[1];
    args[0] = radius;
    
    for (int i=0; i<size; i++) {
      len += processBuffer(points, i*6, i, fb, BUFFER_VERTICES, args, tol, criterion, 0);
    }
    
    int ofs = 6*size;
    temp0.set(points[ofs+0] - points[ofs-2], points[ofs+1] - points[ofs-1]);
    temp0.set(-temp0.y, temp0.x);
    temp0.normalize();
    temp0.scale(radius/2);
    
    fb.put(points[ofs]+temp0.x);
    fb.put(points[ofs+1]+temp0.y);
    fb.put(points[ofs]-temp0.x);
    fb.put(points[ofs+1]-temp0.y);
    
    fb.position(0);
    
    return len+2;
  }
  
  public int generateParameters(FloatBuffer fb) {
    return generateParameters(fb, 0.25f, CRITERION_DISTANCE);
  }
  
  public int generateParameters(FloatBuffer fb, float tol) {
    return generateParameters(fb, tol, CRITERION_DISTANCE);
  }
  
  /**
   * One float per point: the global parameter at the start of each flat piece, then size for the
   * last anchor, so it lines up with generatePoints for the same tol and criterion.
   */
  public int generateParameters(FloatBuffer fb, float tol, int criterion) {
    int len = 0;
    for (int i=0; i<size+1; i++) {
      int ofs = i*6;
      len += processBuffer(points, ofs, i, fb, BUFFER_PARAMETERS, null, tol, criterion, 0);
    }
    
    fb.position(0);
    
    return len;
  }
  
  public int generateTangents(FloatBuffer fb) {
    return generateTangents(fb, 0.25f, CRITERION_DISTANCE);
  }
  public int generateTangents(FloatBuffer fb, float tol) {
    return generateTangents(fb, tol, CRITERION_DISTANCE);
  }
  /**
   * One derivative vector per point, ending with 3*(P3-P2) at the last anchor; returns the vector
   * count.
   */
  public int generateTangents(FloatBuffer fb, float tol, int criterion) {
    int len = 0;
    
    for (int i=0; i<size; i++) {
      int ofs = i*6;
      len += processBuffer(points, ofs, i, fb, BUFFER_TANGENTS, null, tol, criterion, 0);
    }
    
    int ofs = 6*size;
    fb.put(3*(points[ofs]-points[ofs-2]));
    fb.put(3*(points[ofs+1]-points[ofs-1]));
    
    fb.position(0);
    
    return len+1;
  }
  
  public int generateNormals(FloatBuffer fb, float radius) {
    return generateNormals(fb, radius, 0.25f, CRITERION_DISTANCE);
  }
  
  public int generateNormals(FloatBuffer fb, float radius, float tol) {
    return generateNormals(fb, radius, tol, CRITERION_DISTANCE);
  }
  
  /**
   * For each point, writes the point and the point plus a perpendicular of length radius, one line
   * segment per point; returns the vertex count, two per point.
   */
  public int generateNormals(FloatBuffer fb, float radius, float tol, int criterion) {
    int len = 0;
    
    float[] args = new float[1];
    args[0] = radius;
    
    for (int i=0; i<size; i++) {
      int ofs = i*6;
      len += processBuffer(points, ofs, i, fb, BUFFER_NORMALS, args, tol, criterion, 0);
    }
    
    int ofs = 6*size;
    temp0.set(points[ofs+0] - points[ofs-2], points[ofs+1] - points[ofs-1]);
    temp0.set(-temp0.y, temp0.x);
    temp0.normalize();
    temp0.scale(radius);
    
    fb.put(points[ofs]);
    fb.put(points[ofs+1]);
    
    fb.put(points[ofs]+temp0.x);
    fb.put(points[ofs+1]+temp0.y);
    
    fb.position(0);
    
    return len+2;
  }
  
  private static boolean crossing = false;
  
  private static final int BUFFER_EMPTY = 0;
  private static final int BUFFER_POINTS = 1;
  private static final int BUFFER_VERTICES = 2;
  private static final int BUFFER_PARAMETERS = 3;
  private static final int BUFFER_TANGENTS = 4; //tangents to line segments
  private static final int BUFFER_NORMALS = 5;
  private static final int BUFFER_SHADOW = 6;
  private static final int BUFFER_PENUMBRA = 7;
  
  public int generateShadow(FloatBuffer fb, float px, float py, float len) {
    return generateShadow(fb, px, py, len, 0.25f, CRITERION_DISTANCE);
  }
  
  public int generateShadow(FloatBuffer fb, float px, float py, float len, float tol) {
    return generateShadow(fb, px, py, len, tol, CRITERION_DISTANCE);
  }
  
  /**
   * For each point, writes the point and the point pushed len units straight away from (px,py),
   * ending with the last anchor; returns the vertex count, two per point.
   */
  public int generateShadow(FloatBuffer fb, float px, float py, float len, float tol, int criterion) {
    int vlen = 0;
    
    crossing = false;
    
    float[] args = new float[4];
    args[0] = px;
    args[1] = py;
    args[2] = len;
    
    for (int i=0; i<size; i++) {
      vlen += processBuffer(points, 6*i, i, fb, BUFFER_SHADOW, args, tol, criterion, 0);
    }
    
    //terminate loop
    int ofs = 6*size;
    
    temp0.set(points[ofs] - px, points[ofs+1] - py);
    temp0.normalize();
    temp0.scale(len);
    
    fb.put(points[ofs]);
    fb.put(points[ofs+1]);
    fb.put(points[ofs]+temp0.x);
    fb.put(points[ofs+1]+temp0.y);
    
    fb.position(0);
    
    return vlen + 2;
  }
  
  public int generatePenumbra(FloatBuffer fb, float px, float py, float len, float angle) {
    return generatePenumbra(fb, px, py, len, angle, 0.25f, CRITERION_DISTANCE);
  }
  
  public int generatePenumbra(FloatBuffer fb, float px, float py, float len, float angle, float tol) {
    return generatePenumbra(fb, px, py, len, angle, tol, CRITERION_DISTANCE);
  }
  
  /**
   * For each point, writes the point and two rays of length angle that lean to either side of the
   * direction away from (px,py). The sideways offset len sets the lean, so the lean shrinks as the
   * point gets farther from (px,py). Point (3,4) with (px,py) at (0,0) and len 5 gives rays toward
   * (7,1) and (-1,7), 45° to each side. Writes three vertices per point.
   */
  public int generatePenumbra(FloatBuffer fb, float px, float py, float len, 
                              float angle, float tol, int criterion) 
  {
    int vlen = 0;
    
    float[] args = new float[4];
    args[0] = px;
    args[1] = py;
    args[2] = len;
    args[3] = angle;
    
    for (int i=0; i<size; i++) {
      vlen += processBuffer(points, 6*i, 0, fb, BUFFER_PENUMBRA, args, tol, criterion, 0);
    }
    
    //terminate loop
    int ofs = 6*size;
    
    //side normal
    temp0.set(points[ofs] - px, points[ofs+1] - py);
    // Perpendicular to the direction away from (px,py), scaled below to len.
    temp1.set(temp0.y, -temp0.x);
    
    temp1.normalize();
    temp1.scale(len);
    
    temp0.add(temp1);
    
    temp0.normalize();
    temp0.scale(angle);
    
    fb.put(points[ofs]);
    fb.put(points[ofs+1]);
    fb.put(points[ofs]+temp0.x);
    fb.put(points[ofs+1]+temp0.y);
    
    temp0.set(points[ofs] - px, points[ofs+1] - py);
    temp0.sub(temp1);
    
    temp0.normalize();
    temp0.scale(angle);
    
    fb.put(points[ofs]+temp0.x);
    fb.put(points[ofs+1]+temp0.y);
    
    fb.position(0);
    
    return vlen+3;
  }
  
  // Recursively subdivides the segment until it is flat enough, then writes the requested data.
  private int processBuffer(float[] points, int offset, float t, FloatBuffer fb, 
                            int buffer, float[] args, float tol, int criterion, int depth) 
  {
    // A top-level call at the last anchor's offset (6*size) is flat at once, which gives the final
    // anchor its single record; otherwise MAX_DEPTH stops the recursion. Inside the recursion,
    // offset is 0 into the eight-float halves.
    boolean flat = depth >= MAX_DEPTH || offset >= 6*size;
    
    if (!flat && criterion == CRITERION_SPACING) {
      temp0.set(points[offset + 6] - points[offset + 0],
                points[offset + 7] - points[offset + 1]);
      
      flat = temp0.length() < tol;
    } else if (!flat && (criterion == CRITERION_DISTANCE || criterion == CRITERION_FLAT)) {
      float len = 1.0f;
      
      if (criterion == CRITERION_FLAT) {
        temp0.set(points[offset + 6] - points[offset + 0],
                  points[offset + 7] - points[offset + 1]);
        len = temp0.length();
      }
      
      temp0.set(points[offset + 6] - points[offset + 0], 
                points[offset + 7] - points[offset + 1]);
                
      temp1.set(points[offset + 2] - points[offset + 0],
                points[offset + 3] - points[offset + 1]);
                
      temp1.normalize();
      
      // Subtracting the projection onto the handle direction leaves the perpendicular part.
      float f = temp0.dot(temp1);
      temp1.scale(f);
      
      temp0.sub(temp1);
      
      flat = temp0.length() < tol*len;
      
      temp0.set(points[offset + 0] - points[offset + 6], 
                points[offset + 1] - points[offset + 7]);
      
      temp1.set(points[offset + 4] - points[offset + 6],
                points[offset + 5] - points[offset + 7]);
                
      temp1.normalize();
      
      f = temp0.dot(temp1);
      
      temp1.scale(f);
      temp0.sub(temp1);
      
      flat = flat && temp0.length() < tol*len;
    }
    
    // A flat piece emits data for its start point only; its end comes from the next piece or from
    // the final-anchor step.
    if (flat) {
      switch (buffer) {
        case BUFFER_POINTS: {
          fb.put(points, offset, 2);
          return 1;
        } case BUFFER_VERTICES: {
          temp0.set(points[offset + 2] - points[offset + 0],
                    points[offset + 3] - points[offset + 1]);
          temp0.normalize();
          temp0.set(-temp0.y, temp0.x);
          
          temp0.scale(args[0]/2);
          fb.put(points[offset + 0]+temp0.x);
          fb.put(points[offset + 1]+temp0.y);
          fb.put(points[offset + 0]-temp0.x);
          fb.put(points[offset + 1]-temp0.y);
          return 2;
        } case BUFFER_PARAMETERS: {
          fb.put(t);
          return 1;
        } case BUFFER_TANGENTS: {
          // 3*(P1-P0) is the piece's derivative at its start with respect to its own parameter, so
          // a piece at depth k reports the curve's derivative scaled by 1/2^k.
          fb.put(3*(points[offset + 2] - points[offset + 0]));
          fb.put(3*(points[offset + 3] - points[offset + 1]));
          return 1;
        } case BUFFER_NORMALS: {
          temp0.set(points[offset + 2] - points[offset + 0],
                    points[offset + 3] - points[offset + 1]);
          temp0.set(-temp0.y, temp0.x);
          temp0.normalize();
          temp0.scale(args[0]);
          
          fb.put(points[offset + 0]);
          fb.put(points[offset + 1]);
          fb.put(points[offset + 0]+temp0.x);
          fb.put(points[offset + 1]+temp0.y);
          return 2;
        } case BUFFER_SHADOW: {
        
          temp0.set(  points[offset]   - args[0], 
                      points[offset+1] - args[1]);
          
          temp0.normalize();
          temp0.scale(args[2]);
          
          fb.put(points[offset]);
          fb.put(points[offset+1]);
          fb.put(points[offset] + temp0.x);
          fb.put(points[offset+1] + temp0.y);
          
          return 2;
        } case BUFFER_PENUMBRA: {
          temp0.set(points[offset] - args[0], points[offset+1] - args[1]);

          temp1.set(temp0.y, -temp0.x);
          temp1.normalize();
          temp1.scale(args[2]);

          temp0.add(temp1);
          temp0.normalize();
          temp0.scale(args[3]);

          fb.put(points[offset]);
          fb.put(points[offset+1]);
          fb.put(points[offset] + temp0.x);
          fb.put(points[offset+1] + temp0.y);

          temp0.set(points[offset] - args[0], points[offset+1] - args[1]);
          temp0.sub(temp1);

          temp0.normalize();
          temp0.scale(args[3]);

          fb.put(points[offset] + temp0.x);
          fb.put(points[offset+1] + temp0.y);
          
          return 3;
        }
        // BUFFER_EMPTY lands here and only counts.
        default: {
          return 1;
        }
      }
    } else {
      float[] left = new float[8], right = new float[8];
      subdivide(points, offset, left, 0, right, 0);
      
      int len = processBuffer(left, 0, t, fb, buffer, args, tol, criterion, depth+1);
      
      // The right half starts halfway through the current piece's parameter range, which spans
      // 1/2^depth. In segment 2, splitting the left half again gives starts 2, 2.25 and 2.5.
      len += processBuffer(right, 0, t + 1.0f/(1<<(depth+1)), fb, buffer, 
                           args, tol, criterion, depth+1);
      
      return len;
    }
  }
  
  /**
   * Tests (px,py) against the bounding box of the segment's four control points, which contains
   * the whole segment, so false means the point cannot lie on it.
   */
  private boolean inSegment(float px, float py, int seg) {
    int i = 6*seg;
    float minx = points [i+0];
    float maxx = points [i+0];
    float miny = points [i+1];
    float maxy = points [i+1];
    
    for (int j=2; j<8; j+=2) {
      float x = points[i+j];
      if (x < minx) minx = x; else if (x > maxx) maxx = x;
      
      float y = points[i+j+1];
      if (y < miny) miny = y; else if (y > maxy) maxy = y;
    }
    
    if (px < minx || px > maxx || py < miny || py > maxy) 
      return false;
    
    return true;
  }
}
