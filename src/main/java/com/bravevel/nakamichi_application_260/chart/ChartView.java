/*
 * Draws a chart on a SurfaceView using its own render thread, and lets the user drag markers.
 * There are two kinds of marker: numbered band markers (tracers) and filter markers labelled L and
 * H. setTracers supplies both marker arrays and sizes the buffers for the summed curve.
 * surfaceCreated starts RenderThread, which polls about every 10 ms and repaints only when
 * requestRedraw has set needsDraw. Touch down captures whichever marker is already selected. Each
 * move updates that marker's coordinates, clamped to the plot rectangle, and reports the change to
 * the listener. Touch up deselects it. The UI thread writes marker state and the render thread
 * reads it each frame, so setTracers and setChartViewListener must both be called before the first
 * touch; the touch handlers index the arrays and call the listener with no null checks.
 */
package com.bravevel.nakamichi_application_260.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.storage.DebugFlags;

import com.bravevel.nakamichi_application_260.R;

public class ChartView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Only mode 1 lets a band marker move horizontally and report frequency changes; with any
     * other value a band drag changes Y and gain only.
     */
    private int eqMode = 1;
    /**
     * Indices (or -1) of the band or filter marker captured at touch down; move and up act on
     * these without re-scanning the arrays.
     */
    private int selectedTracer;
    private int selectedFilterTracer;
    private int width;
    private int height;
    /**
     * Plot rectangle in view pixels, set by layoutPlot. Marker and curve values are stored
     * relative to plotLeft and plotBottom, with Y growing upward, so each draw converts them with
     * plotLeft + x and plotBottom - y.
     */
    private float plotLeft, plotRight;
    private float plotBottom, plotTop;
    private float plotWidth, plotHeight;

    /**
     * Applied only at the next layoutPlot, which runs on a size change and on every drawn frame.
     */
    private int leftPadding = 0;
    private int rightPadding = 0;
    private int topPadding = 0;
    private int bottomPadding = 0;

    private class RenderThread extends Thread {
        @Override
        public void run() {
            super.run();
            // The loop ends only when stopRenderThread clears running; an interrupt is printed and
            // the loop carries on.
            while (running) {
                renderFrame();
                try {
                    Thread.sleep(10); // wait time to sleep for
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            DebugFlags.logEvent("ChartView", "RenderThread Over!");
        }
    }

    /**
     * Origin for fine (non-free) drags; each move step moves it to the current pointer, so every
     * step uses only the delta since the previous event.
     */
    private PointF touchStart;
    private SurfaceHolder holder;
    private EqBand[] tracers;
    private EqFilter[] filterTracers = null;
    private Paint combinedPaint;
    private Paint curvePaint;
    private Paint labelPaint;

    private Paint markerPaint;
    /**
     * Scratch reference, pointed at whichever marker's values array drawTracerCurves is reading at
     * the moment.
     */
    private float[] tracerValues;
    /**
     * Interleaved x,y pairs, twice the length of summedValues; both are allocated in setTracers.
     */
    private float[] combinedPoints;
    private float[] summedValues;
    private RenderThread renderThread = null;

    /**
     * Volatile because the UI thread writes these flags and the render thread reads them.
     */
    private volatile boolean running = false;
    private volatile boolean needsDraw = false;
    private AxisLabel[] xAxisLabels;
    private AxisLabel[] yAxisLabels;

    private Paint axisPaint;
    private Paint axisLabelPaint;
    private Paint gridPaint;
    private PathEffect dashEffect;

    private ChartViewListener listener;

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    /**
     * Sets the plot rectangle as drawChart does, so a touch finds the markers even before a
     * frame has been drawn.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutPlot(w, h);
    }

    /**
     * Example: width 1000, left 80, right 20 gives plotLeft 80, plotRight 980, plotWidth 900;
     * height 600, top 10, bottom 40 gives plotTop 10, plotBottom 560, plotHeight 550.
     */
    private void layoutPlot(int width, int height) {
        plotLeft = leftPadding;
        plotRight = width - rightPadding;
        plotWidth = plotRight - plotLeft;
        plotBottom = height - bottomPadding;
        plotTop = topPadding;
        plotHeight = plotBottom - plotTop;
    }

    /**
     * Layout is recomputed on every frame, so padding changes show on the next redraw. Axes and
     * grid are drawn first and markers last, so the markers and their labels paint over the
     * curves.
     */
    private void drawChart(Canvas canvas) {
        width = getWidth();
        height = getHeight();
        layoutPlot(width, height);

        drawAxes(canvas);
        drawTracerCurves(canvas);
        drawTracers(canvas);
        drawFilterTracers(canvas);
    }

    private void drawTracerCurves(Canvas canvas) {
        // All three are set together by setTracers; before that call the curves are skipped.
        if (tracers == null || filterTracers == null || summedValues == null) {
            return;
        }
        int selectedIndex = getTracerSelected();
        int selectedFilterIndex = getFilterTracerSelected();
        // A selected band takes priority over a selected filter; only one highlighted curve is
        // drawn.
        if (selectedIndex >= 0 || selectedFilterIndex >=0) {
            if (selectedIndex >= 0) {
                tracerValues = tracers[selectedIndex].getValues();
            } else {
                tracerValues = filterTracers[selectedFilterIndex].getValues();
            }

            // Each array index is one pixel column to the right of plotLeft, and each value is a
            // height above plotBottom. A point is drawn only when its height lies between 0 and
            // plotHeight.
            for (int i = 0; i < tracerValues.length; i++) {
                if (plotBottom - tracerValues[i] >= plotTop && plotBottom - tracerValues[i] <= plotBottom) {
                    canvas.drawPoint(plotLeft + i, plotBottom - tracerValues[i], curvePaint);
                    if (i > 0) {
                        // A connecting line is added only when neighbouring values differ by more
                        // than plotHeight/150 (about 3.7 px when plotHeight is 550). Smaller steps
                        // are shown by the adjacent points alone.
                        if (Math.abs(tracerValues[i] - tracerValues[i-1]) > plotHeight / 150 ) {
                            canvas.drawLine(plotLeft + i - 1, plotBottom - tracerValues[i - 1],
                                    plotLeft + i, plotBottom - tracerValues[i], curvePaint);
                        }
                    }
                }
            }
        }

        // The combined curve starts each column at mid height and adds every curve's offset from
        // mid height. With plotHeight 550 the mid height is 275, so a band at 300 and a filter at
        // 260 give 275 + 25 - 15 = 285. Index i must exist in every values array.
        for (int i = 0; i < summedValues.length; i++) {

            summedValues[i] = plotHeight / 2;

            for (int j = 0; j < tracers.length; j++) {
                tracerValues = tracers[j].getValues();
                summedValues[i] += tracerValues[i] - plotHeight / 2;
            }

            for (int j = 0; j < filterTracers.length; j++) {
                tracerValues = filterTracers[j].getValues();
                summedValues[i] += tracerValues[i] - plotHeight / 2;
            }

            combinedPoints[2 * i] = plotLeft + i;
            combinedPoints[2 * i + 1] = plotBottom - summedValues[i];

            // Uses the same in-range test and jump threshold as the highlighted curve.
            if (combinedPoints[2 * i + 1] >= plotTop && combinedPoints[2 * i + 1] <= plotBottom) {
                canvas.drawPoint(combinedPoints[2 * i], combinedPoints[2 * i + 1], combinedPaint);
                if (i > 0) {
                    if (Math.abs(combinedPoints[2 * i + 1] - combinedPoints[2 * (i-1) + 1] ) > plotHeight / 150 ) {
                        canvas.drawLine(combinedPoints[2 * (i-1)], combinedPoints[2 * (i-1) + 1],
                                combinedPoints[2 * i], combinedPoints[2 * i + 1], combinedPaint);
                    }
                }
            }
        }
    }

    /**
     * Filter index 0 is labelled L and every other index H. A selected marker has its label
     * baseline just below the circle centre, placing the text inside the circle. An unselected
     * marker has its label 15 px above the centre.
     */
    private void drawFilterTracers(Canvas canvas) {

        String filterLabel;
        float filterLabelX;
        float filterLabelY;

        if (filterTracers != null) {
            for (int i = 0; i < filterTracers.length; i++) {
                if (filterTracers[i].isSelected()) {
                    markerPaint.setStyle(Paint.Style.FILL);
                    markerPaint.setStrokeWidth(3);
                    // Colours are read from resources on each frame. The marker paint is shared,
                    // so the colour must be set again before every circle.
                    markerPaint.setColor(this.getResources().getColor(R.color.color_eq_tracer_point_selected));
                    canvas.drawCircle(plotLeft + filterTracers[i].getX(),
                            plotBottom - filterTracers[i].getY(),
                            filterTracers[i].getRadius(),
                            markerPaint);

                    if (i == 0) {
                        filterLabel = String.format("L");
                        filterLabelX = plotLeft + filterTracers[i].getX();
                        filterLabelY = plotBottom - filterTracers[i].getY() + filterTracers[i].getRadius() / 2 - 2;
                    } else {
                        filterLabel = String.format("H");
                        filterLabelX = plotLeft + filterTracers[i].getX();
                        filterLabelY = plotBottom - filterTracers[i].getY() + filterTracers[i].getRadius() / 2 - 2;
                    }
                    canvas.drawText(filterLabel, filterLabelX, filterLabelY, labelPaint);
                } else {
                    markerPaint.setStyle(Paint.Style.FILL);
                    markerPaint.setColor(this.getResources().getColor(R.color.color_eq_tracer_point_unselected));
                    canvas.drawCircle(plotLeft + filterTracers[i].getX(),
                            plotBottom - filterTracers[i].getY(),
                            filterTracers[i].getRadius(),
                            markerPaint);

                    if (i == 0) {
                        filterLabel = String.format("L");
                        filterLabelX = plotLeft + filterTracers[i].getX();
                        filterLabelY = plotBottom - filterTracers[i].getY() - 15f;
                    } else {
                        filterLabel = String.format("H");
                        filterLabelX = plotLeft + filterTracers[i].getX();
                        filterLabelY = plotBottom - filterTracers[i].getY() - 15f;
                    }
                    canvas.drawText(filterLabel, filterLabelX, filterLabelY, labelPaint);
                }
            }
        }
    }

    /**
     * Band markers are labelled with their 1-based index. Label placement is the same as for
     * filter markers: inside the circle when selected, 15 px above it otherwise.
     */
    private void drawTracers(Canvas canvas) {

        String bandLabel;
        float bandLabelX;
        float bandLabelY;

        if (tracers != null) {
            for (int i = 0; i < tracers.length; i++) {
                if (tracers[i].isSelected()) {
                    markerPaint.setStyle(Paint.Style.FILL);
                    markerPaint.setStrokeWidth(3);
                    markerPaint.setColor(this.getResources().getColor(R.color.color_eq_tracer_point_selected));
                    canvas.drawCircle(plotLeft + tracers[i].getX(),
                            plotBottom - tracers[i].getY(),
                            tracers[i].getRadius(),
                            markerPaint);

                    bandLabel = String.format("%d", i + 1);
                    bandLabelX = plotLeft + tracers[i].getX();
                    bandLabelY = plotBottom - tracers[i].getY() + tracers[i].getRadius() / 2 - 2;
                    canvas.drawText(bandLabel, bandLabelX, bandLabelY, labelPaint);
                } else {
                    markerPaint.setStyle(Paint.Style.FILL);
                    markerPaint.setColor(this.getResources().getColor(R.color.color_eq_tracer_point_unselected));
                    canvas.drawCircle(plotLeft + tracers[i].getX(),
                            plotBottom - tracers[i].getY(),
                            tracers[i].getRadius(),
                            markerPaint);

                    bandLabel = String.format("%d", i + 1);
                    bandLabelX = plotLeft + tracers[i].getX();
                    bandLabelY = plotBottom - tracers[i].getY() - 15f;
                    canvas.drawText(bandLabel, bandLabelX, bandLabelY, labelPaint);
                }
            }
        }
    }

    /**
     * The flag is cleared before drawing, so a request that arrives during the draw causes one
     * more frame instead of being lost. If lockCanvas returns null, that request is dropped until
     * the next requestRedraw.
     */
    private void renderFrame() {

        if (needsDraw) {
            needsDraw = false;

            Canvas canvas = null;
            try {
                canvas = holder.lockCanvas(null);
                if (canvas != null) {
                    canvas.drawColor(this.getResources().getColor(R.color.color_all_background));
                    drawChart(canvas);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Posts only a canvas that was actually locked, even when drawing threw.
                if (canvas != null) {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }

    /**
     * Returns the first selected filter index, or -1. It dereferences filterTracers, so setTracers
     * must already have run.
     */
    private int getFilterTracerSelected() {
        for (int i = 0; i < filterTracers.length; i++) {
            if (filterTracers[i].isSelected()) {
                return i;
            }
        }
        return  -1;
    }

    private int getTracerSelected() {
        for (int i = 0; i < tracers.length; i++) {
            if (tracers[i].isSelected()) {
                return i;
            }
        }
        return  -1;
    }

    /**
     * Draws the bottom and top borders. Each non-null label is centred at plotLeft plus
     * ChartLayoutConfig's X position, with its baseline at plotBottom + bottomPadding, the view's
     * bottom edge. Every label except index 0 also gets a dashed vertical grid line.
     */
    private void drawXAxis(Canvas canvas) {
        canvas.drawLine(plotLeft, plotBottom, plotRight, plotBottom, axisPaint);
        canvas.drawLine(plotLeft, plotTop, plotRight, plotTop, axisPaint);
        if (xAxisLabels != null) {
            for (int i = 0; i < xAxisLabels.length ; i++) {
                if (xAxisLabels[i].getLabel() != null) {
                    float pos = ChartLayoutConfig.toXPosition(xAxisLabels[i].getValue());
                    canvas.drawText(xAxisLabels[i].getLabel(), plotLeft + pos,
                            plotBottom + bottomPadding, axisLabelPaint);

                    if (i > 0) {
                        Path dashLine = new Path();
                        dashLine.moveTo(plotLeft + pos,  plotBottom);
                        dashLine.lineTo(plotLeft + pos,  plotTop);

                        canvas.drawPath(dashLine, gridPaint);
                    }
                }
            }
        }
    }

    /**
     * Both axes draw their borders and labels before any curve, so the curves lie on top.
     */
    private void drawAxes(Canvas canvas) {

        drawXAxis(canvas);
        drawYAxis(canvas);

    }

    /**
     * Draws the left and right borders. Labels are centred in the left padding at leftPadding / 2,
     * using integer division, at height plotBottom minus ChartLayoutConfig's Y position. Every
     * label except index 0 gets a dashed horizontal grid line.
     */
    private void drawYAxis(Canvas canvas) {
        canvas.drawLine(plotLeft, plotBottom, plotLeft, plotTop, axisPaint);
        canvas.drawLine(plotRight, plotBottom, plotRight, plotTop, axisPaint);
        if (yAxisLabels != null) {
            for (int i = 0; i < yAxisLabels.length; i++) {
                if (yAxisLabels[i].getLabel() != null) {
                    float pos = ChartLayoutConfig.toYPosition(yAxisLabels[i].getValue());
                    canvas.drawText(yAxisLabels[i].getLabel(), leftPadding / 2, plotBottom - pos, axisLabelPaint);

                    if (i > 0) {

                        Path dashLine = new Path();
                        dashLine.moveTo(plotLeft, plotBottom - pos);
                        dashLine.lineTo(plotRight, plotBottom - pos);

                        canvas.drawPath(dashLine, gridPaint);
                    }
                }
            }
        }
    }

    /**
     * Registering this view as the holder callback ties the render thread's life to the surface.
     * The paints are built once; centre alignment on the label paints makes a text x coordinate
     * equal the marker or tick centre.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        DebugFlags.logEvent("ChartView", "ChartView init");
        touchStart = new PointF(0.0f, 0.0f);

        holder = this.getHolder();
        holder.addCallback(this);

        combinedPaint = new Paint();

        combinedPaint.setStyle(Paint.Style.FILL);
        combinedPaint.setStrokeWidth(3);
        combinedPaint.setColor(this.getResources().getColor(R.color.color_chart_line));
        combinedPaint.setAntiAlias(true);

        curvePaint = new Paint();
        curvePaint.setStyle(Paint.Style.FILL);
        curvePaint.setStrokeWidth(3);
        curvePaint.setColor(this.getResources().getColor(R.color.color_chart_line_1));
        curvePaint.setAntiAlias(true);

        markerPaint = new Paint();

        markerPaint.setAntiAlias(true);

        labelPaint = new Paint();

        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setStrokeWidth(2);
        labelPaint.setColor(this.getResources().getColor(R.color.color_text));
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(24.0f);

        labelPaint.setAntiAlias(true);

        axisPaint = new Paint();
        axisPaint.setStyle(Paint.Style.STROKE);
        axisPaint.setStrokeWidth(2);
        axisPaint.setColor(this.getResources().getColor(R.color.color_axis_line));

        gridPaint = new Paint();
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(1);
        gridPaint.setColor(this.getResources().getColor(R.color.color_axis_line));

        // Dashes of 4 px on and 4 px off, used only by the grid paint.
        dashEffect  = new DashPathEffect(new float[] {4, 4, 4, 4}, 0);
        gridPaint.setPathEffect(dashEffect);

        axisLabelPaint = new Paint();
        axisLabelPaint.setStyle(Paint.Style.FILL);
        axisLabelPaint.setStrokeWidth(2);
        axisLabelPaint.setColor(this.getResources().getColor(R.color.color_axis_line));
        axisLabelPaint.setTextAlign(Paint.Align.CENTER);
        axisLabelPaint.setTextSize(24.0f);

        axisLabelPaint.setAntiAlias(true);
    }

    /**
     * Only a marker that is already selected can be grabbed, and bands are checked before filters.
     * The hit area is a square around the marker centre reaching radius + touch slop each way; for
     * x 200, radius 20 and slop 10 it spans 170 to 230 past plotLeft. On a hit the marker stays
     * selected and touchStart is left unchanged. On a miss touchStart takes the pointer position,
     * and later moves use the fine-drag path.
     */
    private void handleTouchDown(MotionEvent event) {

        selectedTracer = getTracerSelected();
        selectedFilterTracer = getFilterTracerSelected();

        if (selectedTracer >= 0) {
            DebugFlags.logEvent("ChartView", "tracer XAxis: " + (plotLeft + tracers[selectedTracer].getX()) + " YAxis: " + (plotBottom - tracers[selectedTracer].getY()));
            float xOnMin = plotLeft + (tracers[selectedTracer].getX() - tracers[selectedTracer].getRadius() - tracers[selectedTracer].getTouchSlop() );
            float xOnMax = plotLeft + (tracers[selectedTracer].getX() + tracers[selectedTracer].getRadius() + tracers[selectedTracer].getTouchSlop());
            // Y bounds are flipped because marker Y grows upward while screen Y grows downward.
            float yOnMin = plotBottom - (tracers[selectedTracer].getY() + tracers[selectedTracer].getRadius() + tracers[selectedTracer].getTouchSlop());
            float yOnMax = plotBottom - (tracers[selectedTracer].getY() - tracers[selectedTracer].getRadius() - tracers[selectedTracer].getTouchSlop());

            if (event.getX() >= xOnMin && event.getX() <= xOnMax && event.getY() >= yOnMin && event.getY() <= yOnMax) {
                DebugFlags.logEvent("ChartView", "tracerIndex: " + selectedTracer + " is On");

                tracers[selectedTracer].setSelected(true);

            } else {
                DebugFlags.logEvent("ChartView", "tracerIndex: " + selectedTracer + " is Off");
                touchStart.set(event.getX(), event.getY());
            }
        } else if (selectedFilterTracer >= 0) {
                DebugFlags.logEvent("ChartView", "tracerFilter XAxis: " + (plotLeft + filterTracers[selectedFilterTracer].getX()) + " YAxis: " + (plotBottom - filterTracers[selectedFilterTracer].getY()));
                float xOnMin = plotLeft + (filterTracers[selectedFilterTracer].getX() - filterTracers[selectedFilterTracer].getRadius() - filterTracers[selectedFilterTracer].getTouchSlop() );
                float xOnMax = plotLeft + (filterTracers[selectedFilterTracer].getX() + filterTracers[selectedFilterTracer].getRadius() + filterTracers[selectedFilterTracer].getTouchSlop());
                float yOnMin = plotBottom - (filterTracers[selectedFilterTracer].getY() + filterTracers[selectedFilterTracer].getRadius() + filterTracers[selectedFilterTracer].getTouchSlop());
                float yOnMax = plotBottom - (filterTracers[selectedFilterTracer].getY() - filterTracers[selectedFilterTracer].getRadius() - filterTracers[selectedFilterTracer].getTouchSlop());

            if (event.getX() >= xOnMin && event.getX() <= xOnMax && event.getY() >= yOnMin && event.getY() <= yOnMax) {
                DebugFlags.logEvent("ChartView", "tracerFilterIndex: " + selectedFilterTracer + " is On");

                filterTracers[selectedFilterTracer].setSelected(true);
            } else {
                DebugFlags.logEvent("ChartView", "tracerFilterIndex: " + selectedFilterTracer + " is Off");
                touchStart.set(event.getX(), event.getY());
            }
        }
    }

    /**
     * A free-move marker follows the pointer directly. Otherwise only the dominant axis of each
     * step moves the marker, by one tenth of the pointer delta. A step 30 px right and 5 px down
     * shifts X by 3 px and leaves Y unchanged.
     */
    private void handleTouchMove(MotionEvent event) {
        float xAdjusted;
        float yAdjusted;

        if (selectedTracer >= 0) {

            if (tracers[selectedTracer].isFreeMove()) {
                xAdjusted = event.getX();
                yAdjusted = event.getY();

            } else {
                if (Math.abs(event.getX() - touchStart.x) >= Math.abs(event.getY() - touchStart.y)) {
                    xAdjusted = plotLeft + tracers[selectedTracer].getX() + (event.getX() - touchStart.x) / 10;
                    yAdjusted = plotBottom - tracers[selectedTracer].getY();
                } else {
                    xAdjusted = plotLeft + tracers[selectedTracer].getX();
                    yAdjusted = plotBottom - tracers[selectedTracer].getY() + (event.getY() - touchStart.y) / 10;
                }
                touchStart.set(event.getX(), event.getY());
            }

            // Outside mode 1 a band keeps its X; only Y is clamped and stored below.
            if (eqMode == 1) {
                if (xAdjusted <= plotLeft) {
                    tracers[selectedTracer].setX(0);
                } else if (xAdjusted >= plotRight) {
                    tracers[selectedTracer].setX(plotWidth);
                } else {
                    tracers[selectedTracer].setX(xAdjusted - plotLeft);
                }
            }

            // A pointer above plotTop pins the marker at full height plotHeight, and one below
            // plotBottom pins it at 0.
            if (yAdjusted <= plotTop) {
                tracers[selectedTracer].setY(plotHeight);
            } else if (yAdjusted >= plotBottom) {
                tracers[selectedTracer].setY(0);
            } else {
                tracers[selectedTracer].setY(plotBottom - yAdjusted);
            }

            ChartLayoutConfig.logBand(tracers[selectedTracer]);
            // Called on every move step, whether or not the value actually changed.
            listener.onGainChanged(tracers[selectedTracer].getGain());
            if (eqMode == 1) {
                listener.onFrequencyChanged(tracers[selectedTracer].getFrequency());
            }
        } else if (selectedFilterTracer >= 0) {

            // Filter markers move only horizontally; vertical pointer motion is ignored.
            if (filterTracers[selectedFilterTracer].isFreeMove()) {
                xAdjusted = event.getX();
            } else {
                if (Math.abs(event.getX() - touchStart.x) >= Math.abs(event.getY() - touchStart.y)) {
                    xAdjusted = plotLeft + filterTracers[selectedFilterTracer].getX() + (event.getX() - touchStart.x) / 10;
                } else {
                    xAdjusted = plotLeft + filterTracers[selectedFilterTracer].getX();
                }
                touchStart.set(event.getX(), event.getY());
            }

            if (xAdjusted <= plotLeft) {
                filterTracers[selectedFilterTracer].setX(0);
            } else if (xAdjusted >= plotRight) {
                filterTracers[selectedFilterTracer].setX(plotWidth);
            } else {
                float x = xAdjusted - plotLeft;
                // This keeps filter 0 at or right of filter 1. When a drag would cross, the
                // dragged marker snaps to the other marker's X. Both indices must exist in
                // filterTracers.
                if (selectedFilterTracer == 0 && xAdjusted < plotLeft + filterTracers[1].getX()) {
                    x = filterTracers[1].getX();
                } else if (selectedFilterTracer == 1 && xAdjusted > plotLeft + filterTracers[0].getX()) {
                    x = filterTracers[0].getX();
                }
                filterTracers[selectedFilterTracer].setX(x);
            }

            ChartLayoutConfig.logFilter(filterTracers[selectedFilterTracer]);
            listener.onFilterFrequencyChanged(filterTracers[selectedFilterTracer].getFrequency());
        }
    }

    /**
     * Clears the selection of the marker captured at touch down, so the next touch down finds no
     * selected marker unless something else selects one. The stored indices themselves are not
     * reset.
     */
    private void handleTouchUp(MotionEvent event) {
        if (selectedTracer >= 0) {
            tracers[selectedTracer].setSelected(false);
        } else if (selectedFilterTracer >= 0) {
            filterTracers[selectedFilterTracer].setSelected(false);
        }
    }

    /**
     * The null check stops a second surfaceCreated from starting another thread while one still
     * exists.
     */
    private void startRenderThread() {
        if (renderThread == null) {
            running = true;
            renderThread = new RenderThread();
            renderThread.start();
        }
    }

    /**
     * Clears running, then joins, which blocks the caller until the current sleep and frame end;
     * the loop body runs once. renderThread is set to null only once it has terminated, so the
     * next surfaceCreated can start a new thread. It must follow startRenderThread, since
     * renderThread is dereferenced.
     */
    private void stopRenderThread() {
        boolean retry = true;
        running = false;

        while (retry) {
            try {
                renderThread.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
            retry = false;
        }
        if (renderThread.getState() == Thread.State.TERMINATED) {
            DebugFlags.logEvent("ChartView", "RenderThread Terminated!");
            renderThread = null;
        }
    }

    /**
     * Both buffers are sized from the first band's values length, so tracers must be non-empty.
     * Every band and filter values array must be at least that long, because drawTracerCurves
     * indexes them all with the same column.
     */
    public void setTracers(EqBand[] tracers, EqFilter[] filterTracers) {
        this.tracers = tracers;
        this.filterTracers = filterTracers;
        this.summedValues = new float[tracers[0].getValues().length];
        this.combinedPoints = new float[2 * tracers[0].getValues().length];
        refreshData();
    }

    /**
     * Returning true keeps the move and up events of the gesture coming. Actions other than down,
     * move and up are consumed without a redraw. getAction is not masked, so a multi-pointer
     * action falls through to the default branch.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // need to fork approach based on action
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                handleTouchDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                handleTouchMove(event);
                break;
            case MotionEvent.ACTION_UP:
                handleTouchUp(event);
                break;
            default:
                return true;
        }
        requestRedraw();

        return true;
    }

    /**
     * Only sets the flag, which the render thread picks up on its next poll. With no thread
     * running, the flag waits until surfaceCreated starts one.
     */
    public void requestRedraw() {
        needsDraw = true;

    }

    /**
     * Starts the thread and then requests a redraw, so the new surface gets its first frame.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        DebugFlags.logEvent("ChartView", "surfaceCreated");

        startRenderThread();

        requestRedraw();

    }

    /**
     * Only logs; layout comes from onSizeChanged and from drawChart on each frame.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        DebugFlags.logEvent("ChartView", "surfaceChanged");
    }

    /**
     * Stops the thread before returning, so the render thread no longer locks the surface once the
     * SurfaceHolder considers it gone.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        DebugFlags.logEvent("ChartView", "surfaceDestroyed");

        stopRenderThread();

    }

    /**
     * Logs every band and every filter through ChartLayoutConfig, then asks for a repaint. Both
     * arrays must already be set.
     */
    public void refreshData() {

        for (int i = 0; i < tracers.length; i++) {
            ChartLayoutConfig.logBand(tracers[i]);
        }

        for (int i = 0; i < filterTracers.length; i++) {
            ChartLayoutConfig.logFilter(filterTracers[i]);
        }

        requestRedraw();
    }

    /**
     * Read on each move step, so a change applies to the next drag step.
     */
    public void setEQMode(int eqMode) {
        this.eqMode = eqMode;
    }

    public void setChartViewListener(ChartViewListener listener) {
        this.listener = listener;
    }

    /**
     * The array reference is stored as given; the render thread reads it on the next drawn frame.
     */
    public void setXAxisLabel(AxisLabel[] xAxisLabels) {
        this.xAxisLabels = xAxisLabels;
    }

    public void setYAxisLabel(AxisLabel[] yAxisLabels) {
        this.yAxisLabels = yAxisLabels;
    }

    /**
     * Like the other padding setters, this takes effect at the next layoutPlot.
     */
    public void setLeftPadding(int leftPadding) {
        this.leftPadding = leftPadding;
    }

    public void setRightPadding(int rightPadding) { this.rightPadding = rightPadding; }

    public void setTopPadding(int topPadding) { this.topPadding = topPadding; }

    public void setBottomPadding(int bottomPadding) { this.bottomPadding = bottomPadding; }

}
