/*
 * Builds the views for an expandable settings list from a list of group titles and a map from each
 * title to that group's child strings. The constructor stores the context, titles and map, and
 * every later call reads them by position: a group position picks a title, and the title picks the
 * child list. Group views are styled title rows. Child entries of the first group are split as
 * "title;value" and matched against localized setting titles to pick a text-pair, checkbox or
 * custom checkbox layout. Any other entry becomes a plain text row, and each child row comes from
 * one of four private builders that inflate a new layout.
 */
package com.honeywell.swiftdecoderwedge.utils.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.honeywell.swiftdecoderwedge.R;

import java.util.HashMap;
import java.util.List;

/**
 * Adapter class for building expandable lists in app settings
 */
public final class SettingsExpandableAdapter extends BaseExpandableListAdapter {

    /**
     * Used for resource strings, colors, dimensions, font assets and the layout inflater.
     */
    private Context context;
    /**
     * Group titles in display order; a group position is an index into this list.
     */
    private List<String> items;
    /**
     * Keyed by group title; every title in items must be a key here, since child lookups go
     * through the title.
     */
    private HashMap<String, List<String>> childrenMap;

    public SettingsExpandableAdapter(Context context, List<String> items, HashMap<String, List<String>> subElements) {
        this.context = context;
        this.items = items;
        this.childrenMap = subElements;
    }

    @Override
    public Object getChild(int parentPos, int childPos) {
        // Resolves the group position to its title, then takes the child at childPos from that
        // title's list.
        return this.childrenMap.get(this.items.get(parentPos)).get(childPos);
    }

    @Override
    public long getChildId(int parentPos, int childPos) {
        // The id is only the child's index within its group, so it is not unique across groups.
        return childPos;
    }

    @Override
    public View getChildView(final int parentPos, int childPos, boolean isLastChild, View convertView, ViewGroup parent) {
        // Map values are String lists, so the child entry is a String.
        final String childrenElement = (String)getChild(parentPos, childPos);
        String elementToShow;
        String [] splitString;

        // Only the first group holds typed "title;value" settings; every other group shows its raw
        // strings.
        switch (parentPos) {
            case 0:
                elementToShow = childrenElement;
                // Entries of the first group are "title;value"
                splitString = elementToShow.split(";");
                // When an entry has no ';', the value stays the text "null". For example "Scan"
                // splits to ["Scan"] and value is "null", while "Scan;Fast" gives "Fast".
                String value = "null";
                if (splitString.length >= 2) {
                    value = splitString[1];
                }
                // Titles are compared with resource strings, so matching follows the device's
                // current locale.
                if (splitString[0].equals(context.getResources().getString(R.string.preferences_FILL_MODE_ON_DECODE_title))) {
                    return setChildTwoContainerTemplate(
                        splitString[0],
                        splitString[1]
                    );
                } else if (splitString[0].equals(context.getResources().getString(R.string.preferences_BATCH_COUNT_title))) {
                    return setChildTwoContainerTemplate(
                        splitString[0],
                        splitString[1]
                    );
                } else if (splitString[0].equals(context.getResources().getString(R.string.preferences_BATCH_SELECTION_title))) {
                    // Batch selection is the one setting shown as a plain checkbox, checked only
                    // when its value is exactly "true".
                    return setChildCheckBoxTemplate(
                        splitString[0],
                        splitString[1]
                    );
                } else if (splitString[0].equals(context.getResources().getString(R.string.preferences_BEEP_ON_DECODE_title))) {
                    return setChildTwoContainerTemplate(
                        splitString[0],
                        splitString[1]
                    );
                } else if (splitString[0].equals(context.getResources().getString(R.string.preference_FLASH_LIGHT_ON_DECODE_title))) {
                    return setChildTwoContainerTemplate(
                        splitString[0],
                        splitString[1]
                    );
                } else if (splitString[0].equals(context.getResources().getString(R.string.preferences_INPUT_METHOD_title))) {
                    return setChildTwoContainerTemplate(
                        splitString[0],
                        splitString[1]
                    );
                } else if (splitString[0].equals(context.getResources().getString(R.string.preferences_INTELLIGENT_SCAN_DECODE_title))) {
                    // Intelligent scan gets the defaulted value, so a missing value yields an
                    // unchecked box with no extra text.
                    return setChildCustomCheckBoxTemplate(
                        splitString[0],
                        value
                    );
                } else {
                    // An unrecognized title in the first group is shown as the whole unsplit
                    // entry, ';' included.
                    return setChildTemplate(childrenElement);
                }

            default:
                // Other groups are not parsed; each string is shown as it is.
                return setChildTemplate(childrenElement);
        }
    }

    @Override
    public int getChildrenCount(int parentPos) {
        // The child count comes from the title's list, so it changes if that list is changed.
        return this.childrenMap.get(this.items.get(parentPos)).size();
    }

    @Override
    public Object getGroup(int parentPos) {
        return this.items.get(parentPos);
    }

    @Override
    public int getGroupCount() {
        return this.items.size();
    }

    @Override
    public long getGroupId(int parentPos) {
        // The group id is its position, matching hasStableIds returning false.
        return parentPos;
    }

    @Override
    public View getGroupView(int parentPos, boolean isExpanded, View convertView, ViewGroup parent) {
        String itemName = (String)getGroup(parentPos);
        // Group rows reuse a recycled view when one is passed in; only the text and styling are
        // reapplied.
        if (convertView == null){
            final LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a null root, layout parameters from the XML root are not applied against the
            // parent.
            convertView = inflater.inflate(R.layout.expandable_view_list_group, null);
        }
        TextView textView = (TextView) convertView.findViewById(R.id.expandable_view_list_title);
        // The font is loaded from assets on every call, for groups and children alike.
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/honeywell_sanstt_medium.ttf");
        textView.setTypeface(typeface);
        textView.setTextColor(context.getResources().getColor(R.color.colorBlue));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimension(R.dimen.setup_list_view_text_size));

        textView.setText(itemName);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are derived from positions, so they change when items move.
        return false;
    }

    @Override
    public boolean isChildSelectable(int parentPos, int childPos) {
        // Every child row can be selected, whatever its layout.
        return true;
    }

    /**
     * Builds a single-text row in the dark setup color and list text size with the asset font.
     */
    private View setChildTemplate(String childText) {

        View listChildLayout;
        final LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        listChildLayout = inflater.inflate(R.layout.expandable_view_list_item, null);
        TextView expandedTextView = (TextView) listChildLayout.findViewById(R.id.expandable_view_expanded_list_item);


        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/honeywell_sanstt_medium.ttf");
        expandedTextView.setTypeface(typeface);

        expandedTextView.setTextColor(this.context.getResources().getColor(R.color.setup_text_dark));

        expandedTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                this.context.getResources().getDimension(R.dimen.setup_list_view_text_size));

        expandedTextView.setText(childText);

        return listChildLayout;
    }

    /**
     * The label gets the asset font, color and size, while the value text gets only a color and
     * otherwise keeps the layout's defaults.
     */
    private View setChildTwoContainerTemplate(String textFirst, String textSecond) {

        View listChildLayout;
        final LayoutInflater layoutInflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        listChildLayout = layoutInflater.inflate(R.layout.expandable_view_list_item_text_value, null);
        final TextView expandableViewExpandedListItemFirst = (TextView) listChildLayout.findViewById(R.id.expandable_view_expanded_list_item);
        final TextView expandableViewExpandedItemSecond = (TextView) listChildLayout.findViewById(R.id.expandable_view_expanded_list_item_value);

        Typeface typeface = Typeface.createFromAsset(this.context.getAssets(), "fonts/honeywell_sanstt_medium.ttf");

        expandableViewExpandedListItemFirst.setTypeface(typeface);
        expandableViewExpandedListItemFirst.setTextColor(this.context.getResources().getColor(R.color.setup_text_dark));

        expandableViewExpandedItemSecond.setTextColor(this.context.getResources().getColor(R.color.keyboard_text_on_top_key));
        expandableViewExpandedListItemFirst.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                this.context.getResources().getDimension(R.dimen.setup_list_view_text_size));

        expandableViewExpandedListItemFirst.setText(textFirst);
        expandableViewExpandedItemSecond.setText(textSecond);

        return listChildLayout;
    }

    /**
     * The checkbox is read-only. Only the exact lowercase string "true" checks it; "True" or any
     * other text leaves it unchecked.
     */
    private View setChildCheckBoxTemplate(String textFirst, String textSecond) {
        View listChildLayout;

        final LayoutInflater layoutInflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        listChildLayout = layoutInflater.inflate(R.layout.expandable_view_list_item_bool_value, null);

        final TextView expandableViewExpandedListItem = (TextView) listChildLayout.findViewById(R.id.expandable_view_expanded_list_item);
        final CheckBox expandableViewExpandedItemSecond = (CheckBox) listChildLayout.findViewById(R.id.expandable_view_expanded_list_item_value);

        Typeface typeface = Typeface.createFromAsset(this.context.getAssets(), "fonts/honeywell_sanstt_medium.ttf");

        expandableViewExpandedListItem.setTypeface(typeface);
        expandableViewExpandedListItem.setTextColor(this.context.getResources().getColor(R.color.setup_text_dark));

        expandableViewExpandedItemSecond.setTextColor(this.context.getResources().getColor(R.color.keyboard_text_on_top_key));
        expandableViewExpandedListItem.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                this.context.getResources().getDimension(R.dimen.setup_list_view_text_size));

        expandableViewExpandedListItem.setText(textFirst);

        if(textSecond.equals("true")){
            expandableViewExpandedItemSecond.setChecked(true);
        } else {
            expandableViewExpandedItemSecond.setChecked(false);
        }

        // Disabling the checkbox makes it show the stored setting without letting the user toggle
        // it here.
        expandableViewExpandedItemSecond.setEnabled(false);
        return listChildLayout;
    }

    /**
     * Shows a read-only checkbox that is checked for any value other than the text "null", plus a
     * second text that shows the value when checked. For example, value "Fast" gives a checked box
     * with "Fast" beside it, and value "null" gives an unchecked box with that text left as set in
     * the layout.
     */
    private View setChildCustomCheckBoxTemplate(String item, String value) {
        View listChildLayout;
        final LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        listChildLayout = inflater.inflate(R.layout.expandable_view_list_item_custom_bool_value, null);

        final TextView expandableViewBoolValueItem = (TextView) listChildLayout.findViewById(R.id.expandable_view_expanded_list_item);
        final CheckBox expandableViewBoolValue = (CheckBox) listChildLayout.findViewById(R.id.expandable_view_expanded_list_item_value);
        final TextView expandableViewBoolValueText = (TextView) listChildLayout.findViewById(R.id.expandable_view_expanded_list_item_value_2);

        Typeface typeface = Typeface.createFromAsset(this.context.getAssets(), "fonts/honeywell_sanstt_medium.ttf");

        expandableViewBoolValueItem.setTypeface(typeface);
        expandableViewBoolValueItem.setTextColor(this.context.getResources().getColor(R.color.setup_text_dark));

        expandableViewBoolValue.setTextColor(this.context.getResources().getColor(R.color.keyboard_text_on_top_key));

        expandableViewBoolValueText.setTextColor(this.context.getResources().getColor(R.color.keyboard_text_on_top_key));
        expandableViewBoolValueItem.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                this.context.getResources().getDimension(R.dimen.setup_list_view_text_size));

        expandableViewBoolValueItem.setText(item);

        // The "null" text comes from the default in getChildView, so an absent value reads as off.
        if(value.equals("null")) {
            expandableViewBoolValue.setChecked(false);
        } else {
            expandableViewBoolValue.setChecked(true);
        }
        expandableViewBoolValue.setEnabled(false);

        // The box's state is read back to decide whether the value text is set, so this follows
        // the choice made just above.
        if(expandableViewBoolValue.isChecked()) {
            expandableViewBoolValueText.setText(value);
        }

        return listChildLayout;
    }
}
