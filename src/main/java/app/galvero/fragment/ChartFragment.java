/*
 * Draws one channel's equalizer response chart. The axis labels are set up when the view is
 * created. Once the first layout pass reports the chart's size, the bands and two filters are
 * built against the plot width and handed to the ChartView. Refresh and update calls read raw
 * codes from the BTService at per-channel addresses, convert them with EqMath, store them in the
 * band and filter tracers, and then ask the view to refresh. Drags on the chart go the other way:
 * values are mapped to table indices and reported to the EqChangeListener. refreshChart returns
 * early until layout has created the arrays.
 */
package app.galvero.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import app.config.IdTables;
import app.config.NumericConstants;
import app.storage.DebugFlags;
import app.storage.EqMath;
import com.bravevel.nakamichi_application_260.R;
import com.bravevel.nakamichi_application_260.chart.AxisLabel;
import com.bravevel.nakamichi_application_260.chart.ChartLayoutConfig;
import com.bravevel.nakamichi_application_260.chart.ChartView;
import com.bravevel.nakamichi_application_260.chart.ChartViewListener;
import com.bravevel.nakamichi_application_260.chart.EqBand;
import com.bravevel.nakamichi_application_260.chart.EqFilter;
import com.bravevel.nakamichi_application_260.service.BTService;

public class ChartFragment extends Fragment {

    /**
     * X-axis tick positions in Hz, 28 entries. freqLabels must have the same length because
     * setupXAxis indexes both with the same i. An empty label leaves that tick unlabelled.
     */
    public static final float[] freqValues = {
        20f, 30f, 40f, 50f, 60f, 70f, 80f, 90f, 100f, 200f, 300f, 400f, 500f,
        600f, 700f, 800f, 900f, 1000f, 2000f, 3000f, 4000f, 5000f, 6000f, 7000f, 8000f, 9000f, 10000f, 20000f
    };
    public static final String[] freqLabels = {"20Hz", "", "", "50Hz", "", "", "", "", "100Hz", "200Hz", "", "",
        "500Hz", "", "", "", "","1KHz", "2KHz", "", "", "5KHz", "", "", "", "", "10KHz", "20KHz"};

    /**
     * Y-axis ticks from -20 to 20 in steps of 5. gainLabels has the same nine entries and labels
     * every other tick.
     */
    public static final float[] gainValues = {-20F, -15f, -10F, -5f, 0f, 5f, 10f, 15f, 20f};
    public static final String[] gainLabels = {"-20", "", "-10", "", "0", "", "10", "", "20"};

    // 图表控件
    private ChartView chartView;
    /**
     * Full chart size, read in onLayoutChanged.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * Drawable area inside the padding. For example, a view 1000 pixels wide gives 1000 - 68 - 68
     * = 864.
     */
    private int plotWidth;
    private int plotHeight;

    /**
     * These values are passed to the ChartView in initChartView and subtracted again in
     * onLayoutChanged, so the two must stay in step.
     */
    private int leftPadding = 68;
    private int rightPadding = 68;
    private int topPadding = 32;
    private int bottomPadding = 32;

    private EqChangeListener eqListener;

    private AxisLabel[] xAxisLabels;
    private AxisLabel[] yAxisLabels;

    /**
     * These stay null until the first layout pass. selectedBand and selectedFilter choose what
     * updateBandCurve and updateFilterCurve reread.
     */
    private EqBand[] bands;
    private EqFilter[] filters;
    private int selectedBand;
    private int selectedFilter;

    // 通道序号
    private int channelIndex = 0;
    /**
     * Only changes which IdTables entries later reads use; nothing is redrawn until a refresh or
     * update call.
     */
    public void setChannelIndex(int channel) {
        channelIndex = channel;
    }

    /**
     * Every update path calls getParam on this without a null check, so it must be set before
     * refreshChart or any curve update.
     */
    private BTService service;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_chart, container, false);
        // Wires the listener and axes now; tracers wait for the first layout.
        initChartView(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Drops the listener with the view; a new one must be set for the next view.
        eqListener = null;
        super.onDestroyView();
    }

    public void setService(BTService btService) {
        service = btService;
    }

    public void setEqListener(EqChangeListener listener) {
        eqListener = listener;
    }

    /**
     * eqListener must be set while the chart can be dragged. It is cleared in onDestroyView(), and these
     * callbacks do not check it for null.
     */
    ChartViewListener chartListener = new ChartViewListener() {
        @Override
        public void onFrequencyChanged(float value) {
            // Reports the index into EqMath's frequency table, not the raw Hz value.
            int index = EqMath.findFreqIndex(value);
            eqListener.onFrequencyChanged(index);
        }

        @Override
        public void onGainChanged(float value) {
            int index = EqMath.findGainIndex(value);
            eqListener.onGainChanged(index);
        }

        @Override
        public void onFilterFrequencyChanged(float value) {
            // keep the value inside the frequency table's range
            if (value < EqMath.freqTable[0]) {
                // For example, a drag past the left edge below the first table entry is reported
                // as that first entry's index.
                value = (float) EqMath.freqTable[0];
            }
            if (value > EqMath.freqTable[EqMath.freqTable.length - 1]) {
                value = (float) EqMath.freqTable[EqMath.freqTable.length - 1];
            }
            int index = EqMath.findFreqIndex(value);
            eqListener.onFilterChanged(index);
        }
    };

    private void initChartView(View view) {
        chartView = (ChartView) view.findViewById(R.id.chartview);
        // The listener is attached before layout, so drags can arrive as soon as the view is on
        // screen.
        chartView.setChartViewListener(chartListener);

        // chart view的大小，padding调整完后，进行初始化取值
        ViewTreeObserver vto = chartView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener makes onLayoutChanged run only after the first layout
                // pass; later passes do not rebuild the tracers.
                chartView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                onLayoutChanged();
            }
        });
        // Padding is set before the first layout so the plot size computed in onLayoutChanged
        // matches what the view uses.
        chartView.setLeftPadding(leftPadding);
        chartView.setRightPadding(rightPadding);
        chartView.setTopPadding(topPadding);
        chartView.setBottomPadding(bottomPadding);

        setupXAxis();
        setupYAxis();
    }

    public void onLayoutChanged() {
        // Calling this again rebuilds the bands and filters with default values, so refreshChart
        // is needed afterwards to reload the device values.
        viewWidth = chartView.getWidth();
        viewHeight = chartView.getHeight();

        // 增加了padding之后，内部有效的像素范围
        plotWidth = viewWidth - leftPadding - rightPadding;
        plotHeight = viewHeight - topPadding - bottomPadding;

        DebugFlags.logEvent("ChartFragment","onGlobalLayout width: " + viewWidth + " height: " + viewHeight);
        DebugFlags.logEvent("ChartFragment","xTotalLen: " + plotWidth + " yTotalLen: " + plotHeight);

        // The plot lengths are published before the tracers are built and handed to the view.
        ChartLayoutConfig.setXTotalLength(plotWidth);
        ChartLayoutConfig.setYTotalLength(plotHeight);

        initBands();
        initFilters();
        // The tracers start with default values; the device values arrive only through
        // refreshChart or the curve updates.
        chartView.setTracers(bands, filters);
    }

    private void setupXAxis() {
        xAxisLabels = new AxisLabel[freqValues.length];
        for (int i = 0; i < xAxisLabels.length; i++) {
            xAxisLabels[i] = new AxisLabel();
            xAxisLabels[i].setValue(freqValues[i]);
            xAxisLabels[i].setLabel(freqLabels[i]);
        }
        // The largest frequency, 20000, is passed as the axis extent.
        AxisLabel.applyDefaultSize(freqValues[freqValues.length-1]);
        chartView.setXAxisLabel(xAxisLabels);
    }

    private void setupYAxis() {
        yAxisLabels = new AxisLabel[gainValues.length];
        for (int i = 0; i < yAxisLabels.length; i++) {
            yAxisLabels[i] = new AxisLabel();
            yAxisLabels[i].setValue(gainValues[i]);
            yAxisLabels[i].setLabel(gainLabels[i]);
        }
        AxisLabel.setDefaultSize(40);
        chartView.setYAxisLabel(yAxisLabels);
    }

    private void initBands() {
        // NumericConstants.shiftValue sets the band count. Each band starts as type 7 across 20 to
        // 20000 Hz until updateBand reads the device.
        bands = new EqBand[NumericConstants.shiftValue];
        for (int i = 0; i < bands.length; i++) {
            bands[i] = new EqBand(plotWidth);
            bands[i].setType(7);
            bands[i].setMinFreq(20);
            bands[i].setMaxFreq(20000);
        }
    }

    private void initFilters() {
        // Index 0 is the low filter and index 1 the high filter. updateFilterCurve and the low
        // and high update methods rely on this order.
        filters = new EqFilter[2];

        filters[0] = new EqFilter(0, plotWidth);
        filters[0].setMinFreq(20);
        filters[0].setMaxFreq(20000);
        // Each filter starts with the first code from its code table.
        filters[0].setType(EqMath.lowPassFilterCodes[0]);

        filters[1] = new EqFilter(1, plotWidth);
        filters[1].setMinFreq(20);
        filters[1].setMaxFreq(20000);
        filters[1].setType(EqMath.highPassFilterCodes[0]);
    }

    // 所有的频率均使用double，防止精度丢失
    // updates band
    private void updateBand(int bandIndex) {
        // Each step reads its own address for the band, so the order changes only which tracer
        // setter runs first.
        updateBandQ(bandIndex);
        updateBandGain(bandIndex);
        updateBandFreq(bandIndex);
        updateBandType(bandIndex);
    }

    private void updateBandType(int bandIndex) {
        // Band parameters are 4 apart. For example, band 2 on channel c reads offsetsE[c] + 8.
        int address = IdTables.offsetsE[channelIndex] + bandIndex * 4;
        int type = service.getParam(address);

        // 5 is HIGH-PASS, 6 is LOW-PASS; larger values are treated as type 7
        if (type > 6) {
            // For example, a code of 9 is drawn as type 7.
            type = 7;
        }

        bands[bandIndex].setType(type);
    }

    private void updateBandGain(int bandIndex) {
        int address = IdTables.offsetsG[channelIndex] + bandIndex * 4;
        int code = service.getParam(address);

        // The gain is converted to a float for the tracer.
        double gain = EqMath.rawToGain(code);

        bands[bandIndex].setGain((float) gain);
    }

    private void updateBandFreq(int bandIndex) {
        int address = IdTables.offsetsF[channelIndex] + bandIndex * 4;
        int code = service.getParam(address);

        double freq = EqMath.rawToFreq(code);
        bands[bandIndex].setFreq((float) freq);
    }

    private void updateBandQ(int bandIndex) {
        int address = IdTables.offsetsH[channelIndex] + bandIndex * 4;
        int code = service.getParam(address);

        // with the mask enabled only the low 15 bits are used
        double raw = EqMath.wideQMode ? code & 0x7fff : code;
        // The masked value is scaled by qStep and truncated toward zero before roundQ. For
        // example, 0x8005 masks to 5.
        double q = EqMath.roundQ((int) (raw * EqMath.qStep));

        bands[bandIndex].setQ((float) q);
    }

    // updates the selected filter
    public void updateFilterCurve() {
        // A selectedFilter of 0 picks the low filter; any other value picks the high filter.
        if (selectedFilter == 0) {
            updateLowFilters();
        } else {
            updateHighFilters();
        }
        // Redraws only after the tracer values have been replaced.
        chartView.refreshData();
    }

    // updates the selected band
    public void updateBandCurve() {
        // Only the selected band is reread; the other bands keep their last values.
        updateBand(selectedBand);
        chartView.refreshData();
    }


    // updates frequency and type of filter 0
    private void updateLowFilters() {
        updateLowFilterFreq();
        updateLowFilterType();
    }

    // updates frequency and type of filter 1
    private void updateHighFilters() {
        updateHighFilterFreq();
        updateHighFilterType();
    }

    private void updateHighFilterFreq() {
        // 获取频率设置值
        int address = IdTables.stepsK[channelIndex];
        int code = service.getParam(address);

        double freq = EqMath.rawToFreq(code);

        filters[1].setFreq((float) freq);
        DebugFlags.logEvent("ChartFragment", "updateEQFilterLTracerFreq: " + freq);
    }

    private void updateHighFilterType() {
        int address = IdTables.stepsL[channelIndex];
        int type = service.getParam(address);

        // The type code is stored as read, with no clamping like the one in updateBandType.
        filters[1].setType(type);
        DebugFlags.logEvent("ChartFragment", "updateEQFilterHTracerType: " + type);
    }

    private void updateLowFilterFreq() {
        // 获取频率设置值
        int address = IdTables.stepsI[channelIndex];
        int code = service.getParam(address);

        double freq = EqMath.rawToFreq(code);

        filters[0].setFreq((float) freq);
        DebugFlags.logEvent("ChartFragment", "updateEQFilterLTracerFreq: " + freq);
    }

    private void updateLowFilterType() {
        int address = IdTables.stepsJ[channelIndex];
        int type = service.getParam(address);

        filters[0].setType(type);
        DebugFlags.logEvent("ChartFragment", "updateEQFilterLTracerType: " + type);
    }

    public void deselectFilters() {
        // This does nothing before the first layout.
        if (filters != null) {
            for (int i = 0; i < filters.length; i++) {
                filters[i].setSelected(false);
            }

            chartView.requestRedraw();
        }
    }

    public void setFilterIndex(int index) {
        if (filters != null) {
            // The index must be 0 or 1. Every filter is cleared first, so at most one stays
            // selected.
            selectedFilter = index;
            for (int i = 0; i < filters.length; i++) {
                filters[i].setSelected(false);
            }

            filters[selectedFilter].setSelected(true);
            chartView.requestRedraw();
        }
    }

    public void setEqMode(int mode) {
        // Passes the mode straight to the view, which decides how it is shown.
        chartView.setEQMode(mode);
    }

    public void deselectBands() {
        if (bands != null) {
            for (int i = 0; i < bands.length; i++) {
                bands[i].setSelected(false);
            }

            chartView.requestRedraw();
        }
    }

    public void selectBand(int index) {
        if (bands != null) {
            // The index must be below the band count. Every band is cleared first, so only one
            // stays selected.
            selectedBand = index;
            for (int i = 0; i < bands.length; i++) {
                bands[i].setSelected(false);
            }

            bands[selectedBand].setSelected(true);
            chartView.requestRedraw();
        }
    }

    public void refreshChart() {
        // Before the first layout there are no tracers to fill.
        if (bands == null || filters == null)
            return;

        // Rereads every band and both filters whatever is selected, then redraws once.
        for (int i = 0 ; i< bands.length; i++) {
            updateBand(i);
        }

        updateLowFilters();
        updateHighFilters();

        chartView.refreshData();
    }
}
