/*
 * Shows a list of countries with flags and lets the user narrow it by a typed name prefix or jump
 * through a side letter index. A tap returns the chosen country's code as the "CountryCode" result
 * and closes the screen. CountryAdapter keeps names, flag ids and codes in parallel arrays that
 * share one index. The side index is built from the adapter's names and drawn on the first
 * pre-draw pass. Touches on it go to updateScrollText through the static touch coordinates, which
 * the touch listener and GestureListener both update.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.customview.CustomLinearLayout;
import com.elvalio.mobiledialer.inaani_pro.R;

import java.util.ArrayList;
import java.util.Arrays;

public class CountrySelectionActivity extends Activity {

    /**
     * This static flag is reset in every onCreate and cleared by the first pre-draw callback, so
     * the side index is populated once per creation. Because it is static, all instances share it.
     */
    public static boolean initialDrawPending = true;
    private CustomLinearLayout sideIndex = null;
    private ViewTreeObserver treeObserver = null;
    private RelativeLayout mainWindow = null;
    /**
     * Each entry holds its label string in [0] and a list position in [1], as updateScrollText
     * reads them.
     */
    private ArrayList<Object[]> indexItems = null;
    private TextView scrollText = null;
    /**
     * These are static and shared. The touch listener sets them to the event position, onScroll
     * shifts them by scroll distances, and updateScrollText reads touchY.
     */
    private static float touchX, touchY;
    private GestureDetector gestureDetector;
    private ListView countryList;
    private CountryAdapter adapter;
    private EditText searchEditText;
    private String[] countryNames;
    private String[] countryCodes;
    private int[] flagIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The value is set here because a previous instance may have left the static flag false.
        initialDrawPending = true;
        // Android requires window features to be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_country_selection);

        mainWindow = (RelativeLayout) findViewById(R.id.main_window);
        sideIndex = (CustomLinearLayout) findViewById(R.id.side_index);
        scrollText = (TextView) findViewById(R.id.scroll_text);
        searchEditText = (EditText) findViewById(R.id.country_search_edittext);
        countryList = (ListView) findViewById(R.id.country_list);

        // These extras optionally limit the list. If the names are missing or empty, the full
        // CountryList list is shown.
        final String[] sp_countries = getIntent().getStringArrayExtra("country_names");
        final String[] sp_codes = getIntent().getStringArrayExtra("country_codes");

        // When names are given, sp_codes must be non-null and at least as long as sp_countries, or
        // the lookup below throws.
        if (sp_countries != null && sp_countries.length != 0) {
            countryNames = sp_countries;
            countryCodes = sp_codes;

            // Flags are found by code, so flagIds[i] matches countryNames[i] by index.
            flagIds = new int[countryNames.length];
            for (int i = 0; i < countryNames.length; i++) {
                int countryIndex;
                // A linear search. If no code matches, countryIndex ends equal to
                // CountryList.countryCodes.length.
                for (countryIndex = 0; countryIndex < CountryList.countryCodes.length; countryIndex++) {
                    // The comparison is exact and case-sensitive.
                    if (sp_codes[i].equals(CountryList.countryCodes[countryIndex])) {
                        break;
                    }
                }

                // No match, or an index past CountryList.countryFlags, gives flag id 0.
                if (countryIndex >= 0 && countryIndex < CountryList.countryFlags.length) {
                    flagIds[i] = CountryList.countryFlags[countryIndex];
                } else {
                    flagIds[i] = 0;
                }
            }
            // The adapter keeps references to these arrays rather than copies.
            adapter = new CountryAdapter(countryNames, flagIds, countryCodes);
        } else {
            adapter = new CountryAdapter(CountryList.countryNames, CountryList.countryFlags, CountryList.countryCodes);
        }

        countryList.setAdapter(adapter);

        // The index is built from the names the list shows, the full CountryList.countryNames or
        // a limited list passed in.
        indexItems = sideIndex.buildIndexFromList(new ArrayList<>(Arrays.asList(adapter.names)));
        // indexItems is kept for hit-testing touches, while the pre-draw callback builds a fresh
        // list to draw.
        treeObserver = mainWindow.getViewTreeObserver();

        // This runs before every frame; the flag limits the work to the first frame, and returning
        // true lets drawing go ahead.
        treeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (CountrySelectionActivity.initialDrawPending) {
                    CountrySelectionActivity.initialDrawPending = false;
                    sideIndex.populateSideIndex(sideIndex.buildIndexFromList(new ArrayList<>(Arrays.asList(adapter.names))));
                    scrollText.setVisibility(View.INVISIBLE);
                }

                return true;
            }
        });

        gestureDetector = new GestureDetector(this, new GestureListener());

        // Records the raw touch position, updates the letter bubble, hides it on ACTION_UP, then
        // passes the event to gestureDetector so drags reach onScroll.
        sideIndex.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchX = event.getX();
                touchY = event.getY();

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                }

                updateScrollText();
                if (event.getAction() == MotionEvent.ACTION_UP){
                    scrollText.setVisibility(View.INVISIBLE);
                }

                // On ACTION_DOWN this returns onDown's true, which keeps the rest of the gesture
                // coming to this view.
                return (gestureDetector.onTouchEvent(event));
            }
        });

        countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent returnIntent = new Intent();

                // getItem returns the code. The adapter read here is the one currently set, which
                // may be a filtered one, so the position refers to the filtered rows.
                returnIntent.putExtra("CountryCode", (String) countryList.getAdapter().getItem(position));
                setResult(RESULT_OK, returnIntent);

                finish();
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // All three lists are appended together, so they stay aligned by index.
                ArrayList<String> ls_sp_countries = new ArrayList<String>();
                ArrayList<Integer> ln_sp_country_drawable_id = new ArrayList<Integer>();
                ArrayList<String> ls_sp_country_codes = new ArrayList<String>();
                int count_key = searchEditText.getText().length();
                // The side index's positions come from the unfiltered names, so it is hidden while
                // a filter is active.
                if (count_key > 0){
                    sideIndex.setVisibility(View.GONE);
                }else if (count_key == 0){
                    sideIndex.setVisibility(View.VISIBLE);
                }

                ls_sp_countries.clear();
                ln_sp_country_drawable_id.clear();
                ls_sp_country_codes.clear();

                // Filtering runs over the list the screen was opened with: the full CountryList
                // arrays, or the list passed in through the extras.
                for (int i=0; i<adapter.names.length; i++){
                    // Names shorter than the typed text are skipped, so subSequence cannot run
                    // past the end. The match is a case-insensitive prefix: "ca" matches "Canada".
                    // Empty text matches every name, which restores the full list.
                    if (count_key <= adapter.names[i].length()) {
                        if (searchEditText.getText().toString().equalsIgnoreCase(
                                (String) adapter.names[i].subSequence(0, count_key))) {

                            ls_sp_countries.add(adapter.names[i]);
                            ln_sp_country_drawable_id.add(adapter.flagIds[i]);
                            ls_sp_country_codes.add(adapter.codes[i]);
                        }
                    }
                }

                // A new adapter is made for each change while adapter itself is left unchanged.
                // Each filter therefore starts from the full starting list rather than the
                // previous result.
                countryList.setAdapter(new CountryAdapter(ls_sp_countries, ln_sp_country_drawable_id, ls_sp_country_codes));
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * Keeps the touch coordinates following a drag on the side index.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent arg0) {

            // Returning true marks the down event as handled.
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            // GestureDetector gives the distance as previous position minus current, so
            // subtracting it moves the coordinates along with the finger.
            CountrySelectionActivity.touchX -= distanceX;
            CountrySelectionActivity.touchY -= distanceY;

            // Coordinates above or left of the view leave the bubble and list as they are.
            if (CountrySelectionActivity.touchX >= 0 && CountrySelectionActivity.touchY >= 0) {
                updateScrollText();
            }
            if (e1.getAction() == MotionEvent.ACTION_UP || e2.getAction() == MotionEvent.ACTION_UP) {
                scrollText.setVisibility(View.INVISIBLE);
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    // Maps the touch position on the side index to an index entry and scrolls the list to it.
    public void updateScrollText(){

        // An empty index returns here, so get() below always has an entry.
        if (indexItems.size() <= 0) {
            return;
        }

        double indexHeight = (double) sideIndex.getHeight();
        // The index height is split evenly among the entries. Example: a height of 520 px with 26
        // entries gives 20 px each, so touchY 65 gives 3.25, truncated to 3. A touchY past the
        // bottom is clamped to the last entry, and a negative one is clamped to 0.
        int itemPosition = (int) (CountrySelectionActivity.touchY / (indexHeight / (double) indexItems.size()));

        if (itemPosition >= indexItems.size()) {
            itemPosition = indexItems.size() - 1;
            Log.d("itemPosition converted", "" + itemPosition);
        }

        if (itemPosition < 0) {
            itemPosition = 0;
            Log.d("itemPosition converted", "0");
        }
        Log.d("Index Item Position", "" + itemPosition);
        Object[] obj = indexItems.get(itemPosition);
        String alphabet = (String) obj[0];

        scrollText.setVisibility(View.VISIBLE);
        scrollText.setText(alphabet);

        // obj[1] goes through toString and parseInt, so a non-numeric value throws
        // NumberFormatException.
        int listViewPositionToScroll = Integer.parseInt(obj[1].toString());

        if (listViewPositionToScroll < 0) {
            listViewPositionToScroll = 0;
        }

        // The list scrolls on whichever adapter is currently set.
        countryList.setSelection(listViewPositionToScroll);
    }

    /**
     * Caches a row's subviews in its tag, so findViewById runs only when a row is inflated.
     */
    private static class ViewHolder {
        TextView countryName;
        ImageView flagImage;
    }

    /**
     * Rows come from three parallel arrays: names give the text, flagIds give the image resource,
     * and codes are returned by getItem.
     */
    private class CountryAdapter extends BaseAdapter {
        private String[] names;
        private int[] flagIds;
        private String[] codes;

        public CountryAdapter(String[] names, int[] flagIds, String[] codes) {
            this.names = names;
            this.flagIds = flagIds;
            this.codes = codes;
        }

        /**
         * Copies the lists into arrays, sized by names. flagIds and codes must be at least as long
         * as names, and a null flag id fails when it is unboxed.
         */
        public CountryAdapter(ArrayList<String> names, ArrayList<Integer> flagIds, ArrayList<String> codes) {
            this.names = new String[names.size()];
            this.flagIds = new int[flagIds.size()];
            this.codes = new String[codes.size()];

            for(int i = 0; i < names.size(); i++) {
                this.names[i] = names.get(i);
                this.flagIds[i] = flagIds.get(i);
                this.codes[i] = codes.get(i);
            }
        }

        @Override
        public int getCount() {
            return names.length;
        }

        @Override
        public Object getItem(int position) {
            return codes[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder viewHolder;

            if(view == null) {
                // A new row is inflated only when the list has no recycled view to give.
                view = getLayoutInflater().inflate(R.layout.country_list_row_layout, null);

                viewHolder = new ViewHolder();

                viewHolder.countryName = (TextView) view.findViewById(R.id.country_name_textview);
                viewHolder.flagImage = (ImageView) view.findViewById(R.id.country_flag_imageview);

                view.setTag(viewHolder);
            } else {
                // A recycled row reuses the holder stored in its tag.
                viewHolder = (ViewHolder) view.getTag();
            }

            String countryName = names[position];
            viewHolder.countryName.setText(countryName);

            int flagId = flagIds[position];
            viewHolder.flagImage.setImageResource(flagId);

            return view;
        }
    }
}
