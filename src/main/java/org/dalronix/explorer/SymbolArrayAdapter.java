/*
 * Adapts an array of symbol codes for a spinner, rendering each entry in both the closed and
 * drop-down views as a new SymbolView showing that code.
 */
package org.dalronix.explorer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

class SymbolArrayAdapter extends ArrayAdapter<Integer> {
    private Integer[] symbols;

    public SymbolArrayAdapter(Context context, Integer[] symbols) {
        super(context, android.R.layout.simple_spinner_item, symbols);
        this.symbols = symbols;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getSymbolForPosition(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getSymbolForPosition(position);
    }

    private View getSymbolForPosition(int position) {
        SymbolView symbol = new SymbolView(getContext());
        symbol.setSymbol(symbols[position]);
        // Each row is 60 pixels high; convertView is ignored, so every call builds a fresh view.
        symbol.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 60));
        return symbol;
    }
}
