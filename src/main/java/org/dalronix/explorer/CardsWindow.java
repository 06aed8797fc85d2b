/*
 * Shows a full-screen dialog listing card abstracts stored as HTML assets, and opens the matching
 * full card when one is tapped. The dialog, its list and its listeners are built on the first open
 * and kept for later opens. Showing the dialog suspends the activity's frame processing and calls
 * closeDocument; dismissing or cancelling it resumes frames. Every open also writes a log group
 * naming the window and the action.
 */
package org.dalronix.explorer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;

class CardsWindow {

    private MainActivity activity;
    /**
     * Null until the first open, so close does nothing before then.
     */
    private AlertDialog dialog;

    CardsWindow(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Dismissing fires the dismiss listener set in open, which resumes frame processing.
     */
    void close() {
        if(dialog != null) {
            dialog.dismiss();
        }
    }

    void open() {
        if(dialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault);
            builder.setView(activity.getLayoutInflater().inflate(R.layout.dialog_cards, null));
            dialog = builder.create();
            dialog.create();

            // Each entry is an asset URL ending in _abstract.html, and the tap handler relies on
            // that suffix to build the full card's URL.
            ArrayList<String> entries = new ArrayList<>();
            entries.add("file:///android_asset/html/two_dishes_abstract.html");
            entries.add("file:///android_asset/html/two_thumbs_up_abstract.html");
            entries.add("file:///android_asset/html/dry_vs_fresh_leaf_abstract.html");
            entries.add("file:///android_asset/html/catch_invisible_light_abstract.html");
            entries.add("file:///android_asset/html/track_invisible_flow_abstract.html");
            entries.add("file:///android_asset/html/blow_heat_away_abstract.html");
            entries.add("file:///android_asset/html/color_light_absorption_abstract.html");
            entries.add("file:///android_asset/html/prism_sunlight_dispersion_abstract.html");
            entries.add("file:///android_asset/html/paper_above_cup_abstract.html");
            entries.add("file:///android_asset/html/hydration_cellulose_abstract.html");
            entries.add("file:///android_asset/html/heat_of_solution_salt_abstract.html");
            entries.add("file:///android_asset/html/temperature_gradient_in_saltwater_abstract.html");
            entries.add("file:///android_asset/html/vapor_pressure_lowering_saltwater_abstract.html");
            entries.add("file:///android_asset/html/freezing_point_depression_salt_abstract.html");
            entries.add("file:///android_asset/html/capillary_action_on_paper_abstract.html");
            entries.add("file:///android_asset/html/ice_cube_melting_saltwater_vs_freshwater_abstract.html");
            entries.add("file:///android_asset/html/greenhouse_effect_abstract.html");
            entries.add("file:///android_asset/html/benard_marangoni_convection_abstract.html");
            entries.add("file:///android_asset/html/sunscreens_abstract.html");

            // Looked up only after create(), which installs the dialog's custom view.
            RecyclerView recyclerView = (RecyclerView)dialog.findViewById(R.id.cards_recycler_view);
            // Lays the cards out as a single vertical list.
            recyclerView.setLayoutManager(new LinearLayoutManager(activity));
            final CardRecyclerViewAdapter adapter = new CardRecyclerViewAdapter(activity, entries);
            adapter.setTapListener(new ItemSingleTapListener() {
                @Override
                public void onItemSingleTapped(View view, int position) {
                    String url = adapter.getItem(position);
                    url = url.substring(0, url.indexOf("_abstract.html")) + ".html";
                    activity.openDocument(url);
                }
            });
            recyclerView.setAdapter(adapter);

            // Works with DocumentWindow, whose show listener closes this dialog in turn, so
            // showing either window takes the other down.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    activity.suspendFrameProcessing();
                    activity.closeDocument();
                }
            });

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    activity.resumeFrameProcessing();
                }
            });

            // A cancel, such as the back key, also resumes frames.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    activity.resumeFrameProcessing();
                }
            });
        }
        // Shown after its listeners are set, so the first open also pauses frames. Later opens
        // reuse the same dialog, list and listeners.
        dialog.show();

        // Logs one group with the window name and the Open action on every call, including
        // reopens.
        activity.startLogGroup();
            activity.logProperty("Name", "Cards");
            activity.logSeparator();
            activity.logProperty("Action", "Open");
        activity.finishLogGroup();
    }
}
