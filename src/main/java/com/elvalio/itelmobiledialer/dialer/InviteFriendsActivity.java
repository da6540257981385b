package com.elvalio.itelmobiledialer.dialer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.elvalio.mobiledialer.inaani_pro.R;

import java.util.Collection;
import java.util.HashSet;

/**
 * Invites friends: the device's contacts with a check box each; the SMS dialog (102) and the email
 * dialog (101) start with the numbers or addresses of the checked contacts, which can be edited
 * before sending.
 */
public class InviteFriendsActivity extends FragmentActivity {

    /**
     * The contact ids checked in the list; kept here so they outlive the list's fragment.
     */
    final Collection<Long> selectedIds = new HashSet<Long>();

    private EditText smsRecipients;
    private EditText emailRecipients;

    static class ContactViewHolder {
        long contactId;
        TextView name;
        CheckBox check;
    }

    /**
     * Rows of _ID and DISPLAY_NAME. Each row's view is tagged with its ContactViewHolder, which
     * ContactCheckListener finds as the check box's grandparent's tag.
     */
    static class ContactAdapter extends CursorAdapter {
        final Collection<Long> selectedIds;

        ContactAdapter(Context context, Collection<Long> selectedIds) {
            super(context, null, 0);
            this.selectedIds = selectedIds;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = LayoutInflater.from(context).inflate(R.layout.invite_friends_row, parent, false);
            ContactViewHolder holder = new ContactViewHolder();
            holder.name = (TextView) view.findViewById(R.id.contact_name);
            holder.check = (CheckBox) view.findViewById(R.id.contact_check);
            holder.check.setOnCheckedChangeListener(new ContactCheckListener(this));
            view.setTag(holder);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ContactViewHolder holder = (ContactViewHolder) view.getTag();
            // The id is set before the check state, so the listener files the change under this
            // row's contact.
            holder.contactId = cursor.getLong(0);
            holder.name.setText(cursor.getString(1));
            holder.check.setChecked(selectedIds.contains(holder.contactId));
        }
    }

    /**
     * The device's contacts, sorted by name.
     */
    public static class ContactsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
        private ContactAdapter adapter;

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            adapter = new ContactAdapter(getActivity(), ((InviteFriendsActivity) getActivity()).selectedIds);
            setListAdapter(adapter);
            new Handler().post(new ContactLoaderRunnable(this));
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            String[] projection = { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME };
            return new CursorLoader(getActivity(), ContactsContract.Contacts.CONTENT_URI, projection, null, null,
                    ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            adapter.swapCursor(data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            adapter.swapCursor(null);
        }
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.invite_sms:
                showDialog(102);
                break;
            case R.id.invite_email:
                showDialog(101);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invite_friends);

        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new InviteFriendsPagerAdapter(this, getSupportFragmentManager()));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 102: {
                smsRecipients = new EditText(this);
                smsRecipients.setInputType(InputType.TYPE_CLASS_PHONE);
                smsRecipients.setHint(R.string.hint_number);

                AlertDialog dialog = new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(R.string.invite_by_sms)
                        .setPositiveButton(R.string.send, new SendSmsClickListener(this, smsRecipients))
                        .setNegativeButton(R.string.cancel, new RemoveDialogClickListener(this))
                        .setOnCancelListener(new RemoveDialogCancelListener(this)).create();
                dialog.setView(smsRecipients, 10, 10, 10, 10);
                return dialog;
            }
            case 101: {
                emailRecipients = new EditText(this);
                emailRecipients.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                emailRecipients.setHint(R.string.email);

                AlertDialog dialog = new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(R.string.invite_by_email)
                        .setPositiveButton(R.string.send, new SendEmailClickListener(this, emailRecipients))
                        .setNegativeButton(R.string.cancel, null)
                        .setOnCancelListener(new InviteFriendsCancelListener(this)).create();
                dialog.setView(emailRecipients, 10, 10, 10, 10);
                return dialog;
            }
        }
        return null;
    }

    /**
     * Each time a dialog shows, its field gets the data of the contacts checked now.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 102) {
            smsRecipients.setText(selectedData(Phone.CONTENT_URI, Phone.NUMBER));
        } else if (id == 101) {
            emailRecipients.setText(selectedData(Email.CONTENT_URI, Email.ADDRESS));
        }
    }

    /**
     * The column's values in the data rows of the checked contacts, comma separated.
     */
    private String selectedData(Uri uri, String column) {
        if (selectedIds.isEmpty()) {
            return "";
        }
        String[] ids = new String[selectedIds.size()];
        StringBuilder selection = new StringBuilder(ContactsContract.Data.CONTACT_ID).append(" IN (");
        int i = 0;
        for (Long id : selectedIds) {
            selection.append(i == 0 ? "?" : ",?");
            ids[i++] = String.valueOf(id);
        }
        selection.append(")");

        StringBuilder result = new StringBuilder();
        Cursor cursor = getContentResolver().query(uri, new String[] { column }, selection.toString(), ids, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                if (result.length() != 0) {
                    result.append(",");
                }
                result.append(cursor.getString(0));
            }
            cursor.close();
        }
        return result.toString();
    }
}
