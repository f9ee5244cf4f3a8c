/*
 * Draws a target-like chart: a central circle with concentric orbit rings sized from the view,
 * planets placed on those rings by their distance value, a range label for the selected planet,
 * and an optional pulse at a random ring point. Callers set the ring count, the maximum distance
 * and a list of string-keyed planet maps. On each frame onDraw maps each planet's planetPos to a
 * ring, and drawPlanet remembers a random point per planet in placedPlanets so it stays put
 * between frames. placePlanet changes a planet's position and the selection. setSolarCount must be
 * given a positive count first, because onDraw returns early without it.
 */
package com.zalvinia.inweigh.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.zalvinia.inweigh.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class SolarView extends View {
    /**
     * All circle paints share this colour; setCircleColor changes it later while keeping each
     * paint's own alpha.
     */
    private int circleColor = getResources().getColor(R.color.colorPrimary);
    private final int textColor = getResources().getColor(R.color.black);
    /**
     * These are the ring radii, with index 0 as the central circle; setSolarCount sizes the array
     * and onDraw fills it before placing planets.
     */
    private int[] solarRadii;
    /**
     * solarCount is the number of rings including the centre; solarMaxDist is the distance value
     * that maps onto the outermost ring.
     */
    private int solarCount, solarMaxDist;
    /**
     * These come from the measure specs in onMeasure, and onDraw centres everything on half of
     * them.
     */
    private int viewWidth, viewHeight;
    /**
     * Drawn as the selected planet's range label; onDraw and drawPlanetMarker overwrite it while
     * drawing.
     */
    private String primaryText = "--";
    private String secondaryText = "Meters";
    /**
     * These are the caller's planets, with string values under planetId, planetPos and
     * planetDistance, parsed as integers where needed.
     */
    private ArrayList<HashMap<String, String>> planets = new ArrayList<>();
    /**
     * This is the drawn state per planet, keyed x, y, planetPos, solarCircleRad, planetId and
     * isSelect (1 or 0); it keeps a planet's point stable from frame to frame.
     */
    private List<HashMap<String, Integer>> placedPlanets = new ArrayList<>();
    private int tick = 0;
    private boolean animating = false;
    private Paint pulsePaint;
    private Paint centerPaint;
    private Paint selectionPaint;
    private Paint orbitPaint;
    private Paint highlightPaint;
    private Paint backgroundPaint;
    private TextPaint primaryTextPaint;
    private TextPaint secondaryTextPaint;
    /**
     * The current pulse radius, grown by 0.5 each animated frame up to pulseMaxRadius and then
     * reset to 0.
     */
    private float pulseRadius = 0;
    private float pulseMaxRadius = 100;
    private float pulseMinRadius = 10;
    /**
     * False makes the next frame pick a new pulse centre; it stays true while a pulse is growing.
     */
    private boolean rangeCached = false;
   /**
    * Pulse centre, chosen by getRandomRingPoint and kept while rangeCached is true.
    */
   int centerX = 0;
    int centerY = 0;
    int initialRadius = 10;

    public SolarView(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);

        // Layout previews skip paint setup, which loads font assets.
        if (!isInEditMode()) {
            initPaints();
        }
    }

    /**
     * The circle paints share circleColor and differ only in fill or stroke width and in alpha,
     * which ranges from a faint 10 for the pulse to 100 for the centre dot.
     */
    private void initPaints() {
        pulsePaint = new Paint();
        pulsePaint.setColor(circleColor);
        pulsePaint.setStyle(Paint.Style.FILL);
        pulsePaint.setAntiAlias(true);
        pulsePaint.setAlpha(10);

        centerPaint = new Paint();
        centerPaint.setColor(circleColor);
        centerPaint.setStyle(Paint.Style.FILL);
        centerPaint.setAntiAlias(true);
        centerPaint.setAlpha(100);

        selectionPaint = new Paint();
        selectionPaint.setColor(circleColor);
        selectionPaint.setStyle(Paint.Style.STROKE);
        selectionPaint.setAntiAlias(true);
        selectionPaint.setStrokeWidth(3);

        orbitPaint = new Paint();
        orbitPaint.setColor(circleColor);
        orbitPaint.setStyle(Paint.Style.STROKE);
        orbitPaint.setAntiAlias(true);
        orbitPaint.setStrokeWidth(2);

        highlightPaint = new Paint();
        highlightPaint.setColor(circleColor);
        highlightPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setAntiAlias(true);
        highlightPaint.setStrokeWidth(6);

        primaryTextPaint = new TextPaint();
        primaryTextPaint.setTypeface(Typeface.createFromAsset(getResources().getAssets(),
                getResources().getString(R.string.regular_font_file_name)));
        primaryTextPaint.setTextAlign(Paint.Align.CENTER);
        primaryTextPaint.setStyle(Paint.Style.FILL);
        primaryTextPaint.setAntiAlias(true);
        primaryTextPaint.setColor(textColor);
        primaryTextPaint.bgColor = R.color.white;
        primaryTextPaint.setTextSize(getResources().getDimension(R.dimen.common_22sp));

        secondaryTextPaint = new TextPaint();
        secondaryTextPaint.setTypeface(Typeface.createFromAsset(getResources().getAssets(),
                getResources().getString(R.string.light_font_file_name)));
        secondaryTextPaint.setTextAlign(Paint.Align.CENTER);
        secondaryTextPaint.setColor(textColor);
        secondaryTextPaint.bgColor = R.color.white;
        secondaryTextPaint.setTextSize(getResources().getDimension(R.dimen.common_10sp));

        backgroundPaint = new Paint();
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(getResources().getColor(R.color.white));

        placedPlanets = new ArrayList<>();
    }

    @Override protected void onDraw(final Canvas canvas) {
            // Without rings there is nothing to size, and solarRadii may not exist yet.
            if (solarCount <= 0) return;

            int largestRadius = (viewWidth > viewHeight ? viewHeight:viewWidth ) / 2;
            // Example: a 600 by 400 view with four rings gives 400 / 2 = 200, then 200 / 4 - 15 =
            // 35, so the rings get radii 35, 70, 105 and 140, leaving a margin inside the view.
            int solarCircleRadius = (largestRadius / solarCount) - 15;

            /** Set alpha outer to inner **/
            // A single ring has no orbit rings, so neither this nor solarDistPerCircle is used.
            int steps = solarCount > 1 ? (100 / (solarCount-1)) - 15 : 0;

            /** Draw the central circle **/
            canvas.drawCircle(viewWidth / 2, viewHeight / 2, solarCircleRadius, selectionPaint);
            // The radii are rewritten on every frame, so a resize or a new ring count is picked up
            // before any planet is placed.
            solarRadii[0] = solarCircleRadius;

            /** Draw the orbit rings **/
            for (int i = 1; i < solarCount; i++) {
                // With four rings, steps is 100 / 3 - 15 = 18, so the alphas fade through 82, 64
                // and 46 from the innermost orbit outward.
                orbitPaint.setAlpha(100- (steps * i));
                canvas.drawCircle(viewWidth / 2, viewHeight / 2, solarCircleRadius * (i + 1), orbitPaint);
                solarRadii[i] = solarCircleRadius * (i + 1);
            }

            // This is the distance span per orbit ring: a maximum of 90 over four rings gives 30,
            // so ring 1 covers up to 30, ring 2 up to 60 and ring 3 up to 90.
            int solarDistPerCircle = solarCount > 1 ? solarMaxDist / (solarCount -1) : solarMaxDist;

            /** Draw planets **/
            if (planets != null) {
                // A planet not yet in placedPlanets goes through drawPlanet, which adds it; later
                // frames take the other branch and reuse its stored state.
                for (int i = 0; i < planets.size(); i++) {
                    if (!containsPlanet(Integer.parseInt(planets.get(i).get("planetId")))) {
                        // Ring indices run from 1, so with a single ring no planet is drawn; the
                        // planet goes on the first ring whose index findRingIndex returns.
                        for (int loop = 1; loop < solarCount; loop++) {
                            // A position at or beyond the maximum, or exactly 0, goes on the
                            // outermost ring. Example with a span of 30: position 45 fails at loop
                            // 1 because findRingIndex gives 2, then matches at loop 2 and is drawn
                            // at solarRadii[2].
                            if (Integer.parseInt(planets.get(i).get("planetPos")) >= solarMaxDist || Integer.parseInt(planets.get(i).get("planetPos")) == 0) {
                                primaryText = planets.get(i).get("planetDistance");
                                drawPlanet(canvas, solarRadii[solarCount - 1], Integer.parseInt(planets.get(i).get("planetId")), Integer.parseInt(planets.get(i).get("planetPos")), false);
                                break;
                            } else if (this.findRingIndex(solarDistPerCircle, loop, Integer.parseInt(planets.get(i).get("planetPos"))) == loop) {
                                primaryText = planets.get(i).get("planetDistance");
                                drawPlanet(canvas, solarRadii[loop], Integer.parseInt(planets.get(i).get("planetId")), Integer.parseInt(planets.get(i).get("planetPos")), false);
                                break;
                            }
                        }
                    } else {
                        // The placed entry is looked up by this planet's id, since placePlanet
                        // adds entries in arrival order.
                        HashMap<String, Integer> planet = this.findPlanet(Integer.parseInt(planets.get(i).get("planetId")));
                        assert planet != null;
                        // Selected planets and planets with a position are placed on their ring
                        // again, and drawPlanet keeps the stored point unless the ring changed; an
                        // unselected planet at -1 is drawn at its stored point, where
                        // drawPlanetMarker draws no circle.
                        if (planet.get("isSelect") == 1 || planet.get("planetPos") != -1) {
                            for (int loop = 1; loop < solarCount; loop++) {
                                // Unlike the first branch, this one does not send position 0 to
                                // the outer ring; with a non-negative span, findRingIndex returns
                                // 1 for it.
                                if (planet.get("planetPos") >= solarMaxDist) {
                                    primaryText = planets.get(i).get("planetDistance");
                                    drawPlanet(canvas, solarRadii[solarCount - 1], planet.get("planetId"), planet.get("planetPos"), (planet.get("isSelect") == 1));
                                    break;
                                } else if (this.findRingIndex(solarDistPerCircle, loop, planet.get("planetPos")) == loop) {
                                    primaryText = planets.get(i).get("planetDistance");
                                    drawPlanet(canvas, solarRadii[loop], planet.get("planetId"), planet.get("planetPos"), (planet.get("isSelect") == 1));
                                    break;
                                }
                            }
                        } else {
                            drawPlanetMarker(canvas, planet.get("x"), planet.get("y"), planet.get("planetPos"), (planet.get("isSelect") == 1));
                        }
                    }
                }
            }
                    // A new centre is picked only when no pulse is in progress, so each pulse
                    // stays in one spot while it grows.
                    if (!rangeCached) {
                        centerX = (int) getRandomRingPoint()[0];
                        centerY = (int) getRandomRingPoint()[1];
                    }

                    if (animating) {
                        canvas.drawCircle(centerX, centerY, pulseMinRadius, centerPaint);
                        // Starting from 0, the pulse passes the maximum of 100 after 201 frames;
                        // it then resets to 0 and frees the centre to move.
                        if (this.pulseRadius <= pulseMaxRadius) {
                            this.pulseRadius += 0.5f;
                            rangeCached = true;
                        } else {
                            this.pulseRadius = 0;
                            rangeCached = false;
                        }
                        canvas.drawCircle(centerX, centerY, pulseRadius, pulsePaint);
                        // Invalidating from inside onDraw keeps frames coming for as long as
                        // animating is true.
                        invalidate();
                    }
            super.onDraw(canvas);
            }
    /**
     * Picks a random ring, which may be the central circle, and a random angle value, then returns
     * the point at that radius from the view centre.
     */
    private double[] getRandomRingPoint(){
        int degree = new Random().nextInt(360);
        int radius = solarRadii[new Random().nextInt(solarCount)];
        double x = (double) (viewWidth / 2) + (radius * Math.cos(degree));
        double y = (double) (viewHeight / 2) + (radius * Math.sin(degree));
        return new double[]{x, y};
    }
    /**
     * Turning the pulse off resets it to its minimum radius; the next onDraw then skips the pulse
     * and stops invalidating itself.
     */
    public void setAnim(boolean isAnim) {
        if(!isAnim){
            this.pulseRadius = pulseMinRadius;
        }
            this.animating = isAnim;
        invalidate();
    }
    /**
     * A linear search by id that returns null when the id was never placed.
     */
    private HashMap<String, Integer> findPlanet(int id) {
        for (int i = 0; i < placedPlanets.size(); i++) {
            HashMap<String, Integer> planet = placedPlanets.get(i);
            if (planet.get("planetId") == id) {
                return planet;
            }
        }

        return null;
    }

    /**
     * Runs the same search as findPlanet but reports only whether a match exists.
     */
    private boolean containsPlanet(int id) {
        for (int i = 0; i < placedPlanets.size(); i++) {
            if (placedPlanets.get(i).get("planetId").equals(id)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Uses the stored point unless x or y is 0, which placePlanet stores for planets not yet
     * positioned, or the planet has moved to another ring; then it gets a random point on the
     * ring, which is stored. A planet not yet in the list gets a random point on the ring and is
     * added.
     */
    private void drawPlanet(Canvas canvas, int radius, int planetId, int planetPos, boolean isSelect) {
        double x = 0;
        double y = 0;
        if (containsPlanet(planetId)) {
            HashMap<String, Integer> planet = findPlanet(planetId);
            if (planet != null) {
                if (planet.get("x") == 0 || planet.get("y") == 0 || planet.get("solarCircleRad") != radius) {
                    /** Randomize position of the planet **/
                    int degree = new Random().nextInt(360);
                    x = (double) (viewWidth / 2) + (radius * Math.cos(degree));
                    y = (double) (viewHeight / 2) + (radius * Math.sin(degree));
                    planet.put("x", (int) x);
                    planet.put("y", (int) y);
                } else {
                    x = planet.get("x");
                    y = planet.get("y");
                }

                // The stored state is refreshed on every draw, so the next frame sees the current
                // ring, position and selection.
                planet.put("planetPos", planetPos);
                planet.put("solarCircleRad", radius);
                planet.put("planetId", planetId);
                planet.put("isSelect", isSelect ? 1 : 0);

            }
        } else {
            /** Randomize position of the planet **/
            int degree = new Random().nextInt(360);
            x = (double) (viewWidth / 2) + (radius * Math.cos(degree));
            y = (double) (viewHeight / 2) + (radius * Math.sin(degree));

            HashMap<String, Integer> planet = new HashMap<>();
            planet.put("x", (int) x);
            planet.put("y", (int) y);
            planet.put("planetPos", planetPos);
            planet.put("solarCircleRad", radius);
            planet.put("planetId", planetId);
            planet.put("isSelect", isSelect ? 1 : 0);
            placedPlanets.add(planet);
        }

        // The marker uses the truncated pixel point, which is the same value later frames read
        // back from the stored entry.
        drawPlanetMarker(canvas, (int) x, (int) y, planetPos, isSelect);
    }

    private void drawPlanetMarker(Canvas canvas, int x, int y, int planetPos, boolean isSelect) {
        // The label is centred on the canvas; subtracting half of descent plus ascent, whose sum
        // is normally negative, moves the baseline down so the glyphs sit centred on the middle.
        int cx = canvas.getWidth() / 2;
        int cy = (int) (canvas.getHeight() / 2 - ((primaryTextPaint.descent() + primaryTextPaint.ascent()) / 2));
        // A background-coloured box sized to the current primaryText is painted over the label
        // area before any marker is drawn.
        canvas.drawRect(textBounds(cx, cy - getResources().getDimension(R.dimen.common_10dp), primaryText, primaryTextPaint), backgroundPaint);
        // A selected planet gets a solid ring of radius 6 with a faint 12 px halo, and other
        // planets with a position get a lighter version; an unselected planet at -1 gets no
        // circle.
        if(isSelect) {
             canvas.drawCircle(x, y, 6, selectionPaint);
            highlightPaint.setAlpha(20);
           canvas.drawCircle(x, y, 12, highlightPaint);
        }else if(planetPos != -1){
            orbitPaint.setAlpha(65);
           canvas.drawCircle(x, y, 6, orbitPaint);
            highlightPaint.setAlpha(10);
           canvas.drawCircle(x, y, 12, highlightPaint);
        }

        // Only a selected planet with a position writes the label, with its range from
        // formatDistance above the centre and secondaryText below it.
        if (planetPos != -1 && isSelect) {
            canvas.drawRect(textBounds(cx, cy - getResources().getDimension(R.dimen.common_10dp), primaryText, primaryTextPaint), backgroundPaint);
            primaryText = "";
            Log.v("text", "Primary1 text: " + primaryText);
            primaryText = formatDistance(planetPos);
            Log.v("text", "Primary2 text: " + primaryText);
            canvas.drawText( primaryText, cx, cy - getResources().getDimension(R.dimen.common_10dp), primaryTextPaint);
            canvas.drawText( secondaryText, cx, cy + getResources().getDimension(R.dimen.common_08dp), secondaryTextPaint);
        }
    }

    /**
     * The box spans the measured text width plus 4 px of padding on each side, and runs from the
     * font's top to its bottom extent around baseline y.
     */
    private Rect textBounds(float x, float y, String text, Paint paint) {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float halfTextWidth = paint.measureText(text)/2+4;
        return new Rect((int) (x - halfTextWidth), (int) (y + metrics.top),
                (int) (x + halfTextWidth), (int) (y + metrics.bottom));
    }

    /** Maps a distance value to a "min - max" range label **/
    public String formatDistance(int totalDistance) {
        // min takes the value of the first bucket that matches and max the value of the last,
        // since the ranges overlap. Example: 89 matches buckets 2 through 5 and gives "2 - 5"; 78
        // matches only bucket 1 and gives "1"; 70 matches only the first test and gives "0 - 1".
        int min = 0, max = 0;

        if (0 <= totalDistance && totalDistance <= 75)
            max = 1;
        if (75 <= totalDistance && totalDistance <= 80) {
            if (min == 0) min = 1;
            max = 1;
        }
        if (80 <= totalDistance && totalDistance <= 90) {
            if (min == 0) min = 2;
            max = 2;
        }
        if (85 <= totalDistance && totalDistance <= 93) {
            if (min == 0) min = 3;
            max = 3;
        }
        if (88 <= totalDistance && totalDistance <= 90) {
            if (min == 0) min = 4;
            max = 4;
        }
        if (88 <= totalDistance && totalDistance <= 90) {
            if (min == 0) min = 5;
            max = 5;
        }
        if (91 <= totalDistance && totalDistance <= 97) {
            if (min == 0) min = 6;
            max = 6;
        }
        if (93 <= totalDistance && totalDistance <= 95) {
            if (min == 0) min = 7;
            max = 7;
        }
        if (90 <= totalDistance && totalDistance <= 97) {
            if (min == 0) min = 8;
            max = 8;
        }
        if (92 <= totalDistance && totalDistance <= 96) {
            if (min == 0) min = 9;
            max = 9;
        }
        if (94 <= totalDistance && totalDistance <= 95) {
            if (min == 0) min = 10;
            max = 10;
        }
        // From 97 upward max becomes -12; a value that matches only this bucket, such as 98,
        // returns "10+", and a negative value matches nothing and returns "-".
        if (97 <= totalDistance) {
            if (min == 0) min = -12;
            max = -12;
        }

        if (min == 0 && max == 0)
            return "-";
        if (min == -12 && max == -12)
            return "10+";
        if (min == max)
            return String.valueOf(min);
        return min + " - " + max;
    }
    /**
     * An existing planet becomes the only selected one whatever isSelect says; isSelect is only
     * used for new entries, and a new selected one takes the selection from the others. New
     * entries start at 0,0 so drawPlanet will give them a random point.
     */
    public void placePlanet(int planetId, int planetPos, boolean isSelect) {
        if (containsPlanet(planetId)) {
            for (int i = 0; i < placedPlanets.size(); i++) {
                if (placedPlanets.get(i).get("planetId") == planetId) {
                    placedPlanets.get(i).put("planetPos", planetPos);
                    placedPlanets.get(i).put("isSelect", 1);
                } else {
                    placedPlanets.get(i).put("isSelect", 0);
                }
            }
        } else {
            for (int i = 0; isSelect && i < placedPlanets.size(); i++) {
                placedPlanets.get(i).put("isSelect", 0);
            }
            HashMap<String, Integer> planet = new HashMap<>();
            planet.put("x", 0);
            planet.put("y", 0);
            planet.put("planetPos", planetPos);
            planet.put("solarCircleRad", 0);
            planet.put("planetId", planetId);
            planet.put("isSelect", isSelect ? 1 : 0);
            placedPlanets.add(planet);
        }

        // Redraws so that onDraw picks up the new position or selection.
        invalidate();
    }

    /** Returns the first ring index whose distance span reaches pos **/
    private int findRingIndex(int dist, int index, int pos) {
        // Recurses until dist times index reaches pos: with dist 30 and pos 45 it tries 30, then
        // 60, and returns 2; the result is never below the starting index.
        return dist * index >= pos ? index : findRingIndex(dist, index + 1, pos);
    }

    @Override protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The spec sizes are taken as given, whatever the measure mode, and are later used to
        // centre all drawing.
        viewWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = View.MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(viewWidth, viewHeight);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setCircleColor(final int color) {
        circleColor = color;
        // Each paint keeps its own alpha.
        for (Paint paint : new Paint[]{pulsePaint, centerPaint, selectionPaint, orbitPaint, highlightPaint}) {
            int alpha = paint.getAlpha();
            paint.setColor(circleColor);
            paint.setAlpha(alpha);
        }
        invalidate();
    }

    public void setSolarCount(final int count) {
        solarCount = count;
        // Each call creates a new array, which onDraw fills with radii on the next frame, so a
        // change in ring count takes effect on redraw.
        solarRadii = new int[count];
        invalidate();
    }

    public void setPlanets(final ArrayList<HashMap<String, String>> planets) {
        // The caller's list itself is kept, not a copy, and no redraw is requested here.
        this.planets = planets;
    }

    public void updatePlanetPositions(final ArrayList<HashMap<String, String>> planets) {
        // Entries are matched by index, so the argument list must have at least as many entries as
        // the stored list; a position is copied only where both ids at that index agree, and no
        // redraw is requested.
        for (int i = 0; i < this.planets.size(); i++) {
            if (this.planets.get(i).get("planetId").equals(planets.get(i).get("planetId"))) {
                this.planets.get(i).put("planetPos", planets.get(i).get("planetPos"));
            }
        }
    }

    public ArrayList<HashMap<String, String>> getPlanets() {
        return this.planets;
    }

    public void setSolarMaxDist(final int dist) {
        solarMaxDist = dist;
    }

    public int getSolarMaxDist() {
        return solarMaxDist;
    }
    public void setSecondaryText(final String text) {
        secondaryText = text;
    }
    public void setPrimaryText(final String text) {
        // Unlike the other setters, this one requests a redraw, though onDraw may overwrite the
        // text with a planet's distance.
        primaryText = text;
        invalidate();
    }
}
