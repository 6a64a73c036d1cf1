/*
 * Decides whether a point lies inside a polygon given as a flat array of x, y coordinates, using
 * one static method with no shared state.
 */
package app.bounds;

public class PolygonUtils {
    // Even-odd ray casting test; poly holds the vertices as x, y pairs.
    public static boolean containsPoint(double x, double y, double[] poly) {
        int i;
        // An odd-length array loses its last value: length 7 gives 3.5, which truncates to 3
        // vertices.
        int n = (int)((float)poly.length / 2.0F);
        // j starts at the last vertex, so the first edge tested is the closing edge from the last
        // vertex back to vertex 0.
        int j = n - 1;
        boolean context = false;

        for(i = 0; i < n; ++i) {
            if ((poly[i * 2 + 1] < y && poly[j * 2 + 1] >= y || poly[j * 2 + 1] < y && poly[i * 2 + 1] >= y) && (poly[i * 2] <= x || poly[j * 2] <= x) && poly[i * 2] + (y - poly[i * 2 + 1]) / (poly[j * 2 + 1] - poly[i * 2 + 1]) * (poly[j * 2] - poly[i * 2]) < x) {
                context = !context;
            }

            j = i;
        }

        return context;
    }
}
