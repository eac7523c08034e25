/*
 * Drives the last step of making a postcard: a two-row list with a preview row, holding the
 * postcard image and an editable note, and a share row with a horizontal list of tag and network
 * toggles. Text typed in the note field is copied into _note, and getPostcard combines it with the
 * scratch image, renderer theme, location, place ids, tagged friends and sharing string into a new
 * HPPostcardData. A tap in the share row either opens tagging, starts connecting a network, or
 * flips that network's sharing state and redraws the share list.
 */
package com.dordevan.adapters.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.devsmart.android.ui.HorizontalListView;
import com.dordevan.HPApplication;
import com.dordevan.R;
import com.dordevan.activity.connect.SocialConnect;
import com.dordevan.activity.create.CreateActivity;
import com.dordevan.activity.create.CreateSendActivity;
import com.dordevan.activity.create.CreateTagActivity;
import com.dordevan.activity.create.opengl.CreateRenderer;
import com.dordevan.api.HPAPI;
import com.dordevan.data.HPLocationData;
import com.dordevan.data.HPPostcardData;
import com.dordevan.data.HPSessionData;
import com.dordevan.utils.image.HPImageUtils;

import java.util.ArrayList;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class CreateSendAdapter extends BaseAdapter {

    /**
     * Outlives the preview row, because getView inflates a new note field each time and seeds it
     * from this value.
     */
    private String _note = "";
    /**
     * Points at the most recently inflated note field; both listeners use it to reach the keyboard
     * service and window token.
     */
    private EditText _noteEt;
    private ShareAdapter _shareAdapter;

    /**
     * Row positions; they must match the order in which the constructor adds entries to sendItems.
     */
    static public class SendItems {
        public static final int kPreview = 0;
        public static final int kSendTo = 1;
    }

    /**
     * Only its size and entries feed getCount and getItem; getView does not display these strings.
     */
    public ArrayList<String> sendItems;

    protected LayoutInflater inflater;

    public CreateSendAdapter(Activity activity) {
        super();

        sendItems = new ArrayList<String>();

        inflater = LayoutInflater.from(activity);

        //Create Section
        sendItems.add("Preview");
        sendItems.add("Send to...");
    }

    public HPPostcardData getPostcard() {

        // A new object on each call, with a fresh uuid, so two calls describe two separate posts.
        HPPostcardData data = new HPPostcardData();

        data.image = HPImageUtils.getScratchImage("postcard");
        data.theme = CreateRenderer.theme;

        // Fixed coordinates are used only when both are set; if either is null both fall back to
        // the current location.
        if (CreateActivity.fixedLat != null && CreateActivity.fixedLon != null) {
            data.lat = Float.toString(CreateActivity.fixedLat);
            data.lng = Float.toString(CreateActivity.fixedLon);
        } else {
            data.lat = String.valueOf(HPLocationData.lat);
            data.lng = String.valueOf(HPLocationData.lon);
        }
        data.id = CreateActivity.placeId;
        data.apiId = CreateActivity.placeApiId;
        // Tagged ids "12" and "34" become "12,34", and an empty list gives "".
        data.friends = StringUtils.join(CreateSendActivity.taggedFriends, ",");
        data.note = _note;
        data.social = HPAPI.getSocialSharingString();
        data.uuid = UUID.randomUUID().toString(); //create a random unique id for this postcard post

        return data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // convertView is never reused: each known position inflates a new row.
        View v = convertView;

        switch (position) {
            case SendItems.kPreview: {

                // Every rebuild gives a new note field with its own TextWatcher, all writing into
                // the same _note.
                v = inflater.inflate(R.layout.create_send_preview_cell, parent, false);

                ImageView preview = (ImageView) v.findViewById(R.id.preview);
                preview.setImageBitmap(HPSessionData.instance().postcardImage);

                _noteEt = (EditText) v.findViewById(R.id.message);
                _noteEt.setText(_note);
                _noteEt.addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable s) {}

                    public void	beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    public void	onTextChanged (CharSequence s, int start, int before, int count) {

                        // Hides the keyboard once the text holds a newline, but the newline itself
                        // is still kept in _note.
                        if (s.toString().contains("\n")) {
                            InputMethodManager imm = (InputMethodManager) _noteEt.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(_noteEt.getWindowToken(), 0);
                        }

                        _note = s.toString();
                    }
                });

                _noteEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                        boolean handled = false;

                        // Only the Done action is consumed; returning false for any other action
                        // leaves it to the default handling.
                        if (actionId == EditorInfo.IME_ACTION_DONE) {

                            InputMethodManager imm = (InputMethodManager) _noteEt.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(_noteEt.getWindowToken(), 0);
                            handled = true;
                        }

                        return handled;
                    }
                });

            } break;

            case SendItems.kSendTo: {

                v = inflater.inflate(R.layout.create_send_share_cell, parent, false);

                // Assumes the parent's context is an Activity. Each rebuild makes a new share
                // adapter, and _shareAdapter tracks the latest one, which is the one the click
                // listener refreshes.
                _shareAdapter = new ShareAdapter((Activity)parent.getContext());
                _shareAdapter.sharingMode = true;
                // Set before the list is attached, so its first rows already use the dark layout.
                _shareAdapter.layoutId = R.layout.connections_list_cell_dark;

                HorizontalListView listview = (HorizontalListView) v.findViewById(R.id.listview);
                listview.setAdapter(_shareAdapter);
                listview.setOnItemClickListener(onConnectionClick);

            } break;

            // Any other position returns convertView unchanged, which may be null.
            default: break;
        }

        return v;
    }

    @Override
    public int getCount() {
        return sendItems.size();
    }

    @Override
    public Object getItem(int position) {
        return sendItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private AdapterView.OnItemClickListener onConnectionClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Position 0 in the share list is the tag entry, not a network.
            if (position == 0) { //tag
                view.getContext().startActivity(new Intent(HPApplication.context(), CreateTagActivity.class));

            } else {

                // Turns the list position into the network index SocialConnect expects.
                final int adjPosition = position - SocialConnect.shareOffset; //Account for the 'Tag' listitem

                if (!SocialConnect.isConnected(adjPosition)) {
                    HPAPI.connectSocialNetwork((Activity) view.getContext(), adjPosition); //first off, make sure they are connected

                } else {

                    // Flips the current sharing state; the redraw lets the toggle icons pick up
                    // the new state.
                    boolean enabled = !SocialConnect.isSharing(adjPosition);
                    HPAPI.shareSocialNetwork(adjPosition, enabled);
                    _shareAdapter.notifyDataSetChanged();
                }
            }
        }
    };
}
