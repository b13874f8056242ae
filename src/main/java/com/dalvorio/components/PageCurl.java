/*
 * Builds a grid mesh of a page and bends it into a page-turn shape, writing positions and texture
 * coordinates into native-order direct buffers for rendering. initMesh must run first: it
 * allocates the vertex, texture, index and optional shadow-alpha arrays and buffers, then reset
 * copies the flat mesh back. onDown picks the turn direction from the touch x, and scroll or
 * setAnimationProgress turn a drag or an animation step into a turn value for updateTurn.
 * updateTurn deforms the vertices, recomputes arc-length texture x coordinates and moves a linked
 * shadow curl. The static curve parameters are shared by every instance.
 */
package com.dalvorio.components;

import android.graphics.PointF;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class PageCurl {
    
    public static final boolean enabled = true;
    
    final static int DIRECTION_FORWARD = 1;
    final static int DIRECTION_BACKWARD = 2;

    /**
     * Static control-point values for the single-page curve; the setters below overwrite them for
     * all instances at once.
     */
    static float lowerCurveX = -0.39375f;
    static float upperCurveX = -1.5f;
    
    static float curveMidX = -0.45f;
    static float curveMidY = -0.02f;
    
    /**
     * Set by onDown to DIRECTION_FORWARD or DIRECTION_BACKWARD and back to 0 by reset; it decides
     * how both deformations and the shadow read the sign of the turn value.
     */
    int m_direction;
    
    float m_downX;
    
    /**
     * Turn-value range for setAnimationProgress, set by setRange: progress 0 maps to the from
     * value and 1 to the to value.
     */
    private float m_fromValue;
    private float m_toValue;
    /**
     * x of the moving right edge point in computeSinglePage; reset puts it at half the page width,
     * the unturned right edge.
     */
    private double currentX;
 
 
    /**
     * Direct buffers mirrored from the arrays below by copyToBuffer; the index buffer is filled
     * once in initMesh.
     */
    FloatBuffer m_vertexBuffer;
    FloatBuffer m_texCoordBuffer;
    ShortBuffer m_indexBuffer;
    
    /**
     * m_vertices keeps the flat mesh as built, while m_transformedVertices receives each frame's
     * deformed copy, three floats (x, y, z) per vertex; texture arrays hold two floats per vertex.
     */
    float[] m_vertices;
    float[] m_transformedVertices;
    float[] m_texCoords;
    float[] m_texCoordsCopy;
    short[] m_indices;
    
    /**
     * Shadow alpha holds four floats per vertex, of which only the fourth varies; these arrays
     * exist only when initMesh ran with shadow set.
     */
    FloatBuffer m_shadowBuffer;
    float[] m_shadowAlpha;
    float[] m_transformedShadowAlpha;
 
    /**
     * Another curl acting as this one's shadow; updateShadow writes its offsets and alpha, so it
     * needs the arrays that initMesh builds with shadow set.
     */
    PageCurl m_shadow;
    float m_shadowOffsetX;
    float m_shadowOffsetY;
    
    /**
     * Cumulative x-z distance along the first mesh row, one entry per column.
     */
    double[] m_arcLengthTable;
    /**
     * Running negated sum of scroll deltas, used directly as the turn value.
     */
    float m_scrollOffset;
    float m_pageWidth;
    float viewWidth;
 
    float screenWidth;
 
    /**
     * fov is treated as an angle in degrees: the clamping helpers convert half of it to radians
     * before taking its tangent.
     */
    PageCurl(float screenWidth, float fov) {
        this.screenWidth = screenWidth;
        this.fov = fov;
    }
 
    /**
     * Scratch points reused by computeSinglePage, kept as fields so no objects are allocated per
     * frame.
     */
    PointF leftEdgePoint = new PointF();
    PointF rightEdgePoint = new PointF();
    PointF topCtrlPoint = new PointF();    // topEdgeCenterPoint
    PointF bottomCtrlPoint = new PointF(); // bottomEdgeCenterPoint
    PointF interpolatedPointA = new PointF();
    PointF interpolatedPointB = new PointF();
    PointF interpolatedPointC = new PointF();
    PointF interpolatedPointD = new PointF();
    final float fov;
 
    /**
     * Iterative n!, returning 1 for n of 0, 1 or below; int results stay exact only up to 12!.
     */
    private int factorial(int n) {
        int retVal = 1;
        for(int i = n; i > 1; --i)
            retVal *= i;
        return retVal;
    }
 
    /**
     * n choose k; for the five control points n is 4, so binomial(4, 2) = 24/2/2 = 6.
     */
    private int binomial(int n, int k) {
        return factorial(n)/factorial(n-k)/factorial(k);
    }
 
    /**
     * Cubic ease 3x^2 - 2x^3: maps 0 to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends.
     */
    private float smoothStep(float x) {
        return x * x * (3 - 2 * x);
    }
    
    /**
     * Evaluates a Bezier curve of degree p.length/3 - 1 at t with Bernstein weights, p being
     * packed x, y, z triples; with five points and t = 0.5 the weights are 1/16, 4/16, 6/16, 4/16,
     * 1/16.
     */
    private float[] bezier(float[] p, float t) {
        int n = p.length/3 - 1;

        float[] retVal = {0, 0, 0};
        for(int i = 0; i <= n; ++i) {
            float bernstain = (float) (binomial(n, i) * Math.pow(1-t, n-i) * Math.pow(t, i));
            retVal[0] += p[i * 3] * bernstain; // P_i.x * bernstain;
            retVal[1] += p[i * 3 + 1] * bernstain; // P_i.y * bernstain;
            retVal[2] += p[i * 3 + 2] * bernstain; // P_i.z * bernstain;
        }
        return retVal;
    }
 
    /**
     * Caps the point's z at its distance to the nearer of x = 1 or x = -1 divided by the half-fov
     * tangent, e.g. x = 0.5 gives 0.5 / tan(fov/2).
     */
    private void clampToFov(float[] p, int index) {
        int offset = index * 3;
        float x = p[offset];
        float tan = x > 0 ?
                1-x:
                1+x
                ;
        float maxDepth = (float)(tan/Math.tan(fov/2*Math.PI/180));
        p[offset + 2] = Math.min(p[offset + 2],
                maxDepth);
    }
 
    /**
     * Limits the point's x and z using the ratio |z/x| and the half-fov tangent; points with x of
     * 0 or 1 or z of 0 are left untouched, which also keeps z/x from dividing by zero.
     */
    private void clampCurveX(float[] p, int index) {
        int offset = index * 3;
        float x = p[offset];
        float z = p[offset + 2];
        if(x == 0 || x == 1 || z == 0)
            return;
        float tan = (float)Math.tan(fov/2*Math.PI/180);
        float zMax = Math.abs(z/x);
        float maxX = 1/(tan*zMax + 1);
        float imx = Math.abs(x*zMax);
        // Debug text, built but not logged.
        String debugText = "x: " + x + ", z: " + z + ", maxX: " + maxX;
        p[offset] = Math.min(x, maxX);
        
        // Positive x is capped at maxX and negative x floored at -maxX.
        if (x>0) p[offset] = Math.min(x, maxX);
        else p[offset] = Math.max(x, -maxX);
        p[offset + 2] = Math.min(z, imx);
    }
 
  
    /**
     * Rotates the point about the y axis in the x-z plane; t is clamped to [0, pi] and the new z
     * to [0, maxZ], so the point stays between the page plane and depth maxZ.
     */
    private void rotatePoint(float[] p, int index, float t, float maxZ) {
        t = clamp(t, 0, (float)Math.PI);
        float cos = (float)Math.cos(t);
        float sin = (float)Math.sin(t);
 
        int offset = index * 3;
        float x = p[offset];
        float z = p[offset + 2];
        p[offset] = x * cos - z * sin;
        p[offset + 2] = clamp(z * cos + x * sin, 0, maxZ);
    }
    
    /**
     * Order matters: the deformation fills m_transformedVertices, computeArcLength reads it to
     * rebuild texture x coordinates, and only then are both copied to the buffers.
     */
    private void updateTurn(float t, boolean isDual) {
        if (isDual) computeDualPage(t, true);
        else computeSinglePage(t);
        
        computeArcLength();
 
        copyToBuffer(m_vertexBuffer, m_transformedVertices);
        copyToBuffer(m_texCoordBuffer, m_texCoordsCopy);
 
        if(m_shadow != null) {
            // Update shadow alpha and position.
            updateShadow(t, isDual);
        }
    }
    
    /**
     * Bends the page along a five-point Bezier profile in x-z: the control points start flat on x
     * from 0 to 1, are rotated by fractions of an angle that grows with the turn value, and each
     * vertex is then placed on the curve by its fractional x position.
     */
    private void computeDualPage(float t, boolean isDual) {
        final int vertexCount = m_vertices.length / 3;
        // Backward turns arrive as negative values, so t = -0.4 becomes 0.4; forward values are
        // clamped to [0, 1].
        float adjT = m_direction == DIRECTION_BACKWARD ?
                -clamp(t, -1f, 0f) :
                clamp(t, 0, 1);
 
        final float CURVEATURE = 0.4f;
        final float DEPTH = 0.3f;
        final float FLATNESS = 0.35f;
        final float ADJUST = 0.2f;
        // The fourth control point slides from x = 0.65 toward 1 and runs 0.2 ahead of adjT; adjT
        // = 0.3 gives adjustedT 0.5 and x = 0.65 + 0.35 * 0.5 = 0.825.
        final float adjustedT = Math.min(1, adjT + ADJUST);
        final float[] BEZIER_POINTS = {
                0f, 0, 0,
                0.25f, 0, 0,
                CURVEATURE, 0, 0,
                (1-FLATNESS)+FLATNESS*adjustedT, 0, 0,
                1f, 0, 0
        };
        float angle = (float) (Math.PI * adjT / 2);
        float maxDepth = m_pageWidth * DEPTH;
        // updateTurn always passes true here, so the angle doubles and the depth cap halves.
        if (isDual) {
            angle *= 2;
            maxDepth /= 2;
        }
        rotatePoint(BEZIER_POINTS, 1, angle * 2.4f, maxDepth);
        rotatePoint(BEZIER_POINTS, 2, 1.8f * angle, maxDepth);
        // Before the midpoint the caps of the last two points grow with adjT; afterwards the third
        // point's cap shrinks as (1 - adjT) * 1.6, flattening the outer part as the turn
        // completes.
        if(adjT < 0.5)  {
            rotatePoint(BEZIER_POINTS, 3, angle * 1.5f, Math.min(1.6f * adjT, maxDepth));
            rotatePoint(BEZIER_POINTS, 4, angle * 1.f, Math.min(adjT * 1.3f, maxDepth));
        }else {
            rotatePoint(BEZIER_POINTS, 3, angle * 1.5f, Math.min((1 - adjT) * 1.6f, maxDepth));
            rotatePoint(BEZIER_POINTS, 4, angle * 1.f, maxDepth);
        }
        
        final int POINT_COUNT = 5;
        // Backward turns mirror the profile by negating every control-point x.
        if(m_direction == DIRECTION_BACKWARD)
            for(int i = 0; i < POINT_COUNT; ++i)
                BEZIER_POINTS[i * 3] = -BEZIER_POINTS[i * 3];
 
        for(int k = 0; k < vertexCount; ++k) {
            float[] tmp = null;
            int offset = k * 3;

            float y = m_vertices[offset + 1];
            // Giving all control points the vertex's y makes the curve output carry that y
            // unchanged.
            for(int j = 0; j < POINT_COUNT; ++j)
                BEZIER_POINTS[j * 3 + 1] = y;

            if (isDual) {
                // Vertex x of -w/2 gives t = 0 and w/2 gives t = 1; here curve x is scaled by half
                // the page width, while the single-page branch recentres it by 0.5 and scales by
                // the full width.
                float r = (m_vertices[offset] + m_pageWidth/2) / m_pageWidth;
                tmp = bezier(BEZIER_POINTS, r);
                tmp[0] *= m_pageWidth/2;
            } else {
                float r = (m_vertices[offset] + m_pageWidth/2) / m_pageWidth;              
                tmp = bezier(BEZIER_POINTS, r);
                tmp[0] = (tmp[0]-0.5f) * m_pageWidth;
            }
 
            System.arraycopy(tmp, 0, m_transformedVertices, offset, 3); 
        }
    }
    
    // Rolling page curl for a single page.
    private void computeSinglePage(float t) {
        // Forward t is clamped to [0, 1] and stretched by 1.2, so adjT can reach 1.2; backward t
        // in [-1, 0] is shifted to [0, 1] and eased, e.g. t = -0.5 gives smoothStep(0.5) = 0.5.
        float BACKWARD_ADJUSTOR = 1f;
        final float adjT = m_direction == DIRECTION_BACKWARD ?
                smoothStep(clamp(t, -BACKWARD_ADJUSTOR, 0) + BACKWARD_ADJUSTOR) :
                clamp(t, 0, 1)*1.2f;
                
        final int vertexCount = m_vertices.length / 3;
        
        float PAGE_WIDTH = m_pageWidth;
        leftEdgePoint.set(
                -PAGE_WIDTH/2,
                0);        // 1. Left edge point
        
        float maxX1 = -PAGE_WIDTH/2;                        // x on left edge
        float minX1 = PAGE_WIDTH/2f;              // x on right edge
        // The right edge moves linearly from +w/2 at adjT 0 to -w/2 at adjT 1, and beyond it when
        // adjT exceeds 1.
        currentX = minX1 + (maxX1 - minX1) * adjT;
        rightEdgePoint.set(
                (float) currentX,    
                0.1f * adjT);                                // 2. Right edge point
        
        // 3. Top corner point
        topCtrlPoint.set(
                (float) (lowerCurveX + (upperCurveX - lowerCurveX)*(double) adjT),
                (float) (Math.sqrt(adjT) * PAGE_WIDTH * 1.2f));
        
        // 4. Bottom corner point        
        double YMIN = 0.25f;
        // With the default curveMidY of -0.02, b = 0.27 / 0.03 = 9.
        double b = (YMIN - curveMidY)/(curveMidY + 0.05);
        double minY2;
        // Two parabola pieces scaled by curveMidY; with defaults and adjT = 0.125, sqrt(0.25) -
        // 0.5 = 0, so minY2 = -0.25 * (-0.02 / -0.25) = -0.02, which is curveMidY.
        if (adjT < 0.5f) {
            minY2 = (Math.sqrt(adjT*2f)-0.5f)*(Math.sqrt(adjT*2f)-0.5f) - YMIN; // y^2-0.25f
            minY2 = minY2 * (curveMidY/-YMIN);
        } else {
            final double j = adjT*2f - 0.5;
            minY2 = (j*j -b) * (curveMidY / b);
        }

        double tx = PAGE_WIDTH/2;   // x on right edge
        
        // Bottom control x runs from curveMidX at adjT 0 to w/2 at adjT 1, extrapolating beyond
        // that.
        bottomCtrlPoint.set(
                (float) lerp (curveMidX,
                        tx,
                        adjT),
                (float) minY2);
        
        // limit bottomCtrlPoint within the right edge point
        if (bottomCtrlPoint.x > rightEdgePoint.x) bottomCtrlPoint.x = rightEdgePoint.x;
        // The x cap keeps this point from passing the moving right edge; the y cap applies only
        // past the midpoint.
        if (adjT > 0.5f && bottomCtrlPoint.y > rightEdgePoint.y) bottomCtrlPoint.y = rightEdgePoint.y;

        // For each vertex, A blends the top and bottom control points by the vertex's fractional
        // x, then a quadratic de Casteljau step through the left edge, A and the right edge gives
        // D, whose 2D x and y become vertex x and z.
        for(int k = 0; k < vertexCount; ++k) {

            float percentX = (m_vertices[k * 3] + PAGE_WIDTH/2) / PAGE_WIDTH;
            interpolatedPointA.set(
                    topCtrlPoint.x +
                    (bottomCtrlPoint.x - topCtrlPoint.x) * percentX, 
                    topCtrlPoint.y +
                    (bottomCtrlPoint.y - topCtrlPoint.y) * percentX); 
                           
            interpolatedPointB.set(
                    leftEdgePoint.x + 
                    (interpolatedPointA.x - leftEdgePoint.x) * percentX,
                    leftEdgePoint.y +
                    (interpolatedPointA.y - leftEdgePoint.y) * percentX);
            
            interpolatedPointC.set(
                    interpolatedPointA.x +
                    (rightEdgePoint.x - interpolatedPointA.x) * percentX,
                    interpolatedPointA.y +
                    (rightEdgePoint.y - interpolatedPointA.y) * percentX);
            
            interpolatedPointD.set(
                    interpolatedPointB.x +
                    (interpolatedPointC.x - interpolatedPointB.x) * percentX, 
                    interpolatedPointB.y +
                    (interpolatedPointC.y - interpolatedPointB.y) * percentX);
            
            // Only x and z are written; y keeps the flat-mesh value that initMesh, reset or
            // computeDualPage left there.
            m_transformedVertices[k*3] = interpolatedPointD.x;
            m_transformedVertices[k*3+2] = interpolatedPointD.y;
        }
    }    
    
    /**
     * Places the shadow at the last transformed vertex: its z becomes the shadow's y offset, and
     * since the screen-width terms cancel, the x offset is shadow width/2 + the vertex's x.
     */
    private void updateShadow(float t, boolean isDual) {
        // Find the point to which the shadow will be applied.
        int vertexCount = m_transformedVertices.length / 3;
        float shadowRelativeX = m_transformedVertices[(vertexCount-1) * 3];
        float shadowRelativeZ = m_transformedVertices[(vertexCount-1) * 3 + 2];
        float shadowAbsoluteX = screenWidth/2;
        PageCurl shadow = m_shadow;
        shadow.m_shadowOffsetX = shadow.m_pageWidth/2 + shadowAbsoluteX - (screenWidth/2 - shadowRelativeX);
        shadow.m_shadowOffsetY = shadowRelativeZ;
        if (isDual) {
            
            // Update shadow intensity.
            float scale = 1;
            
            float adjT = m_direction == DIRECTION_BACKWARD ?
                    -clamp(t, -1, 0) :
                    clamp(t, 0, 1);
            // The alpha scale ramps from 1 at adjT 0.6 to 2.5 at 0.8, falls toward 0 at 1 and is 0
            // from 1 on; adjT 0.7 gives 1 + 1.5 * 0.5 = 1.75, and exactly 0.8 matches no range,
            // leaving 1.
            if(adjT > 0.6f && adjT < 0.8f) {
                scale = 1.f+1.5f*((adjT-0.6f)/0.19999999f);
            } else if(adjT > 0.8f && adjT < 1f) {
                scale = 2.5f-2.5f*((adjT-0.8f)/0.19999999f);
            } else if(adjT >= 1f) {
                scale = 0.0f;
            }
            int count = shadow.m_vertices.length/3;
            // Each alpha is rescaled from its base value, so repeated calls don't compound.
            for(int i = 0; i < count; ++i) {
                shadow.m_transformedShadowAlpha[i * 4 + 3] =
                        shadow.m_shadowAlpha[i * 4 + 3] * scale;
            }
            copyToBuffer(shadow.m_shadowBuffer, shadow.m_transformedShadowAlpha);
        }
    }
    
    /**
     * Sums x-z segment lengths across the first mesh row and normalises by the total, so every
     * vertex's texture x becomes its column's fraction of the bent length (k modulo the column
     * count is its column); entry 0 stays 0.
     */
    private void computeArcLength() {
        int vertexCount = m_vertices.length / 3;
        double sum = 0;
        for(int i = 1; i < m_arcLengthTable.length; ++i) {
            float dx = m_transformedVertices[i * 3] - m_transformedVertices[(i-1) * 3];
            float dz = m_transformedVertices[i * 3 + 2] - m_transformedVertices[(i-1) * 3 + 2];
            sum += Math.sqrt(dx*dx + dz*dz);
            m_arcLengthTable[i] = sum; 
        }
        final double maxLength = m_arcLengthTable[m_arcLengthTable.length - 1];
        for(int k = 0; k < vertexCount; ++k)
            m_texCoordsCopy[k * 2] = (float) (m_arcLengthTable[k%m_arcLengthTable.length]/maxLength);
        
    }

    void setShadow(PageCurl s) {
        m_shadow = s;
    }
    
    /**
     * Builds a row-major grid of (numHorzSlices + 1) by (numVertSlices + 1) vertices,
     * numHorzSlices * sliceW wide and vertically centred on y = 0.
     */
    void initMesh(int numHorzSlices, int numVertSlices, float sliceW, float sliceH, float clipP, boolean shadow) {
/*      
  Mesh is organized as follows:
  (0,0)  (3,0)  (6,0) -> +x
    *------*------*
    |      |      |
    |      |      |
    *------*------*
    |      |      |
    |      |      |
    *------*------*
    |
    V
   +y
*/
        m_pageWidth = sliceW*numHorzSlices;
        
        // Ignore startX if creating shadow
        double startX = clipP*sliceW; 
        double startY = -sliceH*numVertSlices/2;
        m_arcLengthTable = new double[numHorzSlices + 1];
        // A shadow mesh starts at -w/2 and so is centred; otherwise the left edge sits clipP
        // slices from 0.
        if (shadow) startX = -m_pageWidth/2;
        
        final float texCoordSliceW = 1.f/numHorzSlices;
        final float texCoordSliceH = 1.f/numVertSlices;
        
        final int texCoordCount = (numHorzSlices + 1) * (numVertSlices + 1);
        final int shadowAlphaCount = (numHorzSlices + 1) * (numVertSlices + 1);
        
        // Example: 4 by 2 slices give 15 vertices and 48 indices, two triangles per cell.
        final int vertexCount = (numHorzSlices + 1) * (numVertSlices + 1);
        final int indexCount = numHorzSlices * numVertSlices * 6;
 
 
        m_vertices = new float[vertexCount * 3];
        
        m_transformedVertices = new float[m_vertices.length];
 
        m_texCoords = new float[texCoordCount * 2];
        m_texCoordsCopy = new float[m_texCoords.length];
 
        if(shadow) {
        	// allocate the shadow light
            m_shadowAlpha = new float[shadowAlphaCount * 4];
            m_transformedShadowAlpha = new float[shadowAlphaCount * 4];
        }
 
 
        // Shadow alpha falls linearly across columns from 0.3 at the left; with 4 slices, column 2
        // gets 0.3 - 2 * 0.075 = 0.15.
        float shadowIntensityMod = (float)0.3/numHorzSlices;
        final float VALUE_INTENSITY = (float)0.3;
        int i = 0;
        for(int y = 0; y <= numVertSlices; ++y) {
            for(int x = 0; x <= numHorzSlices; ++x) {
                m_vertices[i * 3] = (float) (startX + x * sliceW);
                m_vertices[i * 3 + 1] = (float) (startY + y * sliceH);
                m_vertices[i * 3 + 2] = 0;
                m_texCoords[i * 2]        = x * texCoordSliceW;
                // Texture v is flipped, so mesh row 0 samples v = 1.
                m_texCoords[i * 2 + 1] = 1 - y * texCoordSliceH;
                
                if(shadow) {
                    m_shadowAlpha[i * 4] =
                    m_shadowAlpha[i * 4 + 1] =
                    m_shadowAlpha[i * 4 + 2] = 0;
                    
                    m_shadowAlpha[i * 4 + 3] =
                            VALUE_INTENSITY-x * shadowIntensityMod;
                    m_transformedShadowAlpha[i*4+3] = m_shadowAlpha[i*4+3];
                }
                ++i;
            }
        }
        
        m_indices = new short[indexCount];
        i = 0;
        for(int y = 0; y < numVertSlices; ++y) {
            for(int x = 0; x < numHorzSlices; ++x) {
                // Each cell yields triangles top-left, top-right, bottom-left and top-right,
                // bottom-right, bottom-left; indices are stored as shorts, which bounds the
                // addressable vertex count.
                m_indices[i++] = (short) (y * (numHorzSlices + 1) + x);
                m_indices[i++] = (short) (y * (numHorzSlices + 1) + (x + 1));
                m_indices[i++] = (short) ((y + 1) * (numHorzSlices + 1) + x);
                  
                m_indices[i++] = (short) (y * (numHorzSlices + 1) + (x + 1));
                m_indices[i++] = (short) ((y + 1) * (numHorzSlices + 1) + (x + 1));
                m_indices[i++] = (short) ((y + 1) * (numHorzSlices + 1) + x);
            }
        }
      
        System.arraycopy(m_vertices, 0, m_transformedVertices, 0, m_transformedVertices.length);
        System.arraycopy(m_texCoords, 0, m_texCoordsCopy, 0, m_texCoordsCopy.length);
 
        // Direct buffers in native byte order, four bytes per float and two per short; the vertex
        // and texture buffers are filled by reset.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(m_vertices.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        m_vertexBuffer = byteBuffer.asFloatBuffer();
        m_vertexBuffer.position(0);
 
        byteBuffer = ByteBuffer.allocateDirect(m_texCoords.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        m_texCoordBuffer = byteBuffer.asFloatBuffer();
        m_texCoordBuffer.position(0);
 
        byteBuffer = ByteBuffer.allocateDirect(m_indices.length * 2);
        byteBuffer.order(ByteOrder.nativeOrder());
        m_indexBuffer = byteBuffer.asShortBuffer();
        m_indexBuffer.put(m_indices);
        m_indexBuffer.position(0);
 
        if(shadow) {
            byteBuffer = ByteBuffer.allocateDirect(m_shadowAlpha.length * 4);
            byteBuffer.order(ByteOrder.nativeOrder());
            m_shadowBuffer = byteBuffer.asFloatBuffer();
            m_shadowBuffer.put(m_shadowAlpha);
            m_shadowBuffer.position(0);
        }
        
        reset();
    }
 
    /**
     * Restores the flat mesh in arrays and buffers, pushes the shadow's current alpha to its
     * buffer, and clears scroll offset and direction for the next drag.
     */
    void reset() {
        System.arraycopy(m_vertices, 0, m_transformedVertices, 0, m_transformedVertices.length);
        System.arraycopy(m_texCoords, 0, m_texCoordsCopy, 0, m_texCoordsCopy.length);
 
        copyToBuffer(m_vertexBuffer, m_vertices);
        copyToBuffer(m_texCoordBuffer, m_texCoords);
 
        if(m_shadow != null)
            copyToBuffer(m_shadow.m_shadowBuffer, m_shadow.m_transformedShadowAlpha);
 
        m_scrollOffset = 0;
        m_direction = 0;
        currentX = m_pageWidth/2;
    }
 
    /**
     * Writes from position 0 and rewinds; the buffer must hold at least values.length floats, as
     * initMesh's sizing ensures.
     */
    void copyToBuffer(FloatBuffer buffer, float[] values) {
        buffer.position(0);
        for(int i = 0; i < values.length; ++i)
            buffer.put(values[i]);
        buffer.position(0);
    }

	/**
	 * Each setter maps value/100 linearly onto a shared static curve parameter, e.g.
	 * setUpperCurveX(150) and setLowerCurveX(100) both give 0.
	 */
	float setUpperCurveX(int value) {
        upperCurveX = 1f*((float)value/100-1.5f);
        return upperCurveX;
    }
    float setLowerCurveX(int value) {
        lowerCurveX = 0.5f*((float)value/100-1f);
        return lowerCurveX;
    }
    float setCurveMidX(int value) {
    	curveMidX = ((float)value/100-0.5f)*1;
        return curveMidX;
    }
    
    float setCurveMidY(int value) {
    	curveMidY = ((float)value/100-0.5f)*0.5f;
        return curveMidY;
    }


    /**
     * A press in the left half of the view chooses a backward turn and any other a forward one;
     * the scroll offset restarts at 0.
     */
    void onDown(float x, float vWidth, boolean dual) {
        m_scrollOffset = 0;
        m_downX = x;
        viewWidth = vWidth;
        
        if(x < vWidth/2) {
            m_direction = DIRECTION_BACKWARD;
        }
        else {
            m_direction = DIRECTION_FORWARD;
        }
    }
 
    void setRange(float from, float to) {
        m_fromValue = from;
        m_toValue = to;
    }
 
    /**
     * r is linear progress: with range 0 to 1, r = 0.25 gives turn value 0.25.
     */
    void setAnimationProgress(float r, boolean dual) {
        updateTurn(m_fromValue + (m_toValue - m_fromValue)*r, dual);
    }
 
    /**
     * A negative offsetDx raises the turn value and a positive one lowers it; forward turns read
     * values in [0, 1] and backward turns values in [-1, 0].
     */
    void scroll(float offsetDx,  boolean dual) {
        m_scrollOffset -= offsetDx;
        updateTurn(m_scrollOffset, dual);
    }
 
    public static float clamp(float value, float min, float max) {
        if(value < min)
            return min;
        if(value > max)
            return max;
        return value;
    }
    
    /**
     * Factor 0 gives a and 1 gives b; factors outside [0, 1] extrapolate, as happens in
     * computeSinglePage when adjT exceeds 1.
     */
    public static double lerp(double a, double b, double factor) {
        return a + factor * (b - a);
    }
}
