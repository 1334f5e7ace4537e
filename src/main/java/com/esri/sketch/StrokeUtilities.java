package com.esri.sketch;

import com.esri.texture.preparation.rectify.geom2D.Polygon2D;

import java.awt.geom.NoninvertibleTransformException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.corebounce.collections.FloatList;
import org.corebounce.collections.IdentityHashSet;
import org.corebounce.collections.IntList;
import org.corebounce.graph.IGMNode;
import org.corebounce.graph.utilities.FastLoopExtractor;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.leaf.C3DLine;
import org.corebounce.math.Cubic;
import org.corebounce.math.IntersectionUtilities;
import org.corebounce.math.MathUtilities;
import org.corebounce.math.Matrix4x4f;
import org.corebounce.math.Vector2D;
import org.corebounce.math.Vector3Df;
import org.corebounce.math.Vector4Df;
import org.corebounce.ui.hid.UIVector;
import org.ejml.simple.SimpleEVD;
import org.ejml.simple.SimpleMatrix;

/**
 * Static helper functions for stroke nodes - mostly analytic.
 *
 */
public class StrokeUtilities {
  static Matrix4x4f matConvertSplines = null;

  public static float calculateHeightOverTerrain( C3DContext context, Vector3Df pos )
  {
    // Height runs along y; x and z give the ground position.
    Vector2D pt2D = new Vector2D( pos.c[0], pos.c[2] );
    float maxTerrainHeight = context.calculateMaxTerrainHeightAt( pt2D, 1000, 0 );

    return pos.c[1] - maxTerrainHeight;
  }

  /**
   * Calculate the signed polygon area, using Green's theorem
   * Negative results for clockwise polygons!
   * 
   * @param poly polygon
   * @return area
   */
  public float calculatePolygonArea( List<Vector3Df> poly )
  {
    float sum = 0;
    // Only consecutive pairs are summed, so the closing edge counts only when the last point
    // repeats the first. Only x and z are used; y is ignored.
    for ( int i = 0; i < poly.size() - 1; i++ )
    {
      Vector3Df pt0 = poly.get( i );
      Vector3Df pt1 = poly.get( i + 1 );

      float term0 = pt0.c[0] * pt1.c[2];
      float term1 = pt1.c[0] * pt0.c[2];
      sum += term0 - term1;
    }

    return sum * 0.5f; // 0.5 * sum()
  }

  /**
   * Calculate the centroid of a polygon
   * @param poly
   * @return centroid
   */
  public Vector3Df calculatePolygonCentroid( List<Vector3Df> poly )
  {
    float A = calculatePolygonArea( poly );

    Vector3Df centroid = new Vector3Df( 0, 0, 0 );

    for ( int i = 0; i < poly.size() - 1; i++ )
    {
      Vector3Df pt0 = poly.get( i );
      Vector3Df pt1 = poly.get( i + 1 );

      float x0 = pt0.c[0];
      float x1 = pt1.c[0];

      float z0 = pt0.c[2];
      float z1 = pt1.c[2];

      // cross term of the two consecutive vertices
      float cross = ( x0 * z1 - x1 * z0 );

      centroid = centroid.add( new Vector3Df( ( x0 + x1 ) * cross, 0, ( z0 + z1 ) * cross ) );
    }

    // A zero area gives non-finite coordinates.
    centroid = centroid.mul( 1.0f / ( 6.0f * A ), null );

    return centroid;
  }

  /**
   * Linearly interpolate "Height over terrain" from begin to end of polygonal path.
   * @param context
   * @param pathAlongTerrain
   */
  public static void interpolateHeightOverTerrain( C3DContext context, ArrayList<Vector3Df> pathAlongTerrain )
  {
    float beginHeightOverTerrain = calculateHeightOverTerrain( context, pathAlongTerrain.get( 0 ) );
    float endHeightOverTerrain = calculateHeightOverTerrain( context, pathAlongTerrain.get( pathAlongTerrain.size() - 1 ) );

    // The path is left unchanged when neither end lies above the terrain.
    if ( !( beginHeightOverTerrain > 0 || endHeightOverTerrain > 0 ) )
    {
      return; // nothing to do, the polygon as it is IS great
    }

    // disregard the local path length..
    float totalPathDistance = pathAlongTerrain.get( 0 ).distance( pathAlongTerrain.get( pathAlongTerrain.size() - 1 ) );

    for ( int i = 0; i < pathAlongTerrain.size(); i++ )
    {
      Vector3Df pt = pathAlongTerrain.get( i );

      // dist of pt along the path
      float totalPtDistance = pt.distance( pathAlongTerrain.get( 0 ) );

      // The fraction is the straight distance from the first point over the straight first-to-last
      // distance. It can exceed 1 where the path bulges past its end, and the first and last
      // points must differ.
      float fracAlongPath = totalPtDistance / totalPathDistance;

      float heightOverTerrain = ( ( 1.0f - fracAlongPath ) * beginHeightOverTerrain ) + ( fracAlongPath * endHeightOverTerrain );
      // Points are changed in place.
      pt.c[1] += heightOverTerrain - calculateHeightOverTerrain( context, pt );
    }

  }

  static public class SplineParameters {
    public Vector3Df t0;
    public Vector3Df t1;
  }

  /**
   * Calculate spline tangents that pass through the four points
   * 
   * <p>calculate tangent in P1 and tangent in P2 so the Hermite-curve will go through the four points P0->P1->P2->P3
   *  
   *  @param  p0 - point 0
   *  @param  p1 - point 1
   *  @param  p2 - point 2
   *  @param  p3 - point 3
   *  @return control points
   */
  public static SplineParameters calculateSplineParameters( Vector3Df p0, Vector3Df p1, Vector3Df p2, Vector3Df p3 )
  {
    // Built once and cached for all later calls.
    if( matConvertSplines == null ) {
      double[][] catmullRom = Cubic.CATMULL_ROM;
      Matrix4x4f catmullRomMat = new Matrix4x4f( catmullRom );
      double[][] bezier = Cubic.BEZIER;
      Matrix4x4f bezierMat = new Matrix4x4f( bezier );
      Matrix4x4f inverseBezier = Matrix4x4f.identity();
      try {
        inverseBezier = bezierMat.createInverse( null );
      } catch ( NoninvertibleTransformException e ) {
        e.printStackTrace();
      }
      // inverse(Bezier) times Catmull-Rom turns one coordinate of the four points into four Bezier
      // control values, and entries 1 and 2 are the inner control points. If inversion throws, the
      // identity is kept and the product is the Catmull-Rom matrix itself.
      matConvertSplines = inverseBezier.multiply( catmullRomMat );
    }
    
    Vector4Df x = new Vector4Df( p0.c[0], p1.c[0], p2.c[0], p3.c[0] );
    Vector4Df y = new Vector4Df( p0.c[1], p1.c[1], p2.c[1], p3.c[1] );
    Vector4Df z = new Vector4Df( p0.c[2], p1.c[2], p2.c[2], p3.c[2] );

    Vector4Df xBez = matConvertSplines.multiply4v( x, null );
    Vector4Df yBez = matConvertSplines.multiply4v( y, null );
    Vector4Df zBez = matConvertSplines.multiply4v( z, null );

    SplineParameters sp = new SplineParameters();
    sp.t0 = new Vector3Df( xBez.c[1], yBez.c[1], zBez.c[1] );
    sp.t1 = new Vector3Df( xBez.c[2], yBez.c[2], zBez.c[2] );

    // unfortunately, catmull-rom / cubic Hermite spline tangents do not pass through a control point, but roughly at (dist(p1,p2)/3).
    // and contrary to my expectations, have a length of 3.0. Does this sound "correct" vith catmull-rom?
    // So, lets fix that:
    float fix = 1f / p1.distance( p2 );
    // Each tangent is an inner control point relative to p1 or p2, divided by dist(p1,p2). With a
    // distance of 2 and an inner point 0.5 from p1, t0 has length 0.25. Coincident p1 and p2
    // divide by zero.
    sp.t0 = sp.t0.sub( p1 ).mul( fix );
    sp.t1 = sp.t1.sub( p2 ).mul( fix );

    return sp;
  }

  static public float calcLengthCurve( ArrayList<Vector3Df> pathDense )
  {
    float pathLength = 0;
    // Fewer than two points give 0.
    for ( int i = 1; i < pathDense.size(); i++ )
    {
      pathLength += pathDense.get( i ).distance( pathDense.get( i - 1 ) );
    }
    return pathLength;
  }

  /* Simple resampling
   */
  /**
   * Resample points on a, probably overly dense, list of points,
   * 
   * <p>To save points resampling can either use a constant distance, only inserting new
   * points if the "resampleDistance" was exceeded, or it uses a more clever approach like
   * DPP.
   * 
   * @param  input - data to process
   * @param  distance - if true, then actually distance from current position is needed,  
   *                    not the distance from last added point
   * @param  isClosed - is final polygon going to be closed? if yes then the first corner will be included...
   * @param  fineness, [0..1] with most dense coarse [1.0]
   * @return - resampled points
   */
  static public ArrayList<Vector3Df> resampleSimple( List<Vector3Df> input, boolean distance, boolean isClosed, float fineness )
  {
    ArrayList<Vector3Df> result = new ArrayList<Vector3Df>();

    // Fewer than two points give an empty list. Otherwise the first and last input points are
    // always kept.
    if ( input.size() < 2 ) return result;

    float bbDiag = calcBBDiagonal( input );
    // The spacing is 1/40 of the bounding-box diagonal, scaled by fineness with a floor of 0.1. A
    // diagonal of 100 and fineness 0.5 give 1.25.
    float resampleDistance = bbDiag / 40.0f * (float) Math.max( fineness, 0.1 );

    float distOld = 0.0f;
    result.add( input.get( 0 ) );
    for ( int i = 1; i < input.size() - 1; i++ ) // 1 to len-1 so the first and last points are never removed
    {
      Vector3Df ptOld = input.get( i - 1 );
      Vector3Df ptNew = input.get( i );

      float distNewAbs = ptOld.distance( ptNew );
      float distNew = distOld + distNewAbs;

      if ( distNew >= resampleDistance )
      {
        if ( distance == false )
        {
          // still need this
          float lerpFrac = ( resampleDistance - distOld ) / distNewAbs;

          // get the point on the line closest to resampleDistance
          Vector3Df resamplePt = ptOld.add( ptNew.sub( ptOld ).mul( lerpFrac ) );

          result.add( resamplePt );

          // This inserts into the caller's list, which must be modifiable and keeps the extra
          // points afterwards. The new point becomes input[i], so the next step measures from it.
          // The loop bound grows with the list.
          input.add( i, resamplePt ); // so the loop will finish and add the last pt, an extra, lerped pt was added
          distOld = 0; // dist to last new position, so we can continue to process the extra, lerped point
        }
        else
        {
          result.add( ptNew );

          distOld = 0;
        }
      }
      else
      {
        distOld += distNewAbs;
      }
    }

    result.add( input.get( input.size() - 1 ) );  // done, add the last point...

    return result;
  }

  /* Simple upsampling 
   */
  /**
   * Resample points on a list of points with too much distance - basically fill up with linear
   * position vector interpolation.
   * 
   * @param  input - data to process
   * @param  isClosed - is final polygon going to be closed? if yes then the first corner will be included...
   * @param  fineness, [0, 1] with 0.0 most dense coarse [1.0]
   * @return - resampled points
   */
  static public ArrayList<Vector3Df> upsampleSimple( List<Vector3Df> input, boolean isClosed, float fineness )
  {
    ArrayList<Vector3Df> filledPositions = new ArrayList<Vector3Df>();

    if ( input.size() < 2 ) return filledPositions;

    float bbDiag = calcBBDiagonal( input );

    float resampleDistance = bbDiag / 40.0f * (float) Math.max( fineness, 0.1 );

    filledPositions.add( input.get( 0 ) );
    for ( int i = 1; i < input.size(); i++ )
    {
      Vector3Df ptOld = input.get( i - 1 );
      Vector3Df ptNew = input.get( i );

      float distNewAbs = ptOld.distance( ptNew );
      // Only gaps wider than two spacings are filled. With spacing 1 and a gap of 3.5,
      // floor(3.5)-1 = 2 points go in, 3.5/3 ≈ 1.17 apart.
      if ( distNewAbs > 2.0f * resampleDistance )
      {
        int numFillUp = (int) Math.floor( distNewAbs / resampleDistance ) - 1;
        float distWalked = distNewAbs / (float) ( numFillUp + 1 );

        Vector3Df uv = ptNew.sub( ptOld ).normalize();
        for ( int j = 0; j < numFillUp; j++ )
        {
          // lerp, and create new point
          Vector3Df resamplePt = ptOld.add( uv.mul( distWalked * ( j + 1 ) ) );

          filledPositions.add( resamplePt );
        }
      }

      filledPositions.add( ptNew );
    }

    return filledPositions;
  }

  /**
   * Measure the bounding box diagonal of a simple polygon - in 3D. Useful
   * to determine a "threshold".
   * 
   * @param  polygon with xyz points
   * @return - bounding box diagonal
   */
  static public float calcBBDiagonal( List<Vector3Df> polygon )
  {
    C3DLine ln = new C3DLine();
    for ( Vector3Df v : polygon )
    {
      ln.add( v );
    }
    C3DBoundingBox bb = ln.getLocalBoundingBox();
    float diag = bb.getExtent().length();

    ln.dispose();
    bb.disposeC3DNode();

    return diag;
  }

  /**
   * Triple lambda helper version.
   * 
   * @param  polygon with xyz points
   * @return - bounding box diagonal
   */
  static public float calcBBDiagonal( List<Vector3Df> polygon, int lamBegin, int lamEnd )
  {
    C3DLine ln = new C3DLine();
    // lamEnd is exclusive.
    for ( int i = lamBegin; i < lamEnd; i++ )
    {
      ln.add( polygon.get( i ) );
    }
    C3DBoundingBox bb = ln.getLocalBoundingBox();
    float diag = bb.getExtent().length();

    ln.dispose();
    bb.disposeC3DNode();

    return diag;
  }

  static public float calcDouglasPeuckerEpsilon( ArrayList<Vector3Df> posList, float fineness )
  {

    float bbDiag = calcBBDiagonal( posList );
    // A diagonal of 100 and fineness 1 give 0.2. Fineness below 0.1 counts as 0.1.
    float epsilon = bbDiag / 500.0f * (float) Math.max( fineness, 0.1 );   // max distance for two points to be colinear

    return epsilon;
  }

  public static boolean isInside( List<Vector3Df> poly, Vector3Df pos )
  {
    Polygon2D p1 = new Polygon2D();
    for ( Vector3Df vertex : poly )
    {
      // The test runs in the x/z plane; y is ignored.
      p1.addVertex( new Vector2D( vertex.c[0], vertex.c[2] ) );
    }
    return p1.isInside( new Vector2D( pos.c[0], pos.c[2] ), false );
  }

  /** 
   * Helper function for DPP
  */
  static private void resampleDouglasPeuckerRecurse( int i1, int i2, List<Vector3Df> posList, HashSet<Vector3Df> result, float fineness )
  {
	int index_largestDistance = 0; 
    float largestDistance = 0;
    Vector3Df pt1 = posList.get( i1 );
    Vector3Df pt2 = posList.get( i2 );

    for ( int i = i1 + 1; i < i2; i++ )
    {
      float d = perpendicularDistance( posList.get( i ), pt1, pt2 );

      if ( d > largestDistance )
      {
        index_largestDistance = i;
        largestDistance = d;
      }
    }

    // The threshold is a distance. A span with no interior point off the line keeps
    // largestDistance at 0 and index 0, and is not split further.
    if ( largestDistance > 0 && largestDistance >= fineness )
    {
      // Recursive call
      resampleDouglasPeuckerRecurse( i1, index_largestDistance, posList, result, fineness );
      resampleDouglasPeuckerRecurse( index_largestDistance, i2, posList, result, fineness );
    }
    else
    {
      result.add( pt1 );
      result.add( pt2 );
    }
  }

  static public ArrayList<Vector3Df> resampleDouglasPeucker( ArrayList<Vector3Df> posList, boolean bUseRadialDistance, float epsilon )
  {
    HashSet<Vector3Df> tmpres = new HashSet<Vector3Df>();
    ArrayList<Vector3Df> result = new ArrayList<Vector3Df>();

    if ( posList.size() < 2 ) return result;  

    resampleDouglasPeuckerRecurse( 0, posList.size() - 1, posList, tmpres, epsilon );

    // The set only marks which points survive. This pass puts them back in their original order.
    for ( Vector3Df tp : posList )
    {
      if ( tmpres.contains( tp ) )
        result.add( tp );
    }

    return result;
  }

  /**
   * Distance for DPP line simplification.
   * 
   * @param  pt - point
   * @param  aLineStart - point on a line
   * @param  aLineEnd - point on the line
   * @return returns distance
   */
  static float perpendicularDistance( Vector3Df pt, Vector3Df aLineStart, Vector3Df aLineEnd )
  {
    Vector3Df tmp0 = pt.sub( aLineStart );
    Vector3Df tmp1 = pt.sub( aLineEnd );
  
    // The cross product length is twice the triangle area, so dividing by the base gives the
    // distance to the infinite line through both points. For a=(0,0,0), b=(2,0,0), p=(1,1,0) it is
    // 2/2 = 1. Coincident line points divide by zero.
    return tmp0.cross( tmp1, null ).length()
        / aLineEnd.sub( aLineStart ).length();
  }

  static public IntList shortStrawFindCorners( List<Vector3Df> pathSimple, boolean fixCornerness )
  {
    IntList cornerList = new IntList();
    FloatList straws = new FloatList();

    // Indices 0 and n-1 act as end markers so post-processing has span ends, and both are removed
    // before returning. With fewer than two points the early return still holds index 0.
    cornerList.add( 0 );

    int w = 3;
    int n = pathSimple.size();

    if ( n < 2 ) return cornerList;    // abort

    //The straw length is measured by considering six points: the given point,
    //three on each side (with overlap). The straw length is the distance between the
    //two outside points. At endpoints less points are available and therefore the length is shorter.
    for ( int i = 0; i < w; i++ )
    {
      // MAX_VALUE padding keeps straws index-aligned with the points and keeps the ends from ever
      // falling under the threshold. These values also count in the median and raise it.
      straws.add( Float.MAX_VALUE );
    }

    for ( int i = w; i < n - w; i++ )
    {
      straws.add( pathSimple.get( i - w ).distance( pathSimple.get( i + w ) ) );
    }

    for ( int i = 0; i < w; i++ )
    {
      straws.add( Float.MAX_VALUE );
    }

    float t = 0.95f * median( straws ); // 0.95 softens the corner selection

    //Locate the corners
    for ( int i = w; i < n - w; i++ )
    {
      if ( straws.get( i ) < t )
      {
        float minStrawValue = Float.MAX_VALUE;
        int minStrawIndex = i;

        // The inner loop moves i past the whole run. The outer i++ then skips only a point already
        // known to be at or above t.
        while ( i < n - w && straws.get( i ) < t )
        {
          if ( straws.get( i ) < minStrawValue )
          {
            minStrawValue = straws.get( i );
            minStrawIndex = i;
          }
          i++;
        }
        //this is a corner
        cornerList.add( minStrawIndex );
      }
    }
    cornerList.add( pathSimple.size() - 1 );                // last point

    // added-on post processing
    shortStrawPostProcessCorners( pathSimple, cornerList, straws, fixCornerness );

    // remove first and last...
    cornerList.remove( 0 );
    cornerList.remove( cornerList.size() - 1 );

    return cornerList;
  }

  // fix-corners: subdivide long lines to "detect" turns, remove corners that really
  // are only points on a straight line -- no loose ends now.
  private static void shortStrawPostProcessCorners( List<Vector3Df> pathSimple, IntList cornerList, FloatList straws, boolean fixCorners )
  {
    // iterate several times over the corners-list as the arraylist might
    // change and other properties I didn't check for yet might change.
    // So first loop "insert new corners", then loop "delete obsolete corners"

    if ( fixCorners )
    {
      // done?
      boolean fixedAllCorners = false;

      while ( fixedAllCorners == false )
      {
        fixedAllCorners = true;

        for ( int i = 1; i < cornerList.size(); i++ )
        {
          int startIndex = cornerList.get( i - 1 );
          int endIndex = cornerList.get( i );
          // okay, minDist for comparing
          float minDist = 0.98f;

          if ( isLine( pathSimple, startIndex, endIndex, minDist ) == false )
          {
            // create new halfway corner, navigate to our target using "straw" semantics.
            int newCorner = shortStrawHalfwayCorner( straws, startIndex, endIndex );

            // The new corner goes in at slot i, so the next step checks the span from it to the
            // old end. The while loop repeats until every span passes isLine.
            cornerList.add( i, newCorner );

            fixedAllCorners = false;
          }
        }
      }
    }

    // remove corners whose neighbours are connected by a nearly straight path
    for ( int i = 1; i < cornerList.size() - 1; i++ )
    {
      int startIndex = cornerList.get( i - 1 );
      int endIndex = cornerList.get( i + 1 );
      // okay, minDist for comparing
      float minDist = 0.98f;

      if ( isLine( pathSimple, startIndex, endIndex, minDist ) )
      {
        // remove corner, it's a waste!
        cornerList.remove( i );
        // Step back so the corner that moved into slot i is tested against its new neighbours. The
        // end markers are never removed.
        i--;
      }
    }
  }

  private static int shortStrawHalfwayCorner( FloatList straws, int startIndex, int endIndex )
  {
    // holding my breath, just pick the middle
    int window = ( endIndex - startIndex ) / 2;
    int newCorner = ( startIndex + endIndex ) / 2;
    float minStraw = Float.MAX_VALUE;
    // The range covers only the middle one or two indices, and the smaller straw wins. Spans
    // 10..20 give 15..15; spans 10..21 give 15..16.
    for ( int i = startIndex + window; i <= endIndex - window; i++ )
    {
      float straw = straws.get( i );

      if ( straw < minStraw )
      {
        minStraw = straw;
        newCorner = i;
      }
    }

    return newCorner;
  }

  public static boolean isLine( List<Vector3Df> pathSimple, int startIndex, int endIndex, float minDist )
  {
    float dirStartEnd = pathSimple.get( startIndex ).distance( pathSimple.get( endIndex ) );

    float pathLength = pathDistance( pathSimple, startIndex, endIndex );

    // Chord over path length is 1 for a straight run and drops as the run bends. A zero path
    // length gives NaN, which counts as not a line.
    float dirDiv = dirStartEnd / pathLength;

    if ( dirDiv > minDist )
    {
      return true;
    }
    return false;
  }

  public static float pathDistance( List<Vector3Df> pathSimple, int startIndex, int endIndex )
  {
    float pathDistance = 0;
    for ( int i = startIndex + 1; i <= endIndex; i++ )
    {
      pathDistance += pathSimple.get( i - 1 ).distance( pathSimple.get( i ) );
    }
    
    return pathDistance;
  }

  public static float median( FloatList list )
  {
	FloatList sortedList = new FloatList(list);
	
	sortedList.sort();

    float medianValue;
    // sortedList is a copy, so the caller's order is kept. Size 5 picks sorted index 2; size 4
    // averages indices 1 and 2. An empty list has no median, and the lookup fails.
    if ( ( list.size() & 1 ) == 1 )
    { //odd
      int index = ( list.size() + 1 ) / 2;
      medianValue = sortedList.get( index - 1 );
    }
    else
    {
      int lower = list.size() / 2 - 1;
      int upper = list.size() / 2;
      medianValue = ( sortedList.get( lower ) + sortedList.get( upper ) ) / 2.0f;
    }

    return medianValue;
  }

  public static ArrayList<Vector3Df> OptimizeCorneraware( float fineness, ArrayList<Vector3Df> posList, IntList corners, IntList cornersAfterResample )
  {
    ArrayList<Vector3Df> res = new ArrayList<Vector3Df>();

    int start = 0;

    // Appends the last index to the caller's corners list, which must be ascending. Every call
    // adds one more entry.
    corners.add( posList.size() - 1 );

    for ( int c = 0; c < corners.size(); c++ )
    {
      ArrayList<Vector3Df> localPolygon = new ArrayList<Vector3Df>();

      for ( int k = start; k <= corners.get( c ); k++ )
      {
        localPolygon.add( posList.get( k ) );
      }
      start = corners.get( c );
      // fineness is used directly as the distance threshold here.
      ArrayList<Vector3Df> simplified = resampleDouglasPeucker( localPolygon, false, fineness );
      
      if ( simplified.size() > 1 )
      {
        if ( c != 0 )
        {
          // Every later part starts on the end corner of the previous part, which is already in
          // res.
          simplified.remove( 0 );
        }
        res.addAll( simplified );
      }

      // Records where each part ends in res. A part that yields one point or none adds nothing but
      // still records the current end.
      cornersAfterResample.add( res.size() - 1 );
    }

    return res;
  }

  public static boolean isCorner( IGMNode nodeLastStroke, GraphUtilitiesSketch.IAttributeDelegate attributeRegistry )
  {
    Object cornerness = attributeRegistry.getAttribute( nodeLastStroke, GraphNodeAttribs.ATTRIB_NODE_ISCORNER );
    
    // Only a Boolean true counts. A null or any other type means not a corner.
    if ( cornerness instanceof Boolean && (boolean) cornerness == true )
    {
      return true;
    }

    return false;
  }

  public static void removeNonCorners( ArrayList<IGMNode> lastCorners, GraphUtilitiesSketch.IAttributeDelegate attributeRegistry )
  {
    // remove non-corners...
    IdentityHashSet nonCorners = new IdentityHashSet();

    for ( IGMNode potentialCorner : lastCorners )
    {
      if ( isCorner( potentialCorner, attributeRegistry ) == false )
      {
        nonCorners.add( potentialCorner );
      }
    }

    lastCorners.removeAll( nonCorners );
  }

  public static void fitCornerpositionsLinearRegression( ArrayList<IGMNode> lastCorners, GraphUtilitiesSketch.IAttributeDelegate attributeRegistry, FastLoopExtractor.INodePositionDelegate posDelegate )
  {
    IntList corners = new IntList();
    // this is an axis. I need to find out the corner positions...
    // create an int[] with the corner indices
    for ( int i = 0; i < lastCorners.size(); i++ )
    {
      if ( isCorner( lastCorners.get( i ), attributeRegistry ) )
      {
        corners.add( i );
      }
    }

    // clean up? Linear regression needs more than two points..
    if ( corners.size() < 3 ) return;

    // now calculate for each "part" of the axis:
    // the linear trend
    // through the centroid of the points.
    ArrayList<Vector3Df> centroids = new ArrayList<Vector3Df>();
    ArrayList<Vector3Df> directions = new ArrayList<Vector3Df>();

    for ( int i = 0; i < corners.size(); i++ )
    {
      int cIndex1 = corners.get( MathUtilities.moduloSymmetric( i - 1, corners.size() ) );
      int cIndex2 = corners.get( i );
      // extract part, calculate trend

      Vector3Df centroid = new Vector3Df( 0, 0, 0 );
      int cents = 0;
      // Walks from the previous corner to the current one, both included, and wraps past the end
      // of lastCorners. Neighbouring parts therefore share their corner node.
      for ( int k = cIndex1; k % lastCorners.size() != ( cIndex2 + 1 ) % lastCorners.size(); k++ )
      {
        // if cIndex1>cIndex2, then the subset restarts at index 0...
        centroid.add( posDelegate.getPosition( lastCorners.get( k % lastCorners.size() ) ), centroid );
        cents++;
      }

      float invCents = 1.0f / cents;
      centroid.mul( invCents, centroid );

      ///// SVD    ////////////////////////////////
      // centroid, and covariance matrix:
      float A_xx = 0, A_xy = 0, A_xz = 0, A_yy = 0, A_yz = 0, A_zz = 0;

      for ( int k = cIndex1; k % lastCorners.size() != ( cIndex2 + 1 ) % lastCorners.size(); k++ )
      {
        Vector3Df x = posDelegate.getPosition( lastCorners.get( k % lastCorners.size() ) ).sub( centroid );

        A_xx += x.c[0] * x.c[0];
        A_xy += x.c[0] * x.c[1];
        A_xz += x.c[0] * x.c[2];

        A_yy += x.c[1] * x.c[1];
        A_yz += x.c[1] * x.c[2];

        A_zz += x.c[2] * x.c[2];
      }
      A_xx = A_xx * invCents;
      A_xy = A_xy * invCents;
      A_xz = A_xz * invCents;

      A_yy = A_yy * invCents;
      A_yz = A_yz * invCents;
      A_zz = A_zz * invCents;

      SimpleMatrix conv = new SimpleMatrix( 3, 3 );
      // simple method to compute covariance matrix of points with itself:
      conv.set( 0, 0, A_yy + A_zz );
      conv.set( 0, 1, -A_xy );
      conv.set( 0, 2, -A_xz );
      conv.set( 1, 0, conv.get( 0, 1 ) );

      conv.set( 1, 1, A_xx + A_zz );
      conv.set( 1, 2, -A_yz );
      conv.set( 2, 0, conv.get( 0, 2 ) );
      conv.set( 2, 1, conv.get( 1, 2 ) );
      conv.set( 2, 2, A_xx + A_yy );

      // The matrix is the inertia tensor of the part (trace times identity minus the covariance).
      // Its smallest eigenvalue belongs to the direction of greatest spread, so that eigenvector
      // is the direction of the fitted line.
      SimpleEVD evdCov = conv.eig();
      int i_min = evdCov.getIndexMin();
      SimpleMatrix vect_x = evdCov.getEigenVector( i_min );

      Vector3Df svd_result = new Vector3Df( vect_x.get( 0 ), vect_x.get( 1 ), vect_x.get( 2 ) );

      // add result to lists
      centroids.add( centroid );
      directions.add( svd_result );
    }

    // iterate again over all parts (fill up the gap between corner logic: modulo parts.Count)
    // and intersect two neighbouring lines: i, i+1
    for ( int i = 0; i < corners.size(); i++ )
    {
      int i0 = i;
      int i1 = ( i + 1 ) % centroids.size();

      IntersectionUtilities.LineLine3DResult intersectResult = new IntersectionUtilities.LineLine3DResult();

      IntersectionUtilities.lineLine3D( centroids.get( i0 ), directions.get( i0 ),
          centroids.get( i1 ), directions.get( i1 ),
          intersectResult );

      if ( intersectResult.type == IntersectionUtilities.LineLine3DResult.Type.NOT_PARALLEL )
      {
        // Parts i and i+1 share the node corners[i]. It moves to the midpoint of the closest
        // approach of the two fitted lines. Parallel lines leave it where it is.
        posDelegate.setPosition( lastCorners.get( corners.get( i ) ), intersectResult.getMidPoint( null ) );
      }
    }
  } //fitCornerpositionsLinearRegression
  
  public enum ResampleFunction {
	  CONST_DISTANCE, CONST_DIST_ONLY_DOWNSAMPLE, DOUGLAS_PEUCKER  
  }
  
  public enum KernelFunction {
	  GAUSSIAN, BOX, TRIANGLE  
  }

  private static final float SQR2PI = 2.5066283f;
  
  public static float sampleFunction(float sample, float width, KernelFunction function) {
	  switch (function) {
	  	case GAUSSIAN:
			// y = 1.0/(w*sqrt(2pi)) * exp^(-x^2/(2w^2))
			// mu = 0
			float sigma = width/6.0f;
			return (1.0f/(sigma*SQR2PI)) * (float)Math.exp(-(sample*sample)/(2.0f*sigma*sigma));
		case BOX:
			// The same value for every sample position.
			return 1.0f / width;
		case TRIANGLE:
			// Reaches zero at |sample| = width.
			return (float)Math.max(1.0-Math.abs(sample)/width, 0.0);
	  }
	  // Reached only when no case matches; a null function throws at the switch instead.
	  return 1f;
  }
  
  public static UIVector filterFirstPoint(List<UIVector> points, int width, KernelFunction function) {
	  UIVector pos = UIVector.ZERO;

	  float summation = 0;
	  
	  for (int samplePos = 0; samplePos < width; samplePos++) {
		  // The kernel is twice the window wide and sampled only from 0 upward, so weights fall
		  // off from the first point. points needs at least width entries. A triangle with width 4
		  // gives weights 1, 0.875, 0.75, 0.625, summing to 3.25.
		  float weightNow = sampleFunction(samplePos, width * 2.0f, function);
		  summation += weightNow;
		  pos = pos.add(points.get(samplePos).mul(weightNow));
	  }

	  // With width 0 or less, the result stays ZERO.
	  if (summation > 0.0f) {
		  pos = pos.mul(1.0f/summation);
	  }
	  
	  return pos;
  }
}
