/*
 * Builds and shows the video graph settings dialog, wiring each control to the line chart of the
 * activity's video view. Line color, line width and per-line symbol are written to the chart as
 * soon as the user picks them. Symbol size, symbol spacing and the temperature range are only read
 * from their controls and applied when OK is pressed. Three line spinners list "All" (color and
 * width only), then "T1".."Tn" for thermometers and "L1".."Ln" for thermorulers; picking an entry
 * loads that line's current value into its control, and changing the control writes to the picked
 * line. Static fields carry the picked spinner positions between openings and flag which
 * OK-applied settings the user touched, so only those are logged.
 */
package org.dalronix.explorer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.dalronix.explorer.ui.RangeSeekBar;

/**
 * Holds only static state and a single static entry point; the private constructor stops
 * instances, so every opening of the dialog shares the same fields.
 */
class VideoGraphSettings {

    /**
     * Set to true by the symbol size, symbol spacing and temperature range listeners when the user
     * moves those controls; the OK handler logs a setting only if its flag is true.
     */
    private static boolean symbolRadiusChanged;
    private static boolean symbolSpacingChanged;
    private static boolean temperatureRangeChanged;

    /**
     * Last picked position in the color, width and symbol line spinners. Being static they outlive
     * the dialog and start at 0, and each is restored on the next opening only if it still fits
     * the new list.
     */
    private static int selectedLineForColor;
    private static int selectedLineForWidth;
    private static int selectedLineForSymbol;

    private VideoGraphSettings() {
    }

    /**
     * Expects the activity's videoView and its lineChart to exist, since every control is filled
     * from and written to that chart.
     */
    static void openDialog(final MyVideosActivity activity) {
        // Cleared on each opening so moves made in an earlier dialog cannot cause logging when
        // this one's OK is pressed.
        symbolRadiusChanged = false;
        symbolSpacingChanged = false;
        temperatureRangeChanged = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert);
        builder.setTitle(activity.getString(R.string.graph_settings)).setIcon(R.drawable.ic_settings)
                .setView(activity.getLayoutInflater().inflate(R.layout.dialog_video_graph_settings, null));
        final AlertDialog alertDialog = builder.create();
        // Runs only on OK. Size and spacing are written even when untouched; because their bars
        // start at the chart's current values, an untouched bar writes back the same value, and
        // only the flags decide whether anything is logged.
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SeekBar symbolSizeBar = (SeekBar) alertDialog.findViewById(R.id.symbol_size_seekbar);
                        activity.videoView.lineChart.setSymbolRadius(symbolSizeBar.getProgress());
                        if (symbolRadiusChanged) {
                            activity.startLogGroup();
                            activity.logProperty("Name", "Video");
                            activity.logSeparator();
                            activity.logProperty("Symbol Size", activity.videoView.lineChart.getSymbolRadius());
                            activity.finishLogGroup();
                        }
                        SeekBar symbolSpacingBar = (SeekBar) alertDialog.findViewById(R.id.symbol_spacing_seekbar);
                        activity.videoView.lineChart.setSymbolSpacing(symbolSpacingBar.getProgress());
                        if (symbolSpacingChanged) {
                            activity.startLogGroup();
                            activity.logProperty("Name", "Video");
                            activity.logSeparator();
                            activity.logProperty("Symbol Spacing", activity.videoView.lineChart.getSymbolSpacing());
                            activity.finishLogGroup();
                        }
                        RangeSeekBar temperatureRangeBar = (RangeSeekBar) alertDialog.findViewById(R.id.temperature_range_seekbar);
                        // The range bar returns Number; the Integer casts rely on it holding whole
                        // numbers, matching the rounded values it is given when the dialog opens.
                        int min = (Integer) temperatureRangeBar.getSelectedMinValue();
                        int max = (Integer) temperatureRangeBar.getSelectedMaxValue();
                        // Keeps the vertical range at least one unit wide: equal ends such as min
                        // 20 and max 20 become 20 and 21.
                        if (Math.abs(max - min) < 1) {
                            max = min + 1;
                        }
                        activity.videoView.lineChart.setMinimumY(min);
                        activity.videoView.lineChart.setMaximumY(max);
                        if (temperatureRangeChanged) {
                            activity.startLogGroup();
                            activity.logProperty("Name", "Video");
                            activity.logSeparator();
                            activity.logProperty("Minimum Temperature", activity.videoView.lineChart.getMinimumY());
                            activity.logSeparator();
                            activity.logProperty("Maximum Temperature", activity.videoView.lineChart.getMaximumY());
                            activity.finishLogGroup();
                        }
                        // Forces the video view to redraw with the new size, spacing and range.
                        activity.videoView.invalidate();
                    }
                });
        // Shown before the lookups below, because the inflated layout's views are reached through
        // the dialog and are only installed once it is shown.
        alertDialog.show();

        // Setup line color
        final ColorChooser lineColorChooser = (ColorChooser) alertDialog.findViewById(R.id.video_graph_line_color);
        // Starts on the chart's general line color, which matches "All", the entry the color
        // spinner shows when no saved position applies.
        lineColorChooser.setSelectedColor(activity.videoView.lineChart.getLineColor());
        // Runs each time the user picks a color and applies it to whatever line the color spinner
        // currently names; with no selected item nothing is changed or logged.
        lineColorChooser.setSelectionAction(new Runnable() {
            @Override
            public void run() {
                Spinner lineColorSpinner = (Spinner) alertDialog.findViewById(R.id.line_color_spinner);
                if (lineColorSpinner.getSelectedItem() != null) {
                    String lineName = lineColorSpinner.getSelectedItem().toString();
                    // "All" sets the general color and also every thermometer and thermoruler
                    // color, so earlier per-line colors are overwritten.
                    if ("All".equals(lineName)) {
                        // All lines selected
                        activity.videoView.lineChart.setLineColor(lineColorChooser.getSelectedColor());
                        activity.videoView.lineChart.setLineColorForAllThermometers(lineColorChooser.getSelectedColor());
                        activity.videoView.lineChart.setLineColorForAllThermorulers(lineColorChooser.getSelectedColor());
                    } else if (lineName.startsWith("T")) {
                        // We know what line is selected, now configure it
                        int index = Integer.parseInt(lineName.substring(1)) - 1;
                        activity.videoView.lineChart.setLineColor(activity.videoView.lineChart.getThermometer(index), lineColorChooser.getSelectedColor());
                    } else if (lineName.startsWith("L")) {
                        // We know what line is selected, now configure it
                        int index = Integer.parseInt(lineName.substring(1)) - 1;
                        activity.videoView.lineChart.setLineColor(activity.videoView.lineChart.getThermoruler(index), lineColorChooser.getSelectedColor());
                    }

                    // Logged for every pick, "All" included, as a group of Name, Line and Line
                    // Color separated by separators.
                    activity.startLogGroup();
                    activity.logProperty("Name", "Video");
                    activity.logSeparator();
                    activity.logProperty("Line", lineName);
                    activity.logSeparator();
                    activity.logProperty("Line Color", lineColorChooser.getSelectedColor());
                    activity.finishLogGroup();
                }
            }
        });

        // Setup line width
        final TextView lineWidthLabel = (TextView) alertDialog.findViewById(R.id.line_width_label);
        final SeekBar lineWidthSeekBar = (SeekBar) alertDialog.findViewById(R.id.video_graph_line_width_seekbar);
        // Progress and label are set before the listener is attached, so this initial value is
        // neither written back nor logged.
        lineWidthSeekBar.setProgress(activity.videoView.lineChart.getLineWidth());
        lineWidthLabel.setText(activity.getString(R.string.line_width) + " (" + lineWidthSeekBar.getProgress() + ")");
        lineWidthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags write to the chart. The width spinner listener calls setProgress
                // to load a line's width; those calls arrive with fromUser false, so they neither
                // overwrite the line nor log.
                if (fromUser) {
                    Spinner lineWidthSpinner = (Spinner) alertDialog.findViewById(R.id.line_width_spinner);
                    if (lineWidthSpinner.getSelectedItem() != null) {
                        String lineName = lineWidthSpinner.getSelectedItem().toString();
                        if ("All".equals(lineName)) {
                            // All lines selected
                            activity.videoView.lineChart.setLineWidth(lineWidthSeekBar.getProgress());
                            activity.videoView.lineChart.setLineWidthForAllThermometers(lineWidthSeekBar.getProgress());
                            activity.videoView.lineChart.setLineWidthForAllThermorulers(lineWidthSeekBar.getProgress());
                        } else if (lineName.startsWith("T")) {
                            // We know what line is selected, now configure it
                            int index = Integer.parseInt(lineName.substring(1)) - 1;
                            activity.videoView.lineChart.setLineWidth(activity.videoView.lineChart.getThermometer(index), lineWidthSeekBar.getProgress());
                        } else if (lineName.startsWith("L")) {
                            // We know what line is selected, now configure it
                            int index = Integer.parseInt(lineName.substring(1)) - 1;
                            activity.videoView.lineChart.setLineWidth(activity.videoView.lineChart.getThermoruler(index), lineWidthSeekBar.getProgress());
                        }

                        // The label is updated here only for user changes; programmatic loads
                        // refresh it in the width spinner listener instead.
                        lineWidthLabel.setText(activity.getString(R.string.line_width) + " (" + progress + ")");

                        activity.startLogGroup();
                        activity.logProperty("Name", "Video");
                        activity.logSeparator();
                        activity.logProperty("Line", lineName);
                        activity.logSeparator();
                        activity.logProperty("Line Width", progress);
                        activity.finishLogGroup();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Setup symbol selection for Thermometers and Thermorulers
        final Spinner symbolChooser = (Spinner) alertDialog.findViewById(R.id.video_graph_symbol_chooser);
        // Symbols 0 through 11 in order, so the chooser position equals the symbol number:
        // position goes straight to setSymbol, and getSymbol is used directly as a position when a
        // line is picked.
        symbolChooser.setAdapter(new SymbolArrayAdapter(activity, new Integer[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}));
        symbolChooser.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // No "All" branch, because this spinner lists only per-line names whenever any
                // line exists.
                Spinner symbolSpinner = (Spinner) alertDialog.findViewById(R.id.symbol_spinner);
                if (symbolSpinner.getSelectedItem() != null) {
                    String lineName = symbolSpinner.getSelectedItem().toString();
                    // We know what line is selected, now configure it
                    if (lineName.startsWith("T")) {
                        int index = Integer.parseInt(lineName.substring(1)) - 1;
                        activity.videoView.lineChart.setSymbol(activity.videoView.lineChart.getThermometer(index), position);
                    } else if (lineName.startsWith("L")) {
                        int index = Integer.parseInt(lineName.substring(1)) - 1;
                        activity.videoView.lineChart.setSymbol(activity.videoView.lineChart.getThermoruler(index), position);
                    }

                    // Logged whenever the chooser reports a selection, including when the line
                    // name matched neither prefix and nothing was set.
                    activity.startLogGroup();
                    activity.logProperty("Name", "Video");
                    activity.logSeparator();
                    activity.logProperty("Line", lineName);
                    activity.logSeparator();
                    activity.logProperty("Symbol", position);
                    activity.finishLogGroup();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Make a list of all possible lines on a graph

        // Start list that has first item as All
        List<String> lineList = new ArrayList<>();
        // "All" sits at position 0, so it is what the color and width spinners show when the saved
        // position is 0 or out of range.
        lineList.add("All");

        // Holds every per-line name, thermometers first and then thermorulers; two thermometers
        // and one thermoruler give T1, T2, L1, and the full list becomes All, T1, T2, L1.
        List<String> thermometerList = new ArrayList<>(); // All lines without "All"

        // Add Thermometers
        ArrayList<Thermometer> videoThermometers = activity.videoView.getThermometers();
        for (int i = 0; i < videoThermometers.size(); i++) {
            thermometerList.add("T" + (i + 1));
        }

        // Add Thermorulers
        ArrayList<Thermoruler> videoThermorulers = activity.videoView.getThermorulers();
        for (int i = 0; i < videoThermorulers.size(); i++) {
            thermometerList.add("L" + (i + 1));
        }

        // Combine the two lists
        lineList.addAll(thermometerList);

        // Used for any adapter of list of lines
        ArrayAdapter<String> linesAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, lineList);
        linesAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        // Configure list for line color chooser
        final Spinner lineColorSpinner = (Spinner) alertDialog.findViewById(R.id.line_color_spinner);
        lineColorSpinner.setAdapter(linesAdapter);
        // The saved position may be past the end if fewer lines exist now: position 3 saved with
        // All, T1, T2, L1 is skipped when the list is only All, T1 (count 2), leaving the spinner
        // on its first entry.
        if (selectedLineForColor < lineColorSpinner.getCount()) {
            lineColorSpinner.setSelection(selectedLineForColor);
        }
        lineColorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Remembered for the next opening. Picking a line only loads its current color
                // into the chooser; nothing is applied until a color is chosen.
                selectedLineForColor = position;
                String lineName = parent.getItemAtPosition(position).toString();
                if ("All".equals(lineName)) {
                    lineColorChooser.setSelectedColor(activity.videoView.lineChart.getLineColor());
                } else if (lineName.startsWith("T")) {
                    // Selected color for thermometer
                    int index = Integer.parseInt(lineName.substring(1)) - 1;
                    lineColorChooser.setSelectedColor(activity.videoView.lineChart.getLineColor(activity.videoView.lineChart.getThermometer(index)));
                } else if (lineName.startsWith("L")) {
                    // Selected color for thermoruler
                    int index = Integer.parseInt(lineName.substring(1)) - 1;
                    lineColorChooser.setSelectedColor(activity.videoView.lineChart.getLineColor(activity.videoView.lineChart.getThermoruler(index)));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        Spinner lineWidthSpinner = (Spinner) alertDialog.findViewById(R.id.line_width_spinner);
        lineWidthSpinner.setAdapter(linesAdapter);
        if (selectedLineForWidth < lineWidthSpinner.getCount()) {
            lineWidthSpinner.setSelection(selectedLineForWidth);
        }
        lineWidthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Remembered for the next opening. The setProgress calls below load the picked
                // line's width without writing it back, since the width listener ignores changes
                // not made by the user.
                selectedLineForWidth = position;
                String lineName = parent.getItemAtPosition(position).toString();
                if ("All".equals(lineName)) {
                    lineWidthSeekBar.setProgress(activity.videoView.lineChart.getLineWidth());
                } else if (lineName.startsWith("T")) {
                    // Selected width for thermometer
                    int index = Integer.parseInt(lineName.substring(1)) - 1;
                    lineWidthSeekBar.setProgress(activity.videoView.lineChart.getLineWidth(activity.videoView.lineChart.getThermometer(index)));
                } else if (lineName.startsWith("L")) {
                    // Selected width for thermoruler
                    int index = Integer.parseInt(lineName.substring(1)) - 1;
                    lineWidthSeekBar.setProgress(activity.videoView.lineChart.getLineWidth(activity.videoView.lineChart.getThermoruler(index)));
                }
                // Refreshed here because the width listener skips programmatic progress changes.
                lineWidthLabel.setText(activity.getString(R.string.line_width) + " (" + lineWidthSeekBar.getProgress() + ")");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Configure list for symbol chooser, but no "All" for this one
        if (!thermometerList.isEmpty()) {
            linesAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, thermometerList);
        }
        // Set again because the adapter may have just been replaced by a new one.
        linesAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        Spinner symbolSpinner = (Spinner) alertDialog.findViewById(R.id.symbol_spinner);
        symbolSpinner.setAdapter(linesAdapter);
        if (selectedLineForSymbol < symbolSpinner.getCount()) {
            symbolSpinner.setSelection(selectedLineForSymbol);
        }
        symbolSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Remembered for the next opening; the chooser is moved to the picked line's
                // current symbol, whose number is also its position.
                selectedLineForSymbol = position;
                String lineName = parent.getItemAtPosition(position).toString();
                if (lineName.startsWith("T")) {
                    // Selected symbol for thermometer
                    int index = Integer.parseInt(lineName.substring(1)) - 1;
                    symbolChooser.setSelection(activity.videoView.lineChart.getSymbol(activity.videoView.lineChart.getThermometer(index)));
                } else if (lineName.startsWith("L")) {
                    // Selected symbol for thermoruler
                    int index = Integer.parseInt(lineName.substring(1)) - 1;
                    symbolChooser.setSelection(activity.videoView.lineChart.getSymbol(activity.videoView.lineChart.getThermoruler(index)));
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Setup symbol size control
        final TextView symbolSizeLabel = (TextView) alertDialog.findViewById(R.id.symbol_size_label);
        final SeekBar symbolSizeSeekBar = (SeekBar) alertDialog.findViewById(R.id.symbol_size_seekbar);
        // Starts on the chart's current radius; the OK handler reads this bar back, so an
        // untouched bar keeps the radius unchanged.
        symbolSizeSeekBar.setProgress(activity.videoView.lineChart.getSymbolRadius());
        symbolSizeLabel.setText(activity.getString(R.string.symbol_size) + " (" + symbolSizeSeekBar.getProgress() + "dp)");
        symbolSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user moves set the flag; the initial setProgress above runs before this
                // listener is attached.
                if (fromUser) {
                    symbolSizeLabel.setText(activity.getString(R.string.symbol_size) + " (" + progress + "dp)");
                    // The radius is not applied here; the OK handler reads the bar's progress.
                    symbolRadiusChanged = true;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Setup symbol spacing control
        final TextView symbolSpacingLabel = (TextView) alertDialog.findViewById(R.id.symbol_spacing_label);
        final SeekBar symbolSpacingSeekBar = (SeekBar) alertDialog.findViewById(R.id.symbol_spacing_seekbar);
        // Starts on the chart's current spacing, which the OK handler writes back if the bar is
        // left alone.
        symbolSpacingSeekBar.setProgress(activity.videoView.lineChart.getSymbolSpacing());
        symbolSpacingLabel.setText(activity.getString(R.string.symbol_spacing) + " (" + symbolSpacingSeekBar.getProgress() + ")");
        symbolSpacingSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    symbolSpacingLabel.setText(activity.getString(R.string.symbol_spacing) + " (" + progress + ")");
                    // As with size, only the flag is set; the OK handler applies the value.
                    symbolSpacingChanged = true;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Setup temperature range
        RangeSeekBar temperatureRangeSeekBar = (RangeSeekBar) alertDialog.findViewById(R.id.temperature_range_seekbar);
        // The range bar works in whole numbers, so the chart limits are rounded, e.g. 19.6 becomes
        // 20 and 35.2 becomes 35.
        temperatureRangeSeekBar.setSelectedMinValue(Math.round(activity.videoView.lineChart.getMinimumY()));
        temperatureRangeSeekBar.setSelectedMaxValue(Math.round(activity.videoView.lineChart.getMaximumY()));
        // Only flags the change; the selected ends are read and applied by the OK handler.
        temperatureRangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Number minValue, Number maxValue) {
                temperatureRangeChanged = true;
            }
        });
    }

}
