/*
 * Robolectric tests, with native graphics so that drawing lands in a real bitmap, for pieces of
 * the guidance SDK: a square image view, a border view, two map helpers and log entries. Each test
 * builds its object directly and checks a measured size, drawn pixels, looked-up values or text.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The guidance SDK's pieces that are in the build and do something. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SdkPiecesTest {

    @Test
    public void squareImageViewTakesItsWidthAsHeight() {
        SquareImageView view = new SquareImageView(RuntimeEnvironment.getApplication());
        // Exactly 120 wide by 40 high, yet the view reports a height of 120, its width.
        view.measure(View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        assertEquals(120, view.getMeasuredHeight());
    }

    @Test
    public void borderViewStrokesItsRectangleInItsColour() {
        BorderView view = new BorderView(RuntimeEnvironment.getApplication(), 4);
        view.setBorderColor(Color.RED);
        view.layout(0, 0, 50, 50);
        Bitmap bitmap = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Before setRect nothing is drawn, so the pixel stays transparent (0).
        assertEquals(0, bitmap.getPixel(10, 10));

        view.setRect(new RectF(10, 10, 40, 40));
        // Drawn on the same bitmap: (10,25) lies on the rectangle's left edge and turns red, while
        // the centre (25,25) stays clear, so only the outline is stroked.
        view.draw(new Canvas(bitmap));
        assertEquals(Color.RED, bitmap.getPixel(10, 25));
        assertEquals(0, bitmap.getPixel(25, 25));
    }

    @Test
    public void mapHelpersReadFirstValuesAndBooleansInAnyCase() {
        Map<String, List<String>> headers = new HashMap<>();
        headers.put("a", Arrays.asList("1", "2"));
        headers.put("empty", Collections.emptyList());
        // The first of several values is returned; an empty list, a missing key and a null map all
        // give null.
        assertEquals("1", MultiValueMapUtils.getFirstValue(headers, "a"));
        assertNull(MultiValueMapUtils.getFirstValue(headers, "empty"));
        assertNull(MultiValueMapUtils.getFirstValue(headers, "missing"));
        assertNull(MultiValueMapUtils.getFirstValue(null, "a"));

        // The keys differ in case, "True" and "false", and map to 1 and 0.
        assertEquals(Integer.valueOf(1), BooleanValueMap.booleanValues().get("True"));
        assertEquals(Integer.valueOf(0), BooleanValueMap.booleanValues().get("false"));
    }

    @Test
    public void logEntriesMarkErrorsOnly() {
        // Only the error level puts "ERROR:" before the message; other levels leave an empty
        // marker, hence the two spaces before "fine".
        assertTrue(new LogEntry(Log.ERROR, "boom", 0).toString().endsWith(" : ERROR: boom"));
        assertTrue(new LogEntry(Log.INFO, "fine", 0).toString().endsWith(" :  fine"));
    }
}
