/*
 * Shows the hourly forecast for one place, given by the arguments that newInstance stores and
 * onCreate reads back. onCreateView builds the views and calls loadWeather, which binds a cached
 * WeatherEntity from ApplicationModules or else asks the WeatherRequester. onSuccess parses the
 * reply, binds it and stores it in that cache. bindWeather fills a ListView whose header holds a
 * horizontal RecyclerView strip of hours above a LineChart of the same hours. The chart path runs
 * setupChart, setupHourlyList, setupChartData, styleChart, updateChartData and setData, and plots
 * rounded temperatures shifted so the lowest becomes zero.
 */
package com.talletra.weather.free.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talletra.weather.free.app.MainActivity;
import com.talletra.weather.free.app.R;
import com.talletra.weather.free.app.adapters.HourlyWeatherAdapter;
import com.talletra.weather.free.app.adapters.HourlyWeatherAdapter2;
import com.talletra.weather.free.app.database.ApplicationModules;
import com.talletra.weather.free.app.database.PreferenceHelper;
import com.talletra.weather.free.app.models.weather.DataHour;
import com.talletra.weather.free.app.models.weather.WeatherEntity;
import com.talletra.weather.free.app.network.RequestType;
import com.talletra.weather.free.app.network.WeatherRequester;
import com.talletra.weather.free.app.utils.AdLoader;
import com.talletra.weather.free.app.utils.DateFormatUtils;
import com.talletra.weather.free.app.utils.WeatherUtils;
import com.talletra.weather.free.app.weather.WeatherAds;
import com.github.mikephil.charting.c.h;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.d.j;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HourlyWeatherFragment extends BaseWeatherFragment {

    /**
     * Fragment-owned copy of the hours; setHourlyData refills this same list instead of replacing
     * it, and both the list adapter and the chart strip are given this object.
     */
    private ArrayList<DataHour> hourlyData = new ArrayList<>();
    /**
     * Holds the entity's own list reference as received, unlike the copy above.
     */
    private ArrayList<DataHour> rawHourlyData = new ArrayList<>();
    private Toolbar toolbar;
    private View rootView;
    private RelativeLayout relativeLayout;
    private ListView listView;
    private String addressName;
    private String timeZone;
    /**
     * Forecast time in seconds: bindWeather multiplies it by 1000 before formatting it.
     */
    private long time;
    private double latitude;
    private double longitude;
    /**
     * UTC offset of the place in milliseconds, parsed in bindWeather; stays 0 until an offset
     * string parses.
     */
    private int offsetMillis = 0;
    private TextView addressText;
    private TextView timeText;
    private LinearLayout bannerLayout;
    private View progressBar;
    private WeatherRequester weatherRequest;
    private HourlyWeatherAdapter2 listAdapter;
    private HourlyWeatherAdapter chartAdapter;
    /**
     * Ensures the header time text is set only on the first bindWeather call of this instance.
     */
    private boolean timeSet = false;

    public HourlyWeatherFragment() {
        // Required empty public constructor
    }


    /**
     * Packs the place into arguments under the keys onCreate reads back, so the key strings must
     * match on both sides.
     */
    public static HourlyWeatherFragment newInstance(String addressName, String timeZone, double latitude, double longitude, long time) {
        HourlyWeatherFragment fragment = new HourlyWeatherFragment();
        Bundle args = new Bundle();
        DebugLog.loge("address_name: " + addressName);
        args.putString("address_name", addressName);
        args.putString("timeZone", timeZone);
        args.putDouble("latitude", latitude);
        args.putDouble("longitude", longitude);
        args.putLong("time", time);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Only arguments carrying address_name are read. Without them addressName stays null and
        // weatherRequest is never created, and onCreateView then falls back to the superclass
        // view, so loadWeather never runs without a requester.
        if (args != null && args.containsKey("address_name")){
            this.addressName = args.getString("address_name");
            this.timeZone = args.getString("timeZone");
            this.latitude = args.getDouble("latitude");
            this.longitude = args.getDouble("longitude");
            this.time = args.getLong("time");

            weatherRequest = new WeatherRequester(this);
            DebugLog.loge("address_name: " + this.addressName);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (this.addressName != null) {
            rootView = inflater.inflate(R.layout.fragment_list_hourly, container, false);
            relativeLayout = (RelativeLayout) rootView.findViewById(R.id.relHourly);

            // The home background is copied only when an activity is attached,
            // PreferenceHelper.getBooleanSPR returns true for key_auto_change_bg, and MainActivity
            // reports a non-zero resource; the casts assume the host is MainActivity.
            if (getActivity() != null && PreferenceHelper.getBooleanSPR("key_auto_change_bg", getActivity(), true) && ((MainActivity) getActivity()).getHomeBackgroundRes() != 0) {
                relativeLayout.setBackgroundResource(((MainActivity) getActivity()).getHomeBackgroundRes());
            }

            // initViews must run before loadWeather, since loading and binding use progressBar,
            // timeText and listView, which are set there.
            initViews();
            loadWeather();
            return rootView;
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private void initViews() {
        progressBar = rootView.findViewById(R.id.progressBar);
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_hourly);
        addressText = (TextView) rootView.findViewById(R.id.tv_address_name);
        timeText = (TextView) rootView.findViewById(R.id.tv_hourly_time);
        listView = (ListView) rootView.findViewById(R.id.lvHour);
        bannerLayout = (LinearLayout) rootView.findViewById(R.id.ll_banner_bottom);
        loadBanner();

        // The spinner stays visible until a cache hit, a missing network, onSuccess or onError
        // hides it.
        progressBar.setVisibility(View.VISIBLE);
        addressText.setText(addressName);
        // getContext() is the base class's ActivityContextHolder context, and the casts below need
        // it to be an AppCompatActivity.
        timeText.setText(getContext().getString(R.string.title_hourly_weather));


        ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }


    public void loadWeather() {
        // The cache lookup is keyed by latitude, longitude and time; a hit binds at once and sends
        // no request.
        WeatherEntity itemWeather = ApplicationModules.getInstants().getHourlyWeatherData(getContext(), latitude, longitude, time);

        if (itemWeather != null) {
            progressBar.setVisibility(View.GONE);
            bindWeather(itemWeather);
        } else {
            // With no cached entry and no network, a toast is shown and nothing is requested.
            if (!UtilsLib.isNetworkConnect(getContext())) {
                UtilsLib.showToast(getContext(), getContext().getString(R.string.network_not_found));
                progressBar.setVisibility(View.GONE);
            } else {
                // The reply comes back through onSuccess or onError, both of which hide the
                // spinner.
                weatherRequest.getWeatherDataHourly(latitude, longitude, time);
            }
        }
    }


    public void loadBanner() {
        AdLoader.loadAd(bannerLayout, WeatherAds.HOURLY_BANNER);
    }

    //region setHourlyData
    private void setHourlyData(List<DataHour> hourlyData) {
        // A null list leaves the previous hours untouched; a non-null one, even an empty one,
        // replaces them.
        if (hourlyData != null) {
            this.hourlyData.clear();
            this.hourlyData.addAll(hourlyData);
        }
    }
    //endregion

    public void bindWeather(WeatherEntity weatherEntity) {
        if (weatherEntity != null) {
            {
                // The offset arrives as hours in a string. For example, "5.5" gives 5.5 * 60 * 60
                // * 1000 = 19,800,000 ms and "-3" gives -10,800,000. A string that fails to parse
                // keeps the previous offsetMillis.
                try {
                    float offset = Float.parseFloat(weatherEntity.getOffset());
                    this.offsetMillis = (int) (offset * 60 * 60 * 1000);
                } catch (NumberFormatException e) {
                }
            }

            // The header time is formatted from this.time, converted from seconds to ms, plus
            // offsetMillis. It is set once per instance, so a later bind with a different offset
            // does not rewrite it.
            if (!timeSet) {
                timeText.setText(DateFormatUtils.formatDateTime(this.time * 1000,
                        this.offsetMillis, getContext()));
                timeSet = true;
            }

            rawHourlyData = weatherEntity.getHourly().getData();
            setHourlyData(weatherEntity.getHourly().getData());

            // The entity's time zone replaces the one that came from the arguments.
            this.timeZone = weatherEntity.getTimezone();


            // A new adapter is built on every bind, using the unit and clock preferences as they
            // read at this moment.
            listAdapter = new HourlyWeatherAdapter2(getActivity(),
                    hourlyData, weatherEntity.getTimezone(),
                    offsetMillis, isFahrenheit(), isKmDistance(), is12HourFormat());

            listView.setAdapter(listAdapter);

            // Header view for listview
            View chartHourly = LayoutInflater.from(getActivity()).inflate(R.layout.layout_line_chart_hourly, null, false);
            // The chart layout is inflated with no parent and added as the list header, so it
            // scrolls with the rows.
            listView.addHeaderView(chartHourly);

            RecyclerView rvHour = (RecyclerView) chartHourly.findViewById(R.id.rvHour);
            LineChart lineChart = (LineChart) chartHourly.findViewById(R.id.chart_hour);
            LinearLayout layout = (LinearLayout) chartHourly.findViewById(R.id.chart_hour_wrapper);

            ArrayList<DataHour> dataHours = new ArrayList<>();
            for (int i = 0; i < 24 && i < hourlyData.size(); i++) {
                dataHours.add(hourlyData.get(i));
            }


            // The strip and the chart are built from the full hourlyData list, in the same order,
            // when it has hours.
            if (hourlyData.size() > 0) {
                // Guarded by the size check because minValue and maxValue read element 0 and would
                // throw on an empty array.
                setupChart(getActivity(), lineChart, layout, rvHour, hourlyData, offsetMillis, isFahrenheit(), is12HourFormat());
            }
            listAdapter.notifyDataSetChanged();

            // With no hours, the list is hidden and the main activity's background is switched to
            // bg_search_location.
            if (hourlyData.size() == 0) {
                listView.setVisibility(View.GONE);
                mainActivity.setHomeBackground(R.drawable.bg_search_location);
            } else {
                listView.setVisibility(View.VISIBLE);
            }
        }
    }

    //region onSuccess(...) is method will return result requested from WeatherRequester.
    @Override
    public void onSuccess(RequestType requestType, String result, String requestTime) {
        super.onSuccess(requestType, result, requestTime);
        progressBar.setVisibility(View.GONE);
        // Replies of any other request type only hide the spinner.
        if (requestType.equals(RequestType.WEATHER_REQUEST_HOURLY)) {
            // Clears the requester's requesting flag before parsing, so a reply that fails to
            // parse still leaves it cleared.
            weatherRequest.setRequesting(false);
            WeatherEntity itemWeather = WeatherUtils.parseWeatherEntity(result);
            if (itemWeather != null) {
                try {
                    // An entity without a currently block is neither shown nor cached. Any
                    // exception is logged, and if binding throws, the save below is skipped.
                    if (itemWeather.getCurrently() != null) {
                        bindWeather(itemWeather);
                        // Saved with the requestTime string passed to this callback as its time
                        // key.
                        ApplicationModules.getInstants().saveHourlyWeatherData(getContext(), latitude, longitude, requestTime, itemWeather);
                    }
                } catch (Exception ex) {
                    DebugLog.loge(ex);
                }
            }
        }
    }
    //endregion

    //region onError(...) is method will return error if requested from WeatherRequester.
    @Override
    public void onError(RequestType requestType, int err, String message) {

        super.onError(requestType, err, message);
        // Only hides the spinner; no message is shown for the failure.
        progressBar.setVisibility(View.GONE);
    }
    //endregion


    // xu ly chart moi


    private void setupChart(Activity context, LineChart lineChart, LinearLayout chartWrapper, RecyclerView recyclerView, ArrayList<DataHour> hours, int offsetMillis, boolean fahrenheit, boolean use12Hour) {
        // The strip is set up before the chart, and both get the same hours list, so strip item i
        // and chart value i come from the same hour.
        setupHourlyList(context, recyclerView, hours, offsetMillis, fahrenheit, use12Hour);
        setupChartData(context, lineChart, recyclerView, chartWrapper, hours, fahrenheit);
    }

    private void setupHourlyList(Context context, RecyclerView recyclerView, ArrayList<DataHour> hours, int offsetMillis, boolean fahrenheit, boolean use12Hour) {
        this.chartAdapter = new HourlyWeatherAdapter(context, hours, offsetMillis, fahrenheit, use12Hour, null, null, true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(chartAdapter);
        this.chartAdapter.notifyDataSetChanged();
    }

    private void setupChartData(Activity context, LineChart lineChart, RecyclerView recyclerView, LinearLayout chartWrapper, ArrayList<DataHour> hours, boolean fahrenheit) {
        // Both arrays have one slot per hour; hours must be non-empty here, which bindWeather
        // checks.
        float[] arrayBegin = new float[hours.size()];
        float[] arrayEnd = new float[hours.size()];

        // In Fahrenheit, temperatures are rounded as stored; otherwise they go through
        // WeatherUtils.toCelsius first. Every slot of arrayEnd gets the minimum of arrayBegin. For
        // example, 20.4, 23.0 and 20.6 round to 20, 23 and 21, and arrayEnd becomes 20, 20, 20.
        if (fahrenheit) {
            for (int i = 0; i < hours.size(); i++) {
                arrayBegin[i] = Math.round(hours.get(i).getTemperature());
            }
            for (int i = 0; i < arrayBegin.length; i++) {
                arrayEnd[i] = minValue(arrayBegin);
            }
        } else {
            for (int i = 0; i < hours.size(); i++) {
                arrayBegin[i] = Math.round(WeatherUtils.toCelsius(hours.get(i).getTemperature()));
            }
            for (int i = 0; i < arrayBegin.length; i++) {
                arrayEnd[i] = minValue(arrayBegin);
            }
        }
        // The chart is styled and filled before it is made visible.
        styleChart(context, lineChart, recyclerView, chartWrapper, arrayBegin, arrayEnd);
        lineChart.setVisibility(View.VISIBLE);
    }

    private void styleChart(Activity context, LineChart lineChart, RecyclerView recyclerView, LinearLayout chartWrapper, float[] arrayBegin, float[] arrayEnd) {
        lineChart.getDescription().d(false);

        lineChart.setTouchEnabled(true);

        lineChart.setDragDecelerationFrictionCoef(0.9f);

        // enable scaling and dragging
        lineChart.setDragEnabled(true);
        lineChart.setScaleEnabled(true);
        lineChart.setDrawGridBackground(false);
        lineChart.setHighlightPerDragEnabled(true);

        lineChart.setPinchZoom(true);

        com.github.mikephil.charting.c.e legend = lineChart.getLegend();
        legend.a(com.github.mikephil.charting.c.e.b_2.CIRCLE);
        legend.e(11f);
        legend.b(Color.WHITE);
        legend.a(com.github.mikephil.charting.c.e.f.BOTTOM);
        legend.a(com.github.mikephil.charting.c.e.c.LEFT);
        legend.a(com.github.mikephil.charting.c.e.d.HORIZONTAL);
        legend.a(false);
        legend.d(false);

        h x = lineChart.getXAxis();
        x.e(11f);
        x.b(Color.WHITE);
        x.a(true);
        x.b(true);
        x.d(false);

        com.github.mikephil.charting.c.i leftAxis = lineChart.getAxisLeft();
        leftAxis.b(com.github.mikephil.charting.j.a_2.a());
        // Both bounds use values shifted down by max(arrayEnd), the lowest temperature. For 20,
        // 23, 21 the shifted temperatures are 0, 3, 1 and the shifted floor is 0, 0, 0, so this
        // line passes 3 + 1 = 4 and the next passes 0 - 1 = -1.
        leftAxis.b(maxValue(subtractFrom(arrayBegin, maxValue(arrayEnd))) + 1f);
        leftAxis.a(minValue(subtractFrom(arrayEnd, maxValue(arrayEnd))) - 1f);
        leftAxis.a(false);
        leftAxis.c(true);
        leftAxis.d(false);

        com.github.mikephil.charting.c.i rightAxis = lineChart.getAxisRight();
        rightAxis.b(Color.RED);
        rightAxis.b(50f);
        rightAxis.a(-10f);
        rightAxis.a(false);
        rightAxis.e(false);
        rightAxis.c(false);
        rightAxis.d(false);

        // A single hour item is inflated off-screen only to measure its natural width.
        View sampleHourly = inflateLayout(context, R.layout.item_hour_view);

        int padding = 0;
        // Padding stays 0 if the dimension lookup throws.
        try {
            padding = (int) context.getResources().getDimension(R.dimen._13sdp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The wrapper gets half an item width on the right and half an item width minus padding on
        // the left. For example, a 120 px item with 30 px padding gives 30 px on the left and 60
        // px on the right.
        chartWrapper.setPadding(measureWidth(sampleHourly) / 2 - padding, 0, measureWidth(sampleHourly) / 2, 0);
        // The minimum chart width is twice the padding plus the strip's measured width, minus one
        // item. With the numbers above and a 1000 px strip, it is 60 + 1000 - 120 = 940 px.
        lineChart.setMinimumWidth(padding * 2 + measureWidth(recyclerView) - measureWidth(sampleHourly));

        try {
            lineChart.setMinimumHeight((int) context.getResources().getDimension(R.dimen._60sdp));
        } catch (Exception e) {
            e.printStackTrace();
        }

        lineChart.setDrawBorders(false);
        // These calls override the earlier touch settings: pinch zoom and double-tap zoom end
        // disabled, and X and Y scaling are both turned off.
        lineChart.setPinchZoom(false);
        lineChart.setDoubleTapToZoomEnabled(false);
        lineChart.setScaleEnabled(true);
        lineChart.setScaleYEnabled(false);
        lineChart.setScaleXEnabled(false);

        lineChart.invalidate();


        // Data is attached after styling; updateChartData relies on setData having put data on the
        // chart.
        updateChartData(context, lineChart, arrayBegin, arrayEnd);
    }


    /**
     * Reads a[0] first, so an empty array throws ArrayIndexOutOfBoundsException; callers only pass
     * arrays sized from a non-empty hour list.
     */
    private float maxValue(float[] a) {
        float max = a[0];
        for (int i = 0; i < a.length; i++) {
            if (a[i] >= max)
                max = a[i];
        }
        return max;
    }


    /**
     * Has the same non-empty precondition as maxValue.
     */
    private float minValue(float[] a) {
        float min = a[0];
        for (int i = 0; i < a.length; i++) {
            if (a[i] <= min)
                min = a[i];
        }
        return min;
    }

    /**
     * Returns a new array and leaves the input unchanged; for example, {20, 23, 21} minus 20 gives
     * {0, 3, 1}.
     */
    private float[] subtractFrom(float[] begin, float n) {
        float[] arrayEnd = new float[begin.length];
        for (int i = 0; i < begin.length; i++) {
            arrayEnd[i] = begin[i] - n;
        }
        return arrayEnd;
    }

    private void updateChartData(Context context, LineChart lineChart, float[] arrayBegin, float[] arrayEnd) {
        // setData runs first, so getData() below is non-null for the casts and the loop over its
        // data sets.
        setData(context, lineChart, arrayBegin, arrayEnd);
        ((j) lineChart.getData()).a(false);
        for (com.github.mikephil.charting.g.b.e dataSet : ((j) lineChart.getData()).i()) {
            com.github.mikephil.charting.d.k lineDataSet = (com.github.mikephil.charting.d.k) dataSet;
            lineDataSet.a(com.github.mikephil.charting.d.k.a_2.LINEAR);
            lineDataSet.f(true);
        }
    }

    private void setData(Context context, LineChart lineChart, final float[] arrayBegin, final float[] arrayEnd) {
        ArrayList<com.github.mikephil.charting.d.i> values1 = new ArrayList<>();
        // Both series are shifted by the same amount, max(arrayEnd), which equals the lowest
        // temperature. The floor series therefore plots at 0 and the temperature series at or
        // above 0.
        float[] arrayEndSubtract = subtractFrom(arrayEnd, maxValue(arrayEnd));
        final float[] arrayBeginSubtract = subtractFrom(arrayBegin, maxValue(arrayEnd));
        // These maps turn each shifted value back into its unshifted temperature for the labels
        // built below. Equal shifted values always come from equal temperatures, so overwriting a
        // key loses nothing.
        final Map<Float, Float> tempMap = new HashMap<>();
        final Map<Float, Float> tempMap2 = new HashMap<>();

        for (int i = 0; i < arrayEndSubtract.length; i++) {
            tempMap.put(arrayEndSubtract[i], arrayEnd[i]);
            values1.add(new com.github.mikephil.charting.d.i(i, arrayEndSubtract[i]));
        }

        ArrayList<com.github.mikephil.charting.d.i> values2 = new ArrayList<>();
        for (int i = 0; i < arrayBeginSubtract.length; i++) {
            tempMap2.put(arrayBeginSubtract[i], arrayBegin[i]);
            values2.add(new com.github.mikephil.charting.d.i(i, arrayBeginSubtract[i]));
        }


        // When the chart already holds data, the objects at positions 0 and 1 are given the new
        // entry lists in place; otherwise two new sets are built and styled.
        if (lineChart.getData() != null &&
                ((j) lineChart.getData()).d() > 0) {

            com.github.mikephil.charting.d.k set1 = (com.github.mikephil.charting.d.k) ((j) lineChart.getData()).a(0);
            com.github.mikephil.charting.d.k set2 = (com.github.mikephil.charting.d.k) ((j) lineChart.getData()).a(1);
            set1.a(values1);
            set2.a(values2);
            ((j) lineChart.getData()).b();
            lineChart.h();
        } else {
            // create a dataset and give it a type
            com.github.mikephil.charting.d.k set1 = new com.github.mikephil.charting.d.k(values1, "DataSet 1");
            set1.a(com.github.mikephil.charting.c.i.a_2.LEFT);
            set1.c(com.github.mikephil.charting.j.a_2.a());
            set1.h(-1);
            set1.e(1f);
            set1.d(3f);
            set1.j(65);
            set1.i(com.github.mikephil.charting.j.a_2.a());
            set1.a(Color.rgb(244, 117, 117));
            set1.e(false);

            set1.d(false);
            set1.b(false);
            set1.c(false);
            set1.a(new com.github.mikephil.charting.e.f() {
                @Override
                public String a(float value, com.github.mikephil.charting.d.i entry, int dataSetIndex, com.github.mikephil.charting.j.j viewPortHandler) {
                    // The label looks the plotted value up in tempMap and appends a degree sign,
                    // so 0 maps back to 20 and shows "20°". A value missing from the map returns
                    // null, the unboxing throws, and the label is empty.
                    String convertedTemp;
                    try {
                        convertedTemp = ((int) tempMap.get(value).floatValue()) + "°";
                    } catch (Exception e) {
                        e.printStackTrace();
                        convertedTemp = "";
                    }
                    return convertedTemp;
                }
            });

            com.github.mikephil.charting.d.k set2 = new com.github.mikephil.charting.d.k(values2, "DataSet 2");
            set2.a(com.github.mikephil.charting.c.i.a_2.LEFT);
            set2.c(Color.YELLOW);
            set2.h(-1);
            set2.e(0.5f);
            set2.d(3f);
            set2.j(65);
            set2.i(com.github.mikephil.charting.j.a_2.a());
            set2.e(false);
            set2.a(Color.rgb(244, 117, 117));
            set2.a(new com.github.mikephil.charting.e.f() {
                @Override
                public String a(float value, com.github.mikephil.charting.d.i entry, int dataSetIndex, com.github.mikephil.charting.j.j viewPortHandler) {
                    String convertedTemp;
                    try {
                        // Same lookup against tempMap2: a plotted 3 maps back to 23 and shows
                        // "23°".
                        convertedTemp = ((int) tempMap2.get(value).floatValue()) + "°";
                    } catch (Exception e) {
                        e.printStackTrace();
                        convertedTemp = "";
                    }
                    return convertedTemp;
                }
            });

            // create a data object with the datasets
            j dataSets = new j(set1, set2);
            dataSets.b(Color.WHITE);
            dataSets.a((float) UtilsLib.convertDPtoPixel(context, 6));
            // set data

            lineChart.setData(dataSets);
        }
    }

    /**
     * Inflated with a null parent, so the view stays detached and is used only for measuring.
     */
    private View inflateLayout(Context context, int view) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(view, null);
    }

    private int measureWidth(View view) {
        // Both measure specs are UNSPECIFIED with size 0, since makeMeasureSpec(0, UNSPECIFIED)
        // equals the constant itself. The result is the view's width with no constraint applied.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredWidth();
    }
}
