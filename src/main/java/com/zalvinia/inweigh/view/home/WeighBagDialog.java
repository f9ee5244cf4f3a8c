/*
 * Lets the user pick one of their itineraries, and for weighing a passenger on it, before moving
 * on. onCreate reads "type" from the intent and requests the itinerary list (request 45, sent with
 * that type). handleMessage fills the list from reply 46 or shows the message from -1 or 47. The
 * pickers and the OK button then read the shared selection indexes. OK opens WebActivity with the
 * itinerary's oauth url for type 2, or WeighBagActivity with the passenger's bag counts. The
 * itinerary picker's add-new entry and the add button on the empty-list alert both finish with
 * RESULT_OK and no data, which the caller reads as a request to add an itinerary.
 */
package com.zalvinia.inweigh.view.home;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TextInputLayout;
import android.view.View;

import com.zalvinia.inweigh.R;
import com.zalvinia.inweigh.common.CommonUtils;
import com.zalvinia.inweigh.common.CustomButton;
import com.zalvinia.inweigh.common.CustomEditText;
import com.zalvinia.inweigh.common.InputErrorWatcher;
import com.zalvinia.inweigh.common.UserPreferences;
import com.zalvinia.inweigh.model.Itinerary;
import com.zalvinia.inweigh.model.Passenger;
import com.zalvinia.inweigh.service.WebServiceHandler;
import com.zalvinia.inweigh.view.InweighBaseActivity;
import com.zalvinia.inweigh.view.itineraries.WebActivity;
import com.zalvinia.inweigh.view.weigh.WeighBagActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WeighBagDialog extends InweighBaseActivity implements Handler.Callback{

    private CustomButton cancelButton, okButton;
    private CustomEditText itineraryInput, passengerInput;
    private TextInputLayout itineraryLayout, passengerLayout;

    /**
     * -1 means nothing is chosen. selectedItinerary indexes itineraries, and selectedPassenger
     * indexes that itinerary's passenger list.
     */
    private int selectedItinerary = -1, selectedPassenger = -1, type;
    /**
     * Entries are either Itinerary objects or plain Strings. A String is shown as its own label,
     * which is how the add-new entry is matched by text.
     */
    private List<Object> itineraries;
    private WebServiceHandler requestHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_weigh_bag);
        trackScreen(getClass().getSimpleName());

        itineraryInput = findViewById(R.id.etItinerary);
        passengerInput = findViewById(R.id.etPassenger);
        cancelButton = findViewById(R.id.btnCancel);
        okButton = findViewById(R.id.btnOk);
        itineraryLayout = findViewById(R.id.tlItinerary);
        passengerLayout = findViewById(R.id.tlPassenger);
        itineraries = new ArrayList();

        requestHelper = new WebServiceHandler(this);
        requestHelper.addHandler(new Handler(this));

        if (getIntent() == null)
            finish();

        // Type 2 hides the passenger field because only an itinerary is needed for that flow.
        type = getIntent().getExtras().getInt("type");

        if (type == 2)
            passengerLayout.setVisibility(View.GONE);

        // Runs after type is read, since the request sends type as a parameter.
        loadItineraries();

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        itineraryInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils.getInstance().hideKeyboardFromFocus(WeighBagDialog.this);
                // Built in the same order as itineraries, so the chosen index addresses both the
                // label and the entry.
                final String[] itineraryNames = new String[itineraries.size()];

                for (int i = 0; i < itineraries.size(); i++) {

                    if (itineraries.get(i) instanceof Itinerary)
                        itineraryNames[i] = ((Itinerary) itineraries.get(i)).getItineraryName();
                    else
                        itineraryNames[i] = (String) itineraries.get(i);

                }

                CommonUtils.getInstance().showChoiceDialog(WeighBagDialog.this, getString(R.string.str_select_itinerary), itineraryNames, selectedItinerary, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Picking the add-new entry returns RESULT_OK with no data. HomeFragment
                        // then runs its import check because "goto" is absent.
                        if (itineraryNames[which].equals(getString(R.string.str_add_new_itinerary))) {
                            setResult(RESULT_OK);
                            dialog.dismiss();
                            finish();
                        }
                        else {
                            selectedItinerary = which;
                            itineraryInput.setText(itineraryNames[which]);
                            // Changing the itinerary clears the passenger. Exactly one passenger
                            // is filled in automatically at index 0: with passengers [A] the field
                            // shows A and the index is 0, while with [A, B] it stays empty and the
                            // index is -1.
                            passengerInput.setText("");

                            if (itineraries.get(which) instanceof Itinerary && ((Itinerary) itineraries.get(which)).getPassengers().size() == 1) {
                                passengerInput.setText(((Passenger) ((Itinerary) itineraries.get(which)).getPassengers().get(0)).getName());
                                selectedPassenger = 0;
                            }
                            else
                                selectedPassenger = -1;

                            dialog.dismiss();
                        }
                    }
                });
            }
        });

        passengerInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CommonUtils.getInstance().hideKeyboardFromFocus(WeighBagDialog.this);

                // The passenger picker needs an itinerary first. Without one it flags the
                // itinerary field instead of opening.
                if (selectedItinerary != -1) {

                    // An itinerary with an empty passenger list shows the server-error message
                    // rather than an empty picker.
                    if (((Itinerary) itineraries.get(selectedItinerary)).getPassengers().size() > 0) {

                        final Itinerary itinerary = (Itinerary) itineraries.get(selectedItinerary);
                        final String[] passengerNames = new String[itinerary.getPassengers().size()];

                        for (int i = 0; i < itinerary.getPassengers().size(); i++) {
                            passengerNames[i] = ((Passenger) itinerary.getPassengers().get(i)).getName();
                        }

                        CommonUtils.getInstance().showChoiceDialog(WeighBagDialog.this, getString(R.string.str_select_passenger), passengerNames, selectedPassenger, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                selectedPassenger = which;
                                passengerInput.setText(passengerNames[which]);
                                dialog.dismiss();
                            }
                        });
                    }
                    else {
                        CommonUtils.getInstance().showErrorDialog(WeighBagDialog.this, getString(R.string.unexpected_error_from_server));
                    }
                }
                else {
                    itineraryLayout.setError(getString(R.string.select_itinerary));
                    itineraryInput.requestFocus();
                }

            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Type 2 forwards the itinerary's oauth url, route ends and airline code to
                // WebActivity under the general-info title.
                if (type == 2 && isItinerarySelected()) {
                    Intent intent = new Intent(WeighBagDialog.this, WebActivity.class);
                    intent.putExtra("oauth_url", ((Itinerary) itineraries.get(selectedItinerary)).getOauthUrl());
                    intent.putExtra("title", getString(R.string.str_general_info));
                    intent.putExtra("type", type);
                    intent.putExtra("travel_from", ((Itinerary) itineraries.get(selectedItinerary)).getTravelFrom());
                    intent.putExtra("travel_to", ((Itinerary) itineraries.get(selectedItinerary)).getTravelTo());
                    intent.putExtra("airline_code", ((Itinerary) itineraries.get(selectedItinerary)).getAirlineCode());
                    startActivity(intent);
                    finish();
                }
                else if (type == 1 ? isItinerarySelected() && isPassengerSelected() : isItinerarySelected()) {
                    Itinerary itinerary = (Itinerary) itineraries.get(selectedItinerary);

                    Intent intent = new Intent(WeighBagDialog.this, WeighBagActivity.class);
                    intent.putExtra("travel_id", itinerary.getTravelId());
                    intent.putExtra("routeType", itinerary.getRouteType());
                    // routeId is added only when the route type string equals "3".
                    if (itinerary.getRouteType().equals("3"))
                        intent.putExtra("routeId", itinerary.getRouteId());
                    // Counts are stored as strings on Passenger and converted with parseCount, so
                    // a missing count becomes 0.
                    intent.putExtra("bagCount", parseCount(((Passenger) itinerary.getPassengers().get(selectedPassenger)).getBagCount()));
                    intent.putExtra("checkInCount", parseCount(((Passenger) itinerary.getPassengers().get(selectedPassenger)).getCheckInCount()));
                    intent.putExtra("carryOnCount", parseCount(((Passenger) itinerary.getPassengers().get(selectedPassenger)).getCarryOnCount()));
                    intent.putExtra("passenger_id", ((Passenger) itinerary.getPassengers().get(selectedPassenger)).getPassengerId());
                    // Labels the next bag: bagCount "2" gives the baggage string followed by " 3".
                    intent.putExtra("baggageNo", getString(R.string.str_baggage) + " " + (parseCount(((Passenger) itinerary.getPassengers().get(selectedPassenger)).getBagCount()) + 1));
                    // create_stack is always true when WeighBagActivity is started from here.
                    intent.putExtra("create_stack", true);
                    startActivity(intent);
                    finish();
                }
            }
        });

        itineraryInput.addTextChangedListener(new InputErrorWatcher(itineraryLayout));
        passengerInput.addTextChangedListener(new InputErrorWatcher(passengerLayout));

    }

    /**
     * Returns 0 for null or empty input, otherwise Integer.parseInt, which throws
     * NumberFormatException on non-numeric text: "2" gives 2, "" gives 0.
     */
    private int parseCount(String input) {

        if (input != null && !input.isEmpty()) {
            return Integer.parseInt(input);
        }
        else
            return 0;
    }

    /**
     * Besides answering, it sets the itinerary error and moves focus there when nothing is chosen.
     * The passenger check below does the same for its own field.
     */
    private boolean isItinerarySelected() {

        if (selectedItinerary == -1){
            itineraryLayout.setError(getString(R.string.select_itinerary));
            itineraryInput.requestFocus();
            return false;
        }

        return true;

    }

    private boolean isPassengerSelected() {

        if (selectedPassenger == -1){
            passengerLayout.setError(getString(R.string.select_passenger));
            passengerInput.requestFocus();
            return false;
        }

        return true;

    }

    /**
     * Hides the keyboard, then sends the device params with the user id and type as request 45.
     * The reply arrives as 46 with the list, or as -1 or 47 with a message.
     */
    private void loadItineraries() {

        CommonUtils.getInstance().hideKeyboardFromFocus(this);

        HashMap<String, String> params = CommonUtils.getInstance().getDeviceParams(this);
        params.put("user_id", String.valueOf(UserPreferences.getInstance().getUserId()));
        params.put("type", String.valueOf(type));

        requestHelper.dispatchRequest(45, params, null);

    }

    @Override
    public boolean handleMessage(Message msg) {

        switch (msg.what) {
            case -1:
            case 47: {
                String message = String.valueOf(msg.obj);
                // A not-found message with no itineraries loaded offers Add, which returns
                // RESULT_OK so the caller runs its import check, or Cancel, which only closes.
                if (message.equalsIgnoreCase(getString(R.string.result_not_found))) {
                    if (itineraries == null || itineraries.isEmpty()) { // empty list
                        CommonUtils.getInstance().showAlertDialog(WeighBagDialog.this, getString(R.string.str_alert), getString(R.string.result_empty_itinerary), getString(R.string.str_add), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                setResult(RESULT_OK); // add item
                                finish();
                            }
                        }, getString(R.string.str_cancel), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                finish();
                            }
                        });
                        return false;
                    }
                }

                // Any other message is only shown. Pressing OK closes the screen when there are no
                // itineraries to choose from.
                CommonUtils.getInstance().showSimpleAlertDialog(WeighBagDialog.this, getString(R.string.str_alert), message, getString(R.string.str_ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (itineraries == null || itineraries.isEmpty())
                            finish();
                    }
                });
            }
            break;
            case 46: {
                // parse response

                if (msg.obj != null && !((List<Object>) msg.obj).isEmpty()) {

                // The reply's list replaces the empty one created in onCreate and becomes the
                // source for both pickers.
                itineraries = ((List<Object>) msg.obj);

                // preselect the first itinerary and its first passenger
                selectedPassenger = 0;
                // Fields and selectedItinerary are set only when the first entry is an Itinerary
                // with at least one passenger. Otherwise selectedItinerary keeps its previous
                // value, while selectedPassenger is already 0.
                if (itineraries.get(0) instanceof Itinerary && ((Itinerary) itineraries.get(0)).getPassengers() != null && !((Itinerary) itineraries.get(0)).getPassengers().isEmpty()) {
                    passengerInput.setText(((Passenger) ((Itinerary) itineraries.get(0)).getPassengers().get(0)).getName());
                    selectedItinerary = 0;
                    itineraryInput.setText(((Itinerary) itineraries.get(0)).getItineraryName());
                }
                } else {

                    // A null or empty list shows the no-records message, and dismissing it closes
                    // the screen.
                    CommonUtils.getInstance().showErrorDialogWithListener(this, getString(R.string.msg_no_records_found), new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });
                }
            }
            break;
        }
            return false;
    }
}
