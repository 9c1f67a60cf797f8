/*
 * Builds the geometry of a UV sphere into NIO buffers once, at construction. The constructor
 * stores the radius and slice counts, then createBuffers runs the static generators for positions,
 * unit normals, triangle indices and texture coordinates, wraps each array with GlHelper, and
 * records counts from the buffer capacities for subclasses. All four generators walk the same grid
 * in the same order. Latitude rows run from the north pole (y = +radius) to the south pole, and
 * each row holds longitudes + 1 vertices, so entry k in every buffer describes the same vertex.
 */
package org.mitedex.solarsystemlivewallpaper.render;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import org.mitedex.gl.GlHelper;

public abstract class AbstractSphere {

    /**
     * Twice the number of entries in indexBuffer, e.g. 288 for 144 indices.
     */
    protected int indexCount;
    /**
     * Counts floats, not vertices: three per vertex, e.g. 135 for the 45 vertices of a sphere with
     * 4 latitudes and 8 longitudes; positionCount holds the same value.
     */
    protected int vertexCount;

    protected int positionCount;

    /**
     * Floats in texCoordBuffer, two per vertex.
     */
    protected int texCoordCount;

    protected FloatBuffer vertexBuffer;
    protected FloatBuffer normalBuffer;
    protected ShortBuffer indexBuffer;
    protected FloatBuffer texCoordBuffer;

    protected float radius;
    protected int longitudes;
    protected int latitudes;

    /**
     * Create a sphere.
     *
     * @param radius     The radius of the sphere in world units.
     * @param longitudes Number of longitude slices.
     * @param latitudes  Number of latitude slices.
     */
    public AbstractSphere(float radius, int longitudes, int latitudes) {
        this.radius = radius;
        this.longitudes = longitudes;
        this.latitudes = latitudes;
        // Must follow the three assignments above, because createBuffers reads these fields.
        init();
    }

    private void init() {
        createBuffers();
    }

    protected static float[] createVertices(float radius, int latitudes, int longitudes) {
        // One xyz triple per grid vertex. There are longitudes + 1 columns because the vertex at
        // phi = 2π repeats the position at phi = 0; the seam copy gets its own texture coordinate
        // (u = 0 instead of 1).
        float[] vertices = new float[(latitudes + 1) * (longitudes + 1) * 3];
        int offset = 0;
        for (int lat = 0; lat <= latitudes; lat++) {
            // theta sweeps 0 to π down the rows, with y = radius·cos(theta) and ring radius
            // radius·sin(theta), so row 0 collapses to (0, radius, 0) and the last row to the
            // south pole.
            float theta = (float) Math.PI * lat / latitudes;
            float sinTheta = (float) Math.sin(theta);
            float cosTheta = (float) Math.cos(theta);
            cosTheta *= radius;
            float nradius = radius * sinTheta;
            for (int lon = 0; lon <= longitudes; lon++) {
                // phi sweeps the full circle across the row; e.g. with longitudes 8, lon 2 gives
                // phi = π/2 and places the vertex at (0, y, ring radius).
                float phi = 2 * (float) Math.PI * lon / longitudes;
                float sinPhi = (float) Math.sin(phi);
                float cosPhi = (float) Math.cos(phi);
                float posX = nradius * cosPhi;
                float posY = cosTheta;
                float posZ = nradius * sinPhi;

                vertices[offset++] = posX;
                vertices[offset++] = posY;
                vertices[offset++] = posZ;
            }
        }
        return vertices;
    }

    protected static short[] createIndices(int latitudes, int longitudes) {
        // Create indices for the sphere.
        short[] indices;
        // Sized for 2·longitudes·(latitudes − 1) triangles: each pole band adds one triangle per
        // column and each inner band adds two. With latitudes 4 and longitudes 8 that is 48
        // triangles and 144 indices. The sum assumes latitudes of at least 2.
        indices = new short[longitudes * 2 * (latitudes - 1) * 3];
        int offset = 0;

        // Each vertex with lon > 0 and lat > 0 closes the quad it forms with its left, up-left and
        // up neighbours, so each quad is visited exactly once.
        for (int lat = 0; lat <= latitudes; lat++) {
            for (int lon = 0; lon <= longitudes; lon++) {
                // Row-major index matching createVertices, e.g. lat 1, lon 2 with longitudes 8
                // gives 2 + 9 = 11. The value is cast to short and GL reads it as unsigned, so the
                // grid must stay within 65536 vertices.
                short current = (short) (lon + lat * (longitudes + 1));

                if ((lon > 0) && (lat > 0)) {
                    short left = (short) (lon + lat * (longitudes + 1) - 1);
                    short upLeft = (short) ((lon - 1) + (lat - 1) * (longitudes + 1));
                    short up = (short) (lon + (lat - 1) * (longitudes + 1));

                    // In the bottom band, current and left both sit on the south pole, so only the
                    // current–upLeft–up half has area.
                    if (lat == latitudes) {
                        indices[offset++] = current;
                        indices[offset++] = upLeft;
                        indices[offset++] = up;
                    } else if (lat == 1) {
                        // In the top band, upLeft and up both lie on the north pole, so only this
                        // triangle has area.
                        indices[offset++] = current;
                        indices[offset++] = left;
                        indices[offset++] = upLeft;
                    } else {
                        // The quad is split along the current–upLeft diagonal. Both triangles keep
                        // the cyclic order current, left, upLeft, up, so they share one winding,
                        // which matters once face culling is on.
                        indices[offset++] = current;
                        indices[offset++] = left;
                        indices[offset++] = upLeft;

                        indices[offset++] = current;
                        indices[offset++] = upLeft;
                        indices[offset++] = up;
                    }
                }
            }
        }
        return indices;
    }

    private void createBuffers() {
        float[] vertices = createVertices(radius, latitudes, longitudes);
        float[] normals = createNormals(radius, latitudes, longitudes);
        vertexBuffer = GlHelper.createFloatBuffer(vertices);
        normalBuffer = GlHelper.createFloatBuffer(normals);
        short[] indices = createIndices(latitudes, longitudes);
        indexBuffer = GlHelper.createShortBuffer(indices);
        float[] texCoords = createTexCoords(latitudes, longitudes);
        texCoordBuffer = GlHelper.createFloatBuffer(texCoords);
        indexCount = indexBuffer.capacity() * 2;
        vertexCount = vertexBuffer.capacity();
        positionCount = vertexBuffer.capacity();
        texCoordCount = texCoordBuffer.capacity();
    }

    protected static float[] createNormals(float radius, int latitudes, int longitudes) {
        float[] normals = new float[(latitudes + 1) * (longitudes + 1) * 3];
        int offset = 0;
        // Each position has length radius, so scaling by the reciprocal gives unit normals; e.g.
        // radius 2 turns the pole (0, 2, 0) into (0, 1, 0).
        float r = 1f / radius;
        for (int lat = 0; lat <= latitudes; lat++) {
            float theta = (float) Math.PI * lat / latitudes;
            float sinTheta = (float) Math.sin(theta);
            float cosTheta = (float) Math.cos(theta);
            cosTheta *= radius;
            float nradius = radius * sinTheta;
            for (int lon = 0; lon <= longitudes; lon++) {
                float phi = 2 * (float) Math.PI * lon / longitudes;
                float sinPhi = (float) Math.sin(phi);
                float cosPhi = (float) Math.cos(phi);
                // Normal is equal to position but normalized.

                float posX = nradius * cosPhi;
                float posY = cosTheta;
                float posZ = nradius * sinPhi;
                normals[offset++] = posX * r;
                normals[offset++] = posY * r;
                normals[offset++] = posZ * r;
            }
        }
        return normals;
    }

    protected static float[] createTexCoords(int latitudes, int longitudes) {
        int offset = 0;
        float[] texCoords = new float[(longitudes + 1) * (latitudes + 1) * 2];
        for (int latitude = 0; latitude <= latitudes; latitude++) {
            // Longitude counts down while vertices are emitted in rising phi, so the row's first
            // vertex gets u = 1 and its last gets u = 0. For example, longitudes 4 yields 1, 0.75,
            // 0.5, 0.25, 0. v is 0 on the north-pole row and 1 on the south-pole row.
            for (int longitude = longitudes; longitude >= 0; longitude--) {

                float u = (float) longitude / longitudes;
                float v = (float) latitude / latitudes;

                texCoords[offset++] = u;
                texCoords[offset++] = v;
            }
        }
        return texCoords;
    }
}
