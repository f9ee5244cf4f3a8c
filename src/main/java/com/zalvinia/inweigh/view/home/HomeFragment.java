/*
 * Shows the signed-in user's dashboard: name, email and profile picture from UserPreferences, plus
 * tiles that open the itinerary, import, weigh-bag and general-info flows. Import access is
 * checked by dispatching request 26 through a WebServiceHandler whose replies come back on this
 * fragment's Handler callback, handleMessage. The weigh-bag and general-info tiles open
 * WeighBagDialog with request code 327, and oauth verification opens WebActivity with 326.
 * onActivityResult turns an OK from either into a new import check or into AddItineraryDetails
 * (534), and an OK from that opens MyItinerary.
 */
package com.zalvinia.inweigh.view.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elmevo.view.CircleImageView;
import com.zalvinia.inweigh.R;
import com.zalvinia.inweigh.common.CommonUtils;
import com.zalvinia.inweigh.common.CustomTextView;
import com.zalvinia.inweigh.common.UserPreferences;
import com.zalvinia.inweigh.service.WebServiceHandler;
import com.zalvinia.inweigh.view.InweighBaseFragment;
import com.zalvinia.inweigh.view.itineraries.AddItineraryDetails;
import com.zalvinia.inweigh.view.itineraries.ImportDetailsActivity;
import com.zalvinia.inweigh.view.itineraries.MyItinerary;
import com.zalvinia.inweigh.view.itineraries.WebActivity;
import com.squareup.picasso.Picasso;

import java.net.URI;
import java.util.HashMap;

public class HomeFragment extends InweighBaseFragment implements Handler.Callback {

    private LinearLayout myItineraryContainer, importDetailsContainer, weighBagContainer, trackBaggageContainer;
    private CustomTextView userNameView, emailView;
    private CircleImageView profileImage;
    /**
     * Created in onCreateView and bound to a Handler built on this fragment, so every reply to a
     * dispatched request is routed to handleMessage.
     */
    private WebServiceHandler requestHelper;

    public static HomeFragment newInstance() {

        return new HomeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trackScreen(getString(R.string.str_dashboard));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);
        userNameView = rootView.findViewById(R.id.tvUserName);
        emailView = rootView.findViewById(R.id.tvEmailid);
        profileImage = rootView.findViewById(R.id.ivUserPic);
        myItineraryContainer = rootView.findViewById(R.id.llMyItineraryContainer);
        importDetailsContainer = rootView.findViewById(R.id.llImportDetails);
        weighBagContainer = rootView.findViewById(R.id.llWeighBagContainer);
        trackBaggageContainer = rootView.findViewById(R.id.llTrackBaggageContainer);

        userNameView.setText(UserPreferences.getInstance().getUserName());
        emailView.setText(UserPreferences.getInstance().getEmailId());

        requestHelper = new WebServiceHandler(getActivity());
        requestHelper.addHandler(new Handler(this));

        // The track-bag tile is relabelled as general info; its container opens WeighBagDialog
        // with type 2.
        ImageView imageView = rootView.findViewById(R.id.ivTrackBag);
        imageView.setImageResource(R.drawable.general_info_icon);

        CustomTextView textView = rootView.findViewById(R.id.tvTrackBag);
        textView.setText(R.string.str_general_info);

        // This view is shown only when both the stored bluetooth id and address are non-empty, and
        // tapping it opens TrackBaggageActivity.
        textView = rootView.findViewById(R.id.tvTrackBaggage);

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), TrackBaggageActivity.class));
            }
        });

      if (!UserPreferences.getInstance().getBluetoothId().isEmpty() && !UserPreferences.getInstance().getBluetoothAddress().isEmpty()) {
          textView.setVisibility(View.VISIBLE);
      }
      else
        textView.setVisibility(View.GONE);

        try {
            // Spaces become %20 because the URI constructor rejects them. Any exception while
            // building the URI or starting the load is caught and ignored, so the view is still
            // returned.
            URI uri = new URI(UserPreferences.getInstance().getUserPic().replace(" ", "%20"));
            // The gender icon is used both while loading and when the load fails.
            Picasso.with(getActivity()).load(String.valueOf(uri.normalize())).
                    placeholder(CommonUtils.getInstance().getGenderIcon(getActivity())).
                    error(CommonUtils.getInstance().getGenderIcon(getActivity())).
                    into(profileImage);

        }catch (Exception e){}

        myItineraryContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getActivity(), MyItinerary.class);
                startActivity(intent);

            }
        });

        importDetailsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks the import access first; handleMessage then opens import (28) or oauth
                // verification (29).
                checkImportAccess();
            }
        });

        weighBagContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type 1 makes the dialog require both an itinerary and a passenger.
                openWeighBag(1);
            }
        });

        trackBaggageContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type 2 hides the passenger field and leads to WebActivity rather than weighing.
                openWeighBag(2);
            }
        });

        rootView.findViewById(R.id.ivShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CommonUtils.getInstance().shareContent(getActivity(),
                        getString(R.string.str_share_title),
                        getString(R.string.str_share_subject),
                        getString(R.string.msg_share_content));
            }
        });

        return rootView;
    }

    /**
     *
     * @param type 1 - weigh bag, 2 - Select oauth url
     */
    private void openWeighBag(int type) {

        Intent intent = new Intent(getActivity(), WeighBagDialog.class);
        intent.putExtra("type", type);
        // Request code 327 is matched in onActivityResult, where an OK result either opens
        // AddItineraryDetails or runs the import check.
        startActivityForResult(intent, 327);
    }

    /**
     * Sends the device params plus the user id as request 26. Nothing happens on screen until a
     * reply reaches handleMessage.
     */
    private void checkImportAccess() {

        HashMap<String, String> params = CommonUtils.getInstance().getDeviceParams(getActivity());
        params.put("user_id", String.valueOf(UserPreferences.getInstance().getUserId()));

        requestHelper.dispatchRequest(26, params, null);

    }

    @Override
    public boolean handleMessage(Message msg) {

        // Replies can arrive after the fragment is detached, when getActivity() is null and
        // getString throws IllegalStateException, so they are dropped.
        if (!isAdded())
            return false;

        switch (msg.what) {
            // Both -1 and 27 carry a String in msg.obj, shown in an error dialog.
            case -1:
            case 27:

                showMessage((String) msg.obj);
                break;
            case 28:

                Intent intent = new Intent(getActivity(), ImportDetailsActivity.class);
                intent.putExtra("oauth_url", String.valueOf(msg.obj));
                startActivity(intent);
                break;
            case 29:
                // open oauth verification

                intent = new Intent(getActivity(), WebActivity.class);
                intent.putExtra("oauth_url", String.valueOf(msg.obj));
                intent.putExtra("title", getString(R.string.str_oauth_verification));
                // Request code 326 falls through to the 327 handling, so a successful verification
                // leads to the same next step as the dialog.
                startActivityForResult(intent, 326);
                break;
        }

        return true;
    }

    private void showMessage(String msg) {

        CommonUtils.getInstance().showErrorDialog(getActivity(), msg);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // 534 is the result of AddItineraryDetails started from the 326/327 branch.
            case 534:

                if (resultCode == Activity.RESULT_OK) {
                    // navigate to itineraries screen
                    startActivity(new Intent(getActivity(), MyItinerary.class));
                }
                break;
            // Case 326 has no body of its own and falls through into 327.
            case 326:
            // RESULT_OK with "goto" equal to 1 opens AddItineraryDetails. Any other RESULT_OK,
            // including one with no data, runs the import check again.
            case 327: {

                if (resultCode == Activity.RESULT_OK) {

                    // open the add itinerary screen when requested
                    if (data != null && data.hasExtra("goto") && data.getExtras().getInt("goto") == 1) {
                        Intent intent = new Intent(getActivity(), AddItineraryDetails.class);
                        startActivityForResult(intent, 534);
                        // Leaves the switch, skipping the import check below.
                        break;
                    }
                    checkImportAccess();
                }
            }
            break;
        }
    }

}
