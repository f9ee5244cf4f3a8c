/*
 * Lets the user confirm which airport ends a round-trip itinerary and sends that choice to the
 * server. onCreate requires three extras and fills the field with the first airport of the passed
 * list, recording its id and itinerary id. Tapping the field opens SelectActivity with the same
 * list, and onActivityResult overwrites those values with the pick. OK sends request 4 through
 * ItineraryWebService; the reply comes back to handleMessage, which on success returns the
 * itinerary id to the caller and closes.
 */
package com.zalvinia.inweigh.view.itineraries;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TextInputLayout;
import android.view.View;

import com.zalvinia.inweigh.R;
import com.zalvinia.inweigh.common.CustomButton;
import com.zalvinia.inweigh.common.CustomEditText;
import com.zalvinia.inweigh.common.CommonUtils;
import com.zalvinia.inweigh.common.UserPreferences;
import com.zalvinia.inweigh.model.Airport;
import com.zalvinia.inweigh.service.ItineraryWebService;
import com.zalvinia.inweigh.view.InweighBaseActivity;
import com.zalvinia.inweigh.view.user.SelectActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class RoundTripConfirmationDialog extends InweighBaseActivity implements Handler.Callback {

    /**
     * Replies from this client reach handleMessage through the Handler registered in onCreate.
     */
    private ItineraryWebService apiClient;

    private CustomEditText airportNameEdit;
    private CustomButton cancelButton, okButton;
    private TextInputLayout airportNameLayout;

    /**
     * These defaults are replaced in onCreate from the intent and the first airport, then by any
     * pick in onActivityResult; submitConfirmation sends them as they stand at that moment.
     */
    private String itineraryId = "";
    private String destinationItineraryId = "";
    private int airportId = 0;
    private String routeType = "";

    private ArrayList<Airport> airports;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_round_trip_confirmation);
        trackScreen(getClass().getSimpleName());

        airportNameEdit = findViewById(R.id.etAirportName);
        cancelButton = findViewById(R.id.btnCancel);
        okButton = findViewById(R.id.btnOk);

        airportNameLayout = findViewById(R.id.tlAirportName);

        airports = new ArrayList<>();

        apiClient = new ItineraryWebService(this);
        apiClient.addHandler(new Handler(this));

        // All three extras are required; if any is missing the screen closes before any view is
        // filled or listener set.
        if (getIntent().getExtras() != null && getIntent().hasExtra("itinerary_id") && getIntent().hasExtra("routes_list") && getIntent().hasExtra("route_type")) {
            itineraryId = getIntent().getExtras().getString("itinerary_id");
            routeType = getIntent().getExtras().getString("route_type");
            // The list must hold Airport entries, at least one of them, since its first entry is
            // read below.
            airports = (ArrayList<Airport>) getIntent().getExtras().getSerializable("routes_list");
        } else {
            finish();
            return;
        }

        // With location Lisbon and code LIS the field shows "Lisbon (LIS)".
        airportNameEdit.setText(String.format("%s (%s)", airports.get(0).getLocation(), airports.get(0).getCode()));
        // The id is later sent as airport_id, so it must parse as a decimal integer.
        airportId = Integer.parseInt(airports.get(0).getId());
        destinationItineraryId = airports.get(0).getItineraryId();
        // The layout's error slot shows a standing note under the field here, not a validation
        // failure.
        airportNameLayout.setError(getString(R.string.msg_itinerary_will_be_processed_based_on_final_destination));

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        airportNameEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                CommonUtils.getInstance().hideKeyboardFromFocus(RoundTripConfirmationDialog.this);
                Intent destinationListIntent = new Intent(RoundTripConfirmationDialog.this, SelectActivity.class);
                destinationListIntent.putExtra("selectList", airports);
                // The current field text is passed to the picker as its initial query.
                destinationListIntent.putExtra("query", airportNameEdit.getText().toString());
                destinationListIntent.putExtra("type", SelectActivity.SelectType.FINAL_DESTINATION);
                destinationListIntent.putExtra("title", getString(R.string.str_select_your_destination));
                // Request code 63 ties the picker's result to the branch in onActivityResult.
                startActivityForResult(destinationListIntent, 63);
            }

        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent unless validation passes.
                if (validateDestination())
                    submitConfirmation();
            }
        });

    }

    /**
     * Only -1 blocks submission. Confirming without a pick sends the prefilled first candidate.
     */
    private boolean validateDestination() {
        if (airportId == -1) {
            CommonUtils.getInstance().showErrorDialog(RoundTripConfirmationDialog.this, getString(R.string.msg_select_your_destination));
            airportNameEdit.requestFocus();
            return false;
        }
        return true;
    }

    private void submitConfirmation() {
        CommonUtils.getInstance().hideKeyboardFromFocus(RoundTripConfirmationDialog.this);
        // The device parameters form the base map and the itinerary keys are added on top, so on a
        // shared key these values win.
        HashMap<String, String> params = CommonUtils.getInstance().getDeviceParams(this);
        params.put("user_id", String.valueOf(UserPreferences.getInstance().getUserId()));
        params.put("itinerary_id", itineraryId);
        params.put("destination_itinerary_id", destinationItineraryId);
        params.put("airport_id", String.valueOf(airportId));
        params.put("route_type", routeType);
        // The reply to request 4 arrives in handleMessage as what 4 on success.
        apiClient.sendRequest(4, params, null);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Codes -1 and 5 carry an error text in msg.obj.
        switch (msg.what) {
            case -1:
            case 5:
                CommonUtils.getInstance().showErrorDialog(RoundTripConfirmationDialog.this, (String) msg.obj);
                break;
            case 4:
                // The caller gets back the same itinerary id it passed in.
                Intent intent = new Intent();
                intent.putExtra("itinerary_id", itineraryId);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
        // Returning false lets the Handler's own handleMessage run as well, which for a plain
        // Handler does nothing.
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or unrelated results leave the prefilled airport in place.
        if (requestCode == 63 && resultCode == RESULT_OK) {
            if (data.getExtras() != null) {
                // Id and itinerary id are replaced together so the submitted pair matches the
                // picked entry; the id must be a decimal integer string.
                airportId = Integer.parseInt(data.getExtras().getString("id"));
                destinationItineraryId = data.getExtras().getString("itineraryId");
                String finalLocation = "";
                // The label falls back by what the picker returned: location and code as "Lisbon
                // (LIS)", then location alone, then code alone, then the name extra.
                if (data.hasExtra("location") && data.hasExtra("code")) {
                    finalLocation = data.getExtras().getString("location") + " (" + data.getExtras().getString("code") + ")";
                } else if (data.hasExtra("location")) {
                    finalLocation += data.getExtras().getString("location");
                } else if (data.hasExtra("code")) {
                    finalLocation += data.getExtras().getString("code");
                } else {
                    finalLocation = data.getExtras().getString("name");
                }
                airportNameEdit.setText(finalLocation);
            }
        }
    }
    
}
