/*
 * Builds and shows the graph settings dialog for the main activity's line chart and wires its
 * controls to the chart. Line colour, line width and symbol changes are applied to the chart as
 * soon as the user makes them. Each is picked for one line, or for colour and width also for
 * "All", through spinners that share generated line names. Sampling interval, symbol size and
 * temperature range are applied only when OK is pressed, and are logged only if their changed flag
 * was set during this opening. Frame processing is suspended while the dialog is shown, and static
 * fields keep the chosen spinner positions between openings.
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

class GraphSettings {
    /**
     * Static, so they outlive the dialog and restore the last picked spinner position the next
     * time it opens; each is restored only while still below the spinner's item count.
     */
    private static int selectedLineForColor;
    private static int selectedLineForSymbol;
    private static int selectedLineForWidth;
    /**
     * Reset on every opening and set true by the matching control; the OK handler uses them only
     * to decide whether to write a log group, never whether to apply the value.
     */
    private static boolean symbolRadiusChanged;
    private static boolean temperatureRangeChanged;

    /**
     * Resets the changed flags, builds and shows the dialog, and only then looks up and
     * initialises the controls; the OK handler and every listener find their views again through
     * alertDialog.
     */
    static void openDialog(final MainActivity activity) {
        samplingIntervalChanged = false;
        symbolRadiusChanged = false;
        temperatureRangeChanged = false;

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                android.R.style.Theme_Material_Dialog_Alert);

	    builder.setTitle(activity.getString(R.string.graph_settings))
                .setIcon(R.drawable.ic_settings)
			    .setView(activity.getLayoutInflater().inflate(R.layout.dialog_graph_settings, null));

        final AlertDialog alertDialog = builder.create();
	    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(android.R.string.ok), (dialog, which) -> {
            final SeekBar seekBar = alertDialog.findViewById(R.id.sampling_interval_seekbar);
            // The seek bar counts whole seconds while samplingInterval holds milliseconds, so
            // progress 5 stores 5000.
            activity.samplingInterval = seekBar.getProgress() * 1000;

            if(samplingIntervalChanged) {
                activity.startLogGroup();
                activity.logProperty("Name", "Graph");
                activity.logSeparator();
                activity.logProperty("Sampling Interval", activity.samplingInterval);
                activity.finishLogGroup();
            }

		    final SeekBar symbolSeekBar = alertDialog.findViewById(R.id.symbol_size_seekbar);
            // Symbol radius and the temperature range below are written on every OK, even when
            // untouched, so the flags affect only logging.
            activity.thermalImageView.lineChart.setSymbolRadius(symbolSeekBar.getProgress());

            if(symbolRadiusChanged) {
                activity.startLogGroup();
                activity.logProperty("Name", "Graph");
                activity.logSeparator();
                activity.logProperty("Symbol Size", activity.thermalImageView.lineChart.getSymbolRadius());
                activity.finishLogGroup();
            }

			final RangeSeekBar<Integer> rangeSeekBar = alertDialog.findViewById(R.id.temperature_range_seekbar);
            int minimumTemperature = rangeSeekBar.getSelectedMinValue();
            int maximumTemperature = rangeSeekBar.getSelectedMaxValue();
            // With integer values the gap is below 1 only when both thumbs sit on the same value;
            // the maximum is then raised so the Y span stays non-empty, e.g. 30 and 30 become 30
            // and 31.
            if(Math.abs(maximumTemperature - minimumTemperature) < 1) maximumTemperature = minimumTemperature + 1;
            activity.thermalImageView.lineChart.setMinimumY(minimumTemperature);
            activity.thermalImageView.lineChart.setMaximumY(maximumTemperature);

			if(temperatureRangeChanged) {
                activity.startLogGroup();
                activity.logProperty("Name", "Graph");
                activity.logSeparator();
                activity.logProperty("Minimum Temperature", activity.thermalImageView.lineChart.getMinimumY());
                activity.logSeparator();
                activity.logProperty("Maximum Temperature", activity.thermalImageView.lineChart.getMaximumY());
                activity.finishLogGroup();
            }

            // Redraws the thermal image view so the new chart settings show at once.
            activity.thermalImageView.invalidate();
        });

	    // Both ways of closing restart the frame processing that the show listener suspends.
	    alertDialog.setOnDismissListener(dialog -> activity.resumeFrameProcessing());
	    alertDialog.setOnCancelListener(dialog -> activity.resumeFrameProcessing());

        alertDialog.setOnShowListener(dialog -> activity.suspendFrameProcessing());
        alertDialog.show();

	    // Views are looked up after show() because an AlertDialog attaches its custom view only
	    // when it is shown; before that these lookups would find nothing.
	    final ColorChooser lineColorChooser = alertDialog.findViewById(R.id.graph_line_color);
	    lineColorChooser.setSelectedColor(activity.thermalImageView.lineChart.getLineColor());
	    // Runs when a colour is picked and applies it immediately to the line named in the colour
	    // spinner, without waiting for OK.
	    lineColorChooser.setSelectionAction(new Runnable() {
		    @Override
			public void run() {
				final Spinner lineSpinner = alertDialog.findViewById(R.id.line_color_spinner);

				if(lineSpinner.getSelectedItem() != null) {
					final String lineName = lineSpinner.getSelectedItem().toString();

                    // "All" sets the chart's default line colour and also recolours every
                    // thermometer line and every thermoruler line.
                    if("All".equals(lineName)) {
                        activity.thermalImageView.lineChart.setLineColor(lineColorChooser.getSelectedColor());
                        activity.thermalImageView.lineChart.setLineColorForAllThermometers(lineColorChooser.getSelectedColor());
                        activity.thermalImageView.lineChart.setLineColorForAllThermorulers(lineColorChooser.getSelectedColor());
					} else if(lineName.startsWith("T")) {
						// Names are a letter plus a 1-based number, so "T3" gives thermometer
						// index 2.
						final int index = Integer.parseInt(lineName.substring(1)) - 1;
						activity.thermalImageView.lineChart.setLineColor(activity.thermalImageView.lineChart.getThermometer(index), lineColorChooser.getSelectedColor());
					} else if(lineName.startsWith("L")) {
                        final int index = Integer.parseInt(lineName.substring(1)) - 1;
                        activity.thermalImageView.lineChart.setLineColor(activity.thermalImageView.lineChart.getThermoruler(index), lineColorChooser.getSelectedColor());
                    }

					activity.startLogGroup();
					activity.logProperty("Name", "Graph");
					activity.logSeparator();
					activity.logProperty("Line", lineName);
					activity.logSeparator();
					activity.logProperty("Line Color", lineColorChooser.getSelectedColor());
					activity.finishLogGroup();
				}
			}
		});

        final TextView lineWidthLabel = alertDialog.findViewById(R.id.line_width_label);
        final SeekBar lineWidthSeekBar = alertDialog.findViewById(R.id.graph_line_width_seekbar);
        lineWidthSeekBar.setProgress(activity.thermalImageView.lineChart.getLineWidth());
        lineWidthLabel.setText(activity.getString(R.string.line_width) + " (" + lineWidthSeekBar.getProgress() + ")");
        lineWidthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags apply a width; the setProgress calls made when another line is
                // picked in the width spinner arrive with fromUser false, so they neither change a
                // line nor log.
                if(fromUser) {
                    final Spinner lineSpinner = alertDialog.findViewById(R.id.line_width_spinner);

                    if(lineSpinner.getSelectedItem() != null) {
                        final String lineName = lineSpinner.getSelectedItem().toString();

                        if("All".equals(lineName)) {
                            activity.thermalImageView.lineChart.setLineWidth(lineWidthSeekBar.getProgress());
                            activity.thermalImageView.lineChart.setLineWidthForAllThermometers(lineWidthSeekBar.getProgress());
                            activity.thermalImageView.lineChart.setLineWidthForAllThermorulers(lineWidthSeekBar.getProgress());
                        } else if(lineName.startsWith("T")) {
                            final int index = Integer.parseInt(lineName.substring(1)) - 1;
                            activity.thermalImageView.lineChart.setLineWidth(activity.thermalImageView.lineChart.getThermometer(index), lineWidthSeekBar.getProgress());
                        } else if(lineName.startsWith("L")) {
                            final int index = Integer.parseInt(lineName.substring(1)) - 1;
                            activity.thermalImageView.lineChart.setLineWidth(activity.thermalImageView.lineChart.getThermoruler(index), lineWidthSeekBar.getProgress());
                        }

                        // The label takes the callback's progress, which equals the bar's progress
                        // applied just above.
                        lineWidthLabel.setText(activity.getString(R.string.line_width) + " (" + progress + ")");

                        activity.startLogGroup();
                        activity.logProperty("Name", "Graph");
                        activity.logSeparator();
                        activity.logProperty("Line", lineName);
                        activity.logSeparator();
                        activity.logProperty("Line Width", lineWidthSeekBar.getProgress());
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

		final Spinner symbolSpinner = alertDialog.findViewById(R.id.graph_symbol_chooser);
		// Twelve symbol numbers, 0 to 11; the listener passes the selected position, not the array
		// value, to setSymbol, and with these values the two are equal.
		symbolSpinner.setAdapter(new SymbolArrayAdapter(activity, new Integer[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 }));
		symbolSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    @Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				final Spinner lineSpinner = alertDialog.findViewById(R.id.symbol_spinner);

				if(lineSpinner.getSelectedItem() != null) {
					final String lineName = lineSpinner.getSelectedItem().toString();
					
					// Only T and L names set a symbol; "All" matches neither, so while the list
					// holds only "All" nothing changes here, though the log group is still
					// written.
					if(lineName.startsWith("T")) {
						final int index = Integer.parseInt(lineName.substring(1)) - 1;
						activity.thermalImageView.lineChart.setSymbol(activity.thermalImageView.lineChart.getThermometer(index), position);
					} else if(lineName.startsWith("L")) {
                        final int index = Integer.parseInt(lineName.substring(1)) - 1;
                        activity.thermalImageView.lineChart.setSymbol(activity.thermalImageView.lineChart.getThermoruler(index), position);
                    }

					activity.startLogGroup();
					activity.logProperty("Name", "Graph");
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

		final List<String> lineNames = new ArrayList<>();

        final ArrayList<Thermometer> thermometers = activity.thermalImageView.getThermometers();

        // Thermometers come first as T1 to Tn, then thermorulers as L1 to Lm, so a name's number
        // minus one is the index into the matching list.
        for(int i = 0; i < thermometers.size(); ++i)
            lineNames.add("T" + (i + 1));

        final ArrayList<Thermoruler> thermorulers = activity.thermalImageView.getThermorulers();

        for(int i = 0; i < thermorulers.size(); ++i)
            lineNames.add("L" + (i + 1));

        final List<String> lineNamesWithAll = new ArrayList<>();

        // "All" sits at position 0, ahead of every line, in the list shared by the colour and
        // width spinners.
        lineNamesWithAll.add("All");
        lineNamesWithAll.addAll(lineNames);

		ArrayAdapter<String> lineAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, lineNamesWithAll);

        lineAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

		final Spinner lineColorSpinner = alertDialog.findViewById(R.id.line_color_spinner);
		lineColorSpinner.setAdapter(lineAdapter);

		// The line count can be smaller than at the last opening, so a stored position past the
		// end is ignored and the spinner keeps its default.
		if(selectedLineForColor < lineColorSpinner.getCount())
			lineColorSpinner.setSelection(selectedLineForColor);

		lineColorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Showing the chosen line's current colour in the chooser makes the next pick
				// start from that line's value.
				selectedLineForColor = position;

				final String lineName = parent.getItemAtPosition(position).toString();

                if("All".equals(lineName)) {
                    lineColorChooser.setSelectedColor(activity.thermalImageView.lineChart.getLineColor());
                } else if(lineName.startsWith("T")) {
                    final int index = Integer.parseInt(lineName.substring(1)) - 1;
                    lineColorChooser.setSelectedColor(activity.thermalImageView.lineChart.getLineColor(activity.thermalImageView.lineChart.getThermometer(index)));
                } else if(lineName.startsWith("L")) {
                    final int index = Integer.parseInt(lineName.substring(1)) - 1;
                    lineColorChooser.setSelectedColor(activity.thermalImageView.lineChart.getLineColor(activity.thermalImageView.lineChart.getThermoruler(index)));
                }
			}

			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

        final Spinner lineWidthSpinner = alertDialog.findViewById(R.id.line_width_spinner);
        lineWidthSpinner.setAdapter(lineAdapter);

        // Same guard as for the colour spinner, because both spinners share the adapter and so the
        // item count.
        if(selectedLineForWidth < lineWidthSpinner.getCount())
            lineWidthSpinner.setSelection(selectedLineForWidth);

        lineWidthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedLineForWidth = position;

                final String lineName = parent.getItemAtPosition(position).toString();

                if("All".equals(lineName)) {
                    // This programmatic setProgress is ignored by the width listener, so picking a
                    // line only displays its width.
                    lineWidthSeekBar.setProgress(activity.thermalImageView.lineChart.getLineWidth());
                } else if(lineName.startsWith("T")) {
                    final int index = Integer.parseInt(lineName.substring(1)) - 1;
                    lineWidthSeekBar.setProgress(activity.thermalImageView.lineChart.getLineWidth(activity.thermalImageView.lineChart.getThermometer(index)));
                } else if(lineName.startsWith("L")) {
                    final int index = Integer.parseInt(lineName.substring(1)) - 1;
                    lineWidthSeekBar.setProgress(activity.thermalImageView.lineChart.getLineWidth(activity.thermalImageView.lineChart.getThermoruler(index)));
                }

                // The label is refreshed here because the bar's listener skips non-user changes
                // and would leave the old number showing.
                lineWidthLabel.setText(activity.getString(R.string.line_width) + " (" + lineWidthSeekBar.getProgress() + ")");
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

		// With at least one line, the symbol spinner gets a list without "All"; with none it keeps
		// the "All" adapter so it still shows an item. Its saved position therefore counts from T1
		// rather than from "All".
		if(!lineNames.isEmpty())
            lineAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, lineNames);

		// Sets the dropdown layout on the new adapter; when the old adapter is kept this sets the
		// same layout again.
		lineAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        final Spinner symbolLineSpinner = alertDialog.findViewById(R.id.symbol_spinner);
        symbolLineSpinner.setAdapter(lineAdapter);

		if(selectedLineForSymbol < symbolLineSpinner.getCount())
			symbolLineSpinner.setSelection(selectedLineForSymbol);

		symbolLineSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				selectedLineForSymbol = position;

				final String lineName = parent.getItemAtPosition(position).toString();

				// Moves the symbol spinner to the picked line's current symbol so it shows that
				// line's value.
				if(lineName.startsWith("T")) {
					final int index = Integer.parseInt(lineName.substring(1)) - 1;
					symbolSpinner.setSelection(activity.thermalImageView.lineChart.getSymbol(activity.thermalImageView.lineChart.getThermometer(index)));
				} else if(lineName.startsWith("L")) {
                    final int index = Integer.parseInt(lineName.substring(1)) - 1;
                    symbolSpinner.setSelection(activity.thermalImageView.lineChart.getSymbol(activity.thermalImageView.lineChart.getThermoruler(index)));
                }
			}

			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		final TextView samplingIntervalLabel = alertDialog.findViewById(R.id.sampling_interval_label);
		final SeekBar samplingIntervalSeekBar = alertDialog.findViewById(R.id.sampling_interval_seekbar);
		// Integer division turns milliseconds into the bar's seconds, e.g. 5000 gives 5 and 2500
		// gives 2, so a sub-second remainder is lost if OK is pressed.
		samplingIntervalSeekBar.setProgress(activity.samplingInterval / 1000);
		samplingIntervalLabel.setText(activity.getString(R.string.sampling_interval) + " (" + samplingIntervalSeekBar.getProgress() + "s)");

        samplingIntervalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser) {
                    samplingIntervalLabel.setText(activity.getString(R.string.sampling_interval) + " (" + progress + "s)");
                    // Marks the interval for logging on OK; the label alone shows the pending
                    // value until then.
                    samplingIntervalChanged = true;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

		final TextView symbolSizeLabel = alertDialog.findViewById(R.id.symbol_size_label);
        final SeekBar symbolSizeSeekBar = alertDialog.findViewById(R.id.symbol_size_seekbar);
		// Symbol radius is shown in the label with a dp unit.
		symbolSizeSeekBar.setProgress(activity.thermalImageView.lineChart.getSymbolRadius());
		symbolSizeLabel.setText(activity.getString(R.string.symbol_size) + " (" + symbolSizeSeekBar.getProgress() + "dp)");

		symbolSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		    @Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		    	if(fromUser) {
		    		symbolSizeLabel.setText(activity.getString(R.string.symbol_size) + " (" + progress + "dp)");
		    		// Marks the symbol size for logging on OK.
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

		final RangeSeekBar<Integer> temperatureRangeSeekBar = alertDialog.findViewById(R.id.temperature_range_seekbar);
        // The casts truncate the chart's float limits toward zero, e.g. 24.7 becomes 24 and -3.5
        // becomes -3, and OK writes the values the bar returns back to the chart even without a
        // move.
        temperatureRangeSeekBar.setSelectedMinValue((int) activity.thermalImageView.lineChart.getMinimumY());
        temperatureRangeSeekBar.setSelectedMaxValue((int) activity.thermalImageView.lineChart.getMaximumY());
        // Any change the bar reports marks the range for logging on OK.
        temperatureRangeSeekBar.setOnRangeSeekBarChangeListener((bar, minValue, maxValue) -> temperatureRangeChanged = true);
    }

    /**
     * Only static members are used, so instances are not created.
     */
    private GraphSettings() {

    }

	/**
	 * Same role as the other changed flags: reset in openDialog, set by the sampling seek bar,
	 * read by the OK handler.
	 */
	private static boolean samplingIntervalChanged;
}
