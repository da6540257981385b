/*
 * Shows one phone contact: its name, its photo as the parallax header, a favourite star and a list
 * of its phone numbers, where each row can start a call, SMS or IMS by local broadcast to the
 * dialer GUI. The contact comes either from a bundle read in onCreateView (the arguments or the
 * saved "dataKey" state) or later through showContact. Both paths set name and contactId and then
 * fill the same views. onCreateView must run first, because showContact, loadPhoto and
 * updateFavouriteIcon use the views it finds. The field number is shared: adapter rows and their
 * click handlers write digit-only numbers into it, and onClick reads it.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.database.ContactNumber;
import app.database.DialerDatabase;
import app.misc.util.MiscUtils;

import com.elvalio.itelmobiledialer.customview.ParallaxScrollView;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.mobiledialer.inaani_pro.R;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public class ShowDetailsFragment extends Fragment implements View.OnClickListener {

    /**
     * Static, so shared by every instance: true when neither getArguments() nor the saved state gave
     * onCreateView a bundle.
     */
    public static boolean hasNoArgs;
    /**
     * Static flag that showContact sets to true whenever a contact is pushed in directly rather
     * than through a bundle.
     */
    public static boolean argsSet;
    ParallaxScrollView scrollView;
    private ImageView contactImage;

    private ListView numberList;
    private TextView nameView;
    private View rootView;
    private ImageButton favButton = null;
    private ImageButton editButton = null;
    private String name = null;
    /**
     * Null until a bundle or showContact supplies an id; -1 when that bundle has no "_id" entry.
     */
    private Long contactId = null;
    private Bundle arguments;
    private LinearLayout optionsLayout = null;
    private ImageButton callButton = null;
    private ImageButton smsButton = null;
    private ImageButton imsButton = null;
    /**
     * Written by each getView call and by the row click handlers, and read by onClick for the
     * option buttons.
     */
    private String number = "";
    /**
     * Last bitmap that loadPhoto decoded, or null when none was found.
     */
    private Bitmap photo = null;

    private BroadcastReceiver dialpadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    /**
     * Asks ContactUtils whether contactId is starred; "" + contactId turns the Long into text, so
     * 42 becomes "42". Any exception is logged and leaves isFavourite false, so the star shows as
     * off.
     */
    private void updateFavouriteIcon() {
        boolean isFavourite = false;
        try {
          isFavourite = ContactUtils.isFavourite(getActivity(), "" + contactId);
        } catch (Exception e) {
            Log.e("ShowDetailsActivity", MiscUtils.newBuilder("Could not load favourite data. cause (" + e.getMessage() + ")").toString());
        }
        if (isFavourite) {
            favButton.setBackgroundResource(android.R.drawable.btn_star_big_on);
        } else {
            favButton.setBackgroundResource(android.R.drawable.btn_star_big_off);
        }
    }

    /**
     * The type passed in this file is "startcall", "startsms" or "startims", and the value is a
     * phone number. The intent goes through LocalBroadcastManager, so only receivers inside this
     * app get it.
     */
    private void sendDialerIntent(String type, String value) {
        Intent intent = MiscUtils.buildIntent("com.elvalio.itelmobiledialer.dialerguiintent", type, value);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Looks up a photo only for non-negative ids; contactImage shows the placeholder when nothing
     * decodes, and it is attached as the header image either way.
     */
    private void loadPhoto() {
        Context mContext = getActivity();
        Bitmap photo = null;
        // Negative ids, such as the -1 default for a bundle without "_id", skip the provider
        // lookup and get the placeholder image.
        if (contactId >= 0) {
            Uri uri = ContactUtils.getPhotoUri(mContext, contactId);
            if (uri != null) {
                BufferedInputStream input = null;
                try {
                    input = new BufferedInputStream(mContext.getContentResolver().openInputStream(uri));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                photo = BitmapFactory.decodeStream(input);
            }

        }
        // Copies the local result into the field, so the field goes back to null when this contact
        // has no photo.
        this.photo = photo;


        if (photo != null) {
            contactImage.setImageBitmap(photo);
        } else {
            contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
        }
        // onCreateView finds scrollView only when it had a bundle, so a contact shown later
        // through showContact finds it here instead.
        if (scrollView == null) {
        scrollView = (ParallaxScrollView) rootView.findViewById(R.id.scrollView);
        }
            scrollView.setHeaderImage(contactImage);

    }

    /**
     * Displays a contact on an already created view and keeps data as arguments, so that
     * onSaveInstanceState stores this contact. It fills the same views as the bundle branch of
     * onCreateView.
     */
    public void showContact(Bundle data) {
        argsSet = true;
        arguments = data;
        name = arguments.getString("name");
        contactId = arguments.getLong("_id", -1);
        updateFavouriteIcon();
        Context mContext = getActivity();
        // Fetches the contact's numbers as ContactNumber items; NumberAdapter draws each one with
        // the phonebook_number_row layout.
        ArrayList<ContactNumber> infos = ContactUtils.getPhoneNumbers(mContext, "" + contactId);
        nameView.setText(name);
        numberList.setAdapter(new NumberAdapter(mContext, R.layout.phonebook_number_row, infos));

        loadPhoto();
    }

    @Override
    @SuppressLint("NewApi")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.phonebook_show_details, container, false);
        // check its arguments

        Bundle args;
        // getArguments() wins; otherwise the "dataKey" bundle that onSaveInstanceState stores is used, so a restored fragment
        // shows the same contact.
        if (getArguments() != null) {
            args = getArguments();
        } else if (savedInstanceState != null) {
            args = savedInstanceState.getBundle("dataKey");
        } else {
            args = null;
        }

        // Static, so the fragment whose view was created most recently decides the value.
        hasNoArgs = (args == null);
        if (!hasNoArgs) {
            // Keeping the bundle lets onSaveInstanceState write it back under "dataKey" for the
            // next restore.
            arguments = args;
            name = arguments.getString("name");
            contactId = arguments.getLong("_id", -1);
        }

        optionsLayout = (LinearLayout) rootView.findViewById(R.id.show_options_layout);
        callButton = (ImageButton) optionsLayout.findViewById(R.id.call_button);
        callButton.setOnClickListener(this);

        smsButton = (ImageButton) optionsLayout.findViewById(R.id.sms_button);
        smsButton.setOnClickListener(this);

        imsButton = (ImageButton) optionsLayout.findViewById(R.id.ims_button);
        imsButton.setOnClickListener(this);

        // The options bar starts hidden, and onClick hides it again after each action.
        optionsLayout.setVisibility(View.GONE);

        // Registered here and unregistered in onDestroy(); unregistering needs this same receiver
        // instance.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(dialpadReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));



        // find views

        nameView = (TextView) rootView.findViewById(R.id.display_name);
        numberList = (ListView) rootView.findViewById(R.id.phoneno);
        favButton = (ImageButton) rootView.findViewById(R.id.fav);
        editButton = (ImageButton) rootView.findViewById(R.id.edit);


        // Toggles the star: reads the current state, then builds one update that sets STARRED to
        // "1" or "0" on the Contacts row whose _ID equals contactId, and applies it as a batch. A
        // failed batch is only printed. Re-reading afterwards makes the icon show the state the
        // provider actually holds.
        favButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                if (!ContactUtils.isFavourite(getActivity(), "" + contactId)) {
                    ops.add(ContentProviderOperation
                            .newUpdate(ContactsContract.Contacts.CONTENT_URI)
                            .withSelection(
                                    ContactsContract.Contacts._ID + "=?",
                                    new String[]{String.valueOf(contactId)})
                            .withValue(ContactsContract.Contacts.STARRED, "1")
                            .build());
                    Log.d("Favourite", "Adding");
                } else {
                    ops.add(ContentProviderOperation
                            .newUpdate(ContactsContract.Contacts.CONTENT_URI)
                            .withSelection(
                                    ContactsContract.Contacts._ID + "=?",
                                    new String[]{String.valueOf(contactId)})
                            .withValue(ContactsContract.Contacts.STARRED, "0")
                            .build());
                    Log.d("Favourite", "Removing");
                }
                try {
                    getActivity().getContentResolver()
                            .applyBatch(ContactsContract.AUTHORITY, ops);
                    Log.d("Status", "Successfull");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                updateFavouriteIcon();

            }
        });
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No contact is shown before showContact, so there is none to edit.
                if (contactId == null) return;
                Intent intent = new Intent(Intent.ACTION_EDIT);
                intent.setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId));
                startActivity(intent);
            }
        });

        contactImage = (ImageView) rootView.findViewById(R.id.contact_image);

        // The photo is loaded first so the header image is attached before the name and number
        // list are filled below.
        if (!hasNoArgs) {

            scrollView = (ParallaxScrollView) rootView.findViewById(R.id.scrollView);
            loadPhoto();
        }

        if (!hasNoArgs) {

            // This repeats the work of showContact for a contact given by bundle, but without
            // setting argsSet.
            updateFavouriteIcon();
            Context mContext = getActivity();

            ArrayList<ContactNumber> infos = ContactUtils.getPhoneNumbers(mContext, "" + contactId);
            nameView.setText(name);
            numberList.setAdapter(new NumberAdapter(mContext, R.layout.phonebook_number_row, infos));
        }
        // return
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreateView; it must pass the same dialpadReceiver
        // instance.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dialpadReceiver);

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is stored when no contact was given, so a restored fragment then finds no
        // "dataKey" and shows an empty view.
        if (arguments != null)
            outState.putBundle("dataKey", arguments);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public void onCall(View v) {

    }

    /**
     * Handles the three option-bar buttons. It strips every non-digit from the shared number, so
     * "+1 (555) 010-2000" becomes "15550102000", sends the matching type and hides the bar. Any
     * other view id sends nothing but still hides the bar.
     */
    @Override
    public void onClick(View view) {

        number = number.replaceAll("\\D", "");

        switch (view.getId()) {
            case R.id.call_button:
                sendDialerIntent("startcall", number);
                Log.d("Call", number);
                break;
            case R.id.sms_button:
                sendDialerIntent("startsms", number);
                Log.d("Call", number);
                break;
            case R.id.ims_button:
                sendDialerIntent("startims", number);
                Log.d("Call", number);
                break;
        }
        optionsLayout.setVisibility(View.GONE);

    }

    public void onSMS(View v) {

    }

    public void onChat(View v) {

    }


    /**
     * Caches a row's views in its tag, so a recycled row skips findViewById. number holds the raw,
     * unstripped number of the item currently bound to the row.
     */
    static class NumberRowHolder {
        TextView numberView;
        TextView typeView;
        ImageView callFreeIcon;
        ImageButton smsButton, imsButton;
        View dividerOne, dividerTwo;
        String number;
    }

    /**
     * Binds ContactNumber items to rows. It shows the number and its type, shows or hides the SMS
     * and IMS buttons by registration and subscriber state, and wires the row and its buttons to
     * send dialer intents.
     */
    private class NumberAdapter extends ArrayAdapter<ContactNumber> {

        public NumberAdapter(Context context, int resourceId, ArrayList<ContactNumber> infos) {
            super(context, resourceId, infos);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            NumberRowHolder holder;
            View view = convertView;
            // A null convertView means a fresh row, which is inflated and given a new holder.
            // Otherwise the holder comes back from the recycled view's tag.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                view = inflater.inflate(R.layout.phonebook_number_row, parent, false);
                holder = new NumberRowHolder();
                holder.numberView = (TextView) view.findViewById(R.id.number);
                holder.typeView = (TextView) view.findViewById(R.id.type);
                holder.callFreeIcon = (ImageView) view.findViewById(R.id.callfree);
                holder.smsButton = (ImageButton) view.findViewById(R.id.sms_button);
                holder.imsButton = (ImageButton) view.findViewById(R.id.ims_button);
                holder.dividerOne = view.findViewById(R.id.divider_one);
                holder.dividerTwo = view.findViewById(R.id.divider_two);
                view.setTag(holder);
            } else {
                holder = (NumberRowHolder) view.getTag();
            }
            holder.number = getItem(position).number;
            holder.numberView.setText(getItem(position).number);
            holder.typeView.setText(getItem(position).type);

            // The IMS button, the subscriber icon and the second divider appear only when
            // SIPProvider.registered is true and DialerDatabase says the digit-only number is a
            // subscriber.
            if (SIPProvider.registered && DialerDatabase.getInstance(getActivity()).isSubscriber(holder.number
                    .replaceAll("\\D", ""))) {
                holder.callFreeIcon.setImageResource(R.drawable.ic_phonebook_inaani);
                holder.imsButton.setVisibility(View.VISIBLE);
                holder.dividerTwo.setVisibility(View.VISIBLE);
            } else {
                holder.callFreeIcon
                        .setImageResource(R.drawable.ic_phonebook_transparent);
                holder.imsButton.setVisibility(View.GONE);
                holder.dividerTwo.setVisibility(View.GONE);
            }

            // SMS visibility does not depend on the number, only on registration and the SMS flag
            // of SIPProvider.getStunInfo(), so every row agrees.
            if (SIPProvider.registered && SIPProvider.getStunInfo().SMS) {
                holder.smsButton.setVisibility(View.VISIBLE);
                holder.dividerOne.setVisibility(View.VISIBLE);
            } else {
                holder.smsButton.setVisibility(View.GONE);
                holder.dividerOne.setVisibility(View.GONE);
            }

            // Each bind overwrites the shared number with this row's digits, so after a list draw
            // it holds the last row bound.
            number = holder.number.replaceAll("\\D", "");

            // the row's own number, since the buttons carry no tag
            final NumberRowHolder rowHolder = holder;

            // Listeners are set again on every bind because recycled rows change items. rowHolder
            // makes each click read the number of the item currently bound.
            holder.imsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    number = rowHolder.number.replaceAll("\\D", "");

                    // IMS and calls use the number returned by resolveNumber; SMS sends the bare
                    // digits.
                    sendDialerIntent("startims", DialerDatabase.getInstance(getActivity()).resolveNumber(number));
                }
            });

            holder.smsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    number = rowHolder.number.replaceAll("\\D", "");

                    sendDialerIntent("startsms", number);
                }
            });

            // The row click reads the holder from the view's tag, which is the same object as
            // rowHolder because setTag stored it. Like IMS, it resolves the digits through
            // DialerDatabase before sending "startcall".
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    NumberRowHolder viewHolder = (NumberRowHolder) v.getTag();
                    number = viewHolder.number
                            .replaceAll("\\D", "");
                    sendDialerIntent("startcall", DialerDatabase.getInstance(getActivity()).resolveNumber(number));
                }
            });
            return view;
        }
    }

}
