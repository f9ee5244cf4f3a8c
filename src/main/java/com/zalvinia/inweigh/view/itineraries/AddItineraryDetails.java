/*
 * Lets a user enter a flight itinerary as a chain of legs and send it to a web service, either as
 * a one-way draft with connecting legs or as a round trip of two drafts. onCreate reads the intent
 * to pick add mode (saveType 1) or confirm mode (saveType 2) and requests the class and
 * ticket-type lists; handleMessage receives every service reply and shows the first leg. Each leg
 * is edited in an ItineraryFormFragment built by showLegFragment, and currentFragment's leg index
 * drives navigation, deletion and button labels. The label text of the previous and next buttons
 * decides what a tap does. confirmSave validates and asks for confirmation, then calls
 * submitItinerary, or calls sendRoundTripLeg, which sends one draft per reply until the last.
 */
package com.zalvinia.inweigh.view.itineraries;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zalvinia.inweigh.R;
import com.zalvinia.inweigh.service.ItineraryWebService;
import com.zalvinia.inweigh.service.WebServiceHandler;
import com.zalvinia.inweigh.common.CommonUtils;
import com.zalvinia.inweigh.common.CustomButton;
import com.zalvinia.inweigh.common.CustomTextView;
import com.zalvinia.inweigh.common.UserPreferences;
import com.zalvinia.inweigh.listeners.ProgressListener;
import com.zalvinia.inweigh.model.Airline;
import com.zalvinia.inweigh.model.ItineraryDraft;
import com.zalvinia.inweigh.model.TripPassenger;
import com.zalvinia.inweigh.model.TravelDetail;
import com.zalvinia.inweigh.view.InweighBaseActivity;
import com.zalvinia.inweigh.view.user.ReportActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Handler.Callback so that both web-service clients, each given a Handler built on this
 * activity, post their replies to handleMessage on the main thread.
 */
public class AddItineraryDetails extends InweighBaseActivity implements Handler.Callback {

    private ImageView backButton, saveIcon, deleteButton;
    private TextView titleView;

    /**
     * updateViewVisibility shows groupContainer only in add mode, and there it shows
     * slideActionContainer instead of the single save button.
     */
    private LinearLayout saveActions, groupContainer, slideActionContainer, previousContainer, nextContainer;
    private CustomTextView previousButton, nextButton;
    private CustomButton saveButton;

    /**
     * Draft used in one-way mode and for the itinerary loaded in confirm mode; its routes are the
     * legs, in order, and its first leg's ticket issuance date goes out with every submit.
     */
    private final ItineraryDraft oneWayItinerary = new ItineraryDraft();

    /**
     * Round-trip drafts, with at most two slots: index 0 for the outbound draft and index 1 for
     * the return draft. A null entry is a placeholder that ensureLegSlot adds and prepareLeg
     * fills; currentIndex picks the draft being edited.
     */
    private final ArrayList<ItineraryDraft> itineraries = new ArrayList<>();
    /**
     * Filled by message 8 and handed to every form that showLegFragment builds.
     */
    private ArrayList<Airline> classOptions, ticketTypes;

    /**
     * apiClient carries requests 7, 4 and 54; requestClient carries only the confirm-mode request
     * made by validateItineraryRequest.
     */
    private WebServiceHandler apiClient;
    private ItineraryWebService requestClient;

    private RadioButton oneWayRadio, roundTripRadio;
    /**
     * 1 in add mode and 2 in confirm mode, set in onCreate; -1 only before that. It is sent as
     * save_type and picks which branches most methods take.
     */
    public int saveType = -1;

    /**
     * itineraryId and routeType come from the intent in confirm mode; routeType stays empty in add
     * mode, and "3" sends confirm mode down the round-trip paths. currentRouteId keeps the route
     * id from the last reply 55 so that a retry can resend it.
     */
    private String itineraryId = "", routeType = "", currentRouteId = "";
    /**
     * Earliest date and time allowed for the return trip, checked by validateDate. They come from
     * the intent in confirm mode, and in add mode updateItinerary sets tripEndDate from the
     * outbound draft's last leg.
     */
    private String tripEndTime = "", tripEndDate = "";

    /**
     * currentIndex is -1 until the first round-trip slot exists, then 0 or 1. pageIndex is the
     * draft sendRoundTripLeg sends next and moves on with each reply 55. tripEndId is the airport
     * id the return must end at; -1 turns that check off.
     */
    private int currentIndex = -1, pageIndex = 0, tripEndId = -1;
    /**
     * tripMode records the last accepted radio choice, so a tap on the radio that is already
     * active does nothing, and a cancelled switch can restore both radios.
     */
    private int oneWayType = 1, roundTripType = 2, tripMode = oneWayType;

    private FrameLayout flItineraries;
    /**
     * Set by showLegFragment before its transaction commits, so getCurrentLegIndex reports the new
     * leg at once. Only form fragments are stored here, so it can still name an old form while a
     * RoundTripFragment fills the container.
     */
    private Fragment currentFragment;

    /**
     * One listener for every button and radio; it branches on the view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btnSaveItinerary:
                    confirmSave();
                    break;
                case R.id.btnPrevious:
                case R.id.llPreviousContainer:
                    // Disables both previous controls at once so a double tap cannot act twice;
                    // the delayed runnable below, or showLegFragment's own runnable, enables them
                    // again.
                    previousButton.setEnabled(false);
                    previousContainer.setEnabled(false);
                    // The label that setNavButtons last set decides the action: Previous steps
                    // back, Save goes to confirmSave, Cancel acts as the back key.
                    if (previousButton.getText().toString().equals(getString(R.string.str_previous))) {
                        // A filled and complete leg is left without asking; a leg with missing
                        // fields leads to a dialog asking whether to keep it.
                        if ((hasLegData(getCurrentLegIndex(), oneWayRadio.isChecked() ?
                                oneWayItinerary : itineraries.get(currentIndex))
                                && isLegComplete(getCurrentLegIndex(), oneWayRadio.isChecked() ?
                                oneWayItinerary : itineraries.get(currentIndex)))) {
                            // For round trip journeyType is always 1. Otherwise it is tripType from
                            // the intent, or 2 when no trip_type extra was given.
                            navigateLeg(0, oneWayRadio.isChecked() ?
                                    oneWayItinerary : itineraries.get(currentIndex), (!roundTripRadio.isChecked() ?
                                    (tripType == -1 ? 2 : tripType) : 1));
                        } else {
                            CommonUtils.getInstance().showAlertDialog(AddItineraryDetails.this, getString(R.string.str_alert), getString(R.string.str_keep_this_itinerary), getString(R.string.str_keep_it), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Keeps the leg and shows the one before it, sliding backward;
                                    // at leg 0 it stays on leg 0.
                                    showLegFragment(getCurrentLegIndex() == 0 ?
                                            0 : getCurrentLegIndex() - 1, oneWayRadio.isChecked() ?
                                            oneWayItinerary : itineraries.get(currentIndex), (!roundTripRadio.isChecked() ?
                                            (tripType == -1 ? 2 : tripType) : 1), false);
                                }
                            }, getString(R.string.str_dont_keep), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Drops the current leg first. getCurrentLegIndex still reads
                                    // the old form, so with legs 0 to 2 and leg 2 shown, leg 2 is
                                    // removed and leg 1 is shown.
                                    if (oneWayRadio.isChecked()) {
                                        oneWayItinerary.getRoutes().remove(getCurrentLegIndex());
                                    } else {
                                        itineraries.get(currentIndex).getRoutes().remove(getCurrentLegIndex());
                                    }
                                    showLegFragment(getCurrentLegIndex() == 0 ?
                                            0 : getCurrentLegIndex() - 1, oneWayRadio.isChecked() ?
                                            oneWayItinerary : itineraries.get(currentIndex), (!roundTripRadio.isChecked() ?
                                            (tripType == -1 ? 2 : tripType) : 1), false);
                                }
                            });
                        }
                    } else if (previousButton.getText().toString().equals(getString(R.string.str_save))) {
                        confirmSave();
                    } else if (previousButton.getText().toString().equals(getString(R.string.str_cancel))) {
                        onBackPressed();
                    }
                    // Re-enables the previous controls after 500 ms, whatever branch ran.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (previousButton != null && previousContainer != null) {
                                previousButton.setEnabled(true);
                                previousContainer.setEnabled(true);
                            }
                        }
                    }, 500);
                    break;
                case R.id.btnNext:
                case R.id.llNextContainer:
                    // Same double-tap guard as for the previous controls.
                    nextButton.setEnabled(false);
                    nextContainer.setEnabled(false);
                    // Next and Connecting both move forward through navigateLeg; on the last leg
                    // with the Connecting label, navigateLeg also appends a new leg.
                    if (nextButton.getText().toString().equals(getString(R.string.str_next))) {
                        navigateLeg(1, oneWayRadio.isChecked() ?
                                oneWayItinerary : itineraries.get(currentIndex), roundTripRadio.isChecked() ? 1 : (tripType == -1 ? 2 : tripType));
                    } else if (nextButton.getText().toString().equals(getString(R.string.str_save))) {
                        confirmSave();
                    } else if (nextButton.getText().toString().equals(getString(R.string.str_connecting))) {
                        navigateLeg(1, oneWayRadio.isChecked() ?
                                oneWayItinerary : itineraries.get(currentIndex), (roundTripRadio.isChecked() ?
                                1 : (tripType == -1 ? 2 : tripType)));
                    }
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (nextButton != null && nextContainer != null) {
                                nextButton.setEnabled(true);
                                nextContainer.setEnabled(true);
                            }
                        }
                    }, 500);
                    break;
                case R.id.ivBack:
                    onBackPressed();
                    break;
                // Removes the current leg and shows the one before it. For example, with legs 0 to
                // 3 and leg 2 shown, leg 2 is removed and the old leg 3 becomes leg 2, while leg 1
                // is shown.
                case R.id.ivDelete:
                    if (roundTripRadio.isChecked()) {
                        itineraries.get(currentIndex).getRoutes().remove(getCurrentLegIndex());
                    } else {
                        oneWayItinerary.getRoutes().remove(getCurrentLegIndex());
                    }
                    showLegFragment(getCurrentLegIndex() == 0 ?
                            0 : getCurrentLegIndex() - 1, oneWayRadio.isChecked() ?
                            oneWayItinerary : itineraries.get(currentIndex), roundTripRadio.isChecked() ? 1 : (tripType != -1 ? tripType : 2), true);
                    break;
                // In round trip, saving needs a form on screen or both slots filled;
                // updateItinerary(false) first copies the leg fields into the draft's summary
                // fields. Otherwise the visible form must validate and validateItinerary must
                // accept every leg.
                case R.id.ivSave:
                    if (roundTripRadio.isChecked()) {
                        if (getSupportFragmentManager().findFragmentById(R.id.flItineraries) instanceof ItineraryFormFragment
                                || (itineraries.size() == 2 && itineraries.get(0) != null && itineraries.get(1) != null)) {
                            updateItinerary(false);
                            confirmSave();
                        } else {
                            CommonUtils.getInstance().showErrorDialog(AddItineraryDetails.this, getString(R.string.msg_add_itineraries));
                        }
                    } else {
                        if (getItineraryFragment() instanceof ItineraryFormFragment
                                && ((ItineraryFormFragment) getItineraryFragment()).validateAll()) {
                            if (validateItinerary()) {
                                confirmSave();
                            } else {
                                CommonUtils.getInstance().showErrorDialog(AddItineraryDetails.this, getString(R.string.msg_complete_your_itinerary));
                            }
                        }
                    }
                    break;
                case R.id.rbOneway:
                    // Switching to one-way: if the outbound draft's first leg holds data, a dialog
                    // asks before all round-trip drafts are dropped, and Cancel puts both radios
                    // back. With nothing entered, the switch happens at once.
                    if (oneWayRadio.isChecked() && tripMode != oneWayType) {
                        if (!itineraries.isEmpty() && itineraries.get(0) != null && hasLegData(0, itineraries.get(0))) {
                            CommonUtils.getInstance().showAlertDialog(AddItineraryDetails.this, getString(R.string.str_alert), getString(R.string.msg_do_you_want_exit_rest), getString(R.string.str_ok), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Clearing first means resetItineraryView finds no draft to
                                    // trim and opens the one-way form at leg 0.
                                    itineraries.clear();
                                    resetItineraryView();
                                    oneWayRadio.setChecked(true);
                                    roundTripRadio.setChecked(false);
                                    tripMode = oneWayType;
                                }
                            }, getString(R.string.str_cancel), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    oneWayRadio.setChecked(false);
                                    roundTripRadio.setChecked(true);
                                    tripMode = roundTripType;
                                }
                            });
                        } else {
                            resetItineraryView();
                            tripMode = oneWayType;
                        }
                    }
                    break;
                case R.id.rbRound:
                    // Switching to round trip: the index always names the last one-way leg (3 legs
                    // give 2, 1 leg gives 0). If that leg holds data a dialog asks first; OK
                    // discards the one-way legs and opens the first round-trip slot.
                    if (roundTripRadio.isChecked() && tripMode != roundTripType) {
                        if (!oneWayItinerary.getRoutes().isEmpty() && hasLegData(oneWayItinerary.getRoutes().size() != 1 ? oneWayItinerary.getRoutes().size() - 1 : 0, oneWayItinerary)) {
                            CommonUtils.getInstance().showAlertDialog(AddItineraryDetails.this, getString(R.string.str_alert), getString(R.string.msg_do_you_want_exit_rest), getString(R.string.str_ok), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    oneWayItinerary.getRoutes().clear();
                                    // Leaves one blank leg 0 in the one-way draft, so
                                    // resetItineraryView has a leg to show on a later switch back.
                                    appendLeg(oneWayItinerary);
                                    ensureLegSlot();
                                    oneWayRadio.setChecked(false);
                                    roundTripRadio.setChecked(true);
                                    tripMode = roundTripType;
                                }
                            }, getString(R.string.str_cancel), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    oneWayRadio.setChecked(true);
                                    roundTripRadio.setChecked(false);
                                    tripMode = oneWayType;
                                }
                            });
                        } else {
                            // With no one-way data, the round-trip slot opens without a dialog.
                            ensureLegSlot();
                            tripMode = roundTripType;
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Set only from the is_end extra. "0" picks the first confirmation message; when round trip is
     * off and this is non-empty it is parsed to an int for the form, and in confirm round-trip
     * mode it is sent as is_end.
     */
    private String isEnd = "";
    /**
     * Stays -1 unless the trip_type extra is given; the journeyType fallbacks then use 2.
     */
    private int tripType = -1;

    /**
     * Reads what the container really holds, which can differ from currentFragment after
     * showManualRoundTrip.
     */
    private Fragment getItineraryFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.flItineraries);
    }

    /**
     * Checks run in order: the round-trip overview or a form that validates, then the return date,
     * then the return destination, and only then the confirmation dialog whose Confirm sends the
     * data. Any failed check reopens a form showing its error and returns.
     */
    private void confirmSave() {
        CommonUtils.getInstance().hideKeyboardFromFocus(this);
        if (getItineraryFragment() != null && getItineraryFragment() instanceof RoundTripFragment
                || (getItineraryFragment() instanceof ItineraryFormFragment
                && ((ItineraryFormFragment) getItineraryFragment()).validateAll())) {
            if (roundTripRadio.isChecked() || (saveType == 2 && routeType.equals(String.valueOf(3)))) {
                // Only the return draft (currentIndex above 0) is checked. Its first leg's date
                // must be on or after tripEndDate; otherwise leg 0 is reopened with the error that
                // validateDate set.
                if (currentIndex > 0 && !validateDate(itineraries.get(currentIndex), tripEndDate, tripEndTime)) {
                    showLegFragment(0, itineraries.get(currentIndex), 1, true);
                    return;
                }
            }
            int size;
            if ((saveType == 2 && routeType.equals(String.valueOf(3)))
                    || (saveType == 1 && roundTripRadio.isChecked())) {
                if (roundTripRadio.isChecked()) {
                    // size is the index of the last leg of the draft being saved; its travelTo
                    // must hold a numeric airport id for parseInt.
                    size = itineraries.get(currentIndex).getRoutes().size() - 1;
                } else {
                    size = oneWayItinerary.getRoutes().size() - 1;
                }
                int destination = Integer.parseInt(((TravelDetail) (roundTripRadio.isChecked() ?
                        itineraries.get(currentIndex).getRoutes().get(size)
                        : oneWayItinerary.getRoutes().get(oneWayItinerary.getRoutes().size() - 1))).getTravelTo());
                // The return must end at tripEndId. For example, with tripEndId 12 and a last leg
                // to airport 30, the last leg gets an error and is reopened. A tripEndId of -1
                // skips the check.
                if ((currentIndex == 1 || saveType == 2) && tripEndId != -1 && destination != tripEndId) {
                    if (roundTripRadio.isChecked()) {
                        ((TravelDetail) itineraries.get(currentIndex).getRoutes().
                                get(size)).setToError(getString(R.string.msg_origin_must_be_same));
                    } else {
                        ((TravelDetail) oneWayItinerary.getRoutes().
                                get(size)).setToError(getString(R.string.msg_origin_must_be_same));
                    }
                    showLegFragment(size, roundTripRadio.isChecked() ?
                            itineraries.get(currentIndex) : oneWayItinerary, roundTripRadio.isChecked() ? 1 : (tripType == -1 ? 2 : tripType), true);
                    return;
                }
            }
            // msg_save_itinerary1 is used in confirm mode when isEnd is "0", and in round trip
            // while only the outbound draft exists or it is the one being edited; every other case
            // uses msg_save_itinerary.
            String msg = getString(((saveType == 2 && !isEnd.isEmpty() && isEnd.equals("0"))
                    || (roundTripRadio.isChecked() && ((itineraries.size() == 1 && itineraries.get(0) != null) || currentIndex == 0))) ?
                    R.string.msg_save_itinerary1 : R.string.msg_save_itinerary);
            CommonUtils.getInstance().showAlertDialog(AddItineraryDetails.this, getString(R.string.str_alert), msg,
                    getString(R.string.str_confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // In confirm mode the legs are validated again; route type 3 resends
                            // the loaded draft under its existing route id, and other types go
                            // through submitItinerary.
                            if (saveType == 2) {
                                if (validateItinerary()) {
                                    if (routeType.equals(String.valueOf(3))) {
                                        sendRoundTripLeg(oneWayItinerary.getRouteId());
                                    } else {
                                        submitItinerary();
                                    }
                                }
                            } else {
                                if (roundTripRadio.isChecked()) {
                                    if (validateItinerary()) {
                                        // With both drafts filled, the outbound first origin must
                                        // equal the return last destination. If not, the error
                                        // goes on the current draft's last leg and is shown by
                                        // reopening that leg, or by validating the form already on
                                        // leg 0 again.
                                        if (itineraries.size() == 2 && itineraries.get(0) != null && hasRouteData(itineraries.get(0))
                                                && itineraries.get(1) != null && hasRouteData(itineraries.get(1))
                                                && !itineraries.get(0).getRoutes().get(0).getTravelFrom().equals(
                                                itineraries.get(1).getRoutes().get(itineraries.get(1).getRoutes().size() - 1).getTravelTo())) {
                                            itineraries.get(currentIndex).
                                                    getRoutes().get(itineraries.get(currentIndex).getRoutes().size() - 1).
                                                    setToError(getString(R.string.msg_select_previous_airport));
                                            if (getCurrentLegIndex() != 0) {
                                                showLegFragment(itineraries.get(currentIndex).getRoutes().size() - 1,
                                                        itineraries.get(currentIndex), 1, true);
                                            } else {
                                                ((ItineraryFormFragment) getItineraryFragment()).validateAll();
                                            }
                                            return;
                                        }
                                        // Both slots filled starts the chained send with an empty
                                        // round-trip id; with only the outbound draft,
                                        // updateItinerary(true) stores its summary and opens the
                                        // return slot.
                                        if (itineraries.size() == 2 && itineraries.get(0) != null && itineraries.get(1) != null) {
                                            sendRoundTripLeg("");
                                        } else if (getSupportFragmentManager().findFragmentById(R.id.flItineraries) instanceof ItineraryFormFragment) {
                                            updateItinerary(true);
                                        }
                                    }
                                } else {
                                    if (validateItinerary()) {
                                        submitItinerary();
                                    }
                                }
                            }
                        }
                    }, getString(R.string.str_cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
        }
    }

    /**
     * Copies summary fields from the legs into the current draft: origin name, flight number and
     * airline from the first leg, destination name from the last, and a "From to To" title only
     * when the first leg has both names. The draft needs at least one leg.
     */
    private void updateItinerary(boolean add) {
        if (itineraries.get(currentIndex) != null) {
            ItineraryDraft itinerary = itineraries.get(currentIndex);
            itinerary.setFromName(itinerary.getRoutes().get(0).getFromName());
            itinerary.setToName(itinerary.getRoutes().get(itinerary.getRoutes().size() - 1).getToName());
            itinerary.setFlightNo(itinerary.getRoutes().get(0).getFlightNo());
            itinerary.setAirlineCode(itinerary.getRoutes().get(0).getAirlineCode());
            if (!itinerary.getRoutes().get(0).getFromName().isEmpty() &&
                    !itinerary.getRoutes().get(0).getToName().isEmpty()) {
                itinerary.setTitle(itinerary.getRoutes().get(0).getFromName() + " " + getString(R.string.str_to) + " " + itinerary.getRoutes().get(itinerary.getRoutes().size() - 1).getToName());
            }
            itinerary.setTravelDate(itinerary.getRoutes().get(0).getTravelDate());
            // The outbound draft's last travel date becomes the earliest date allowed for the
            // return.
            if (currentIndex == 0) {
                tripEndDate = itinerary.getRoutes().get(itinerary.getRoutes().size() - 1).getTravelDate();
            }
            // With add true, ensureLegSlot moves on to the return slot.
            if (add)
                ensureLegSlot();
        }
    }

    /**
     * Finds the views, picks the mode from the intent, connects both service clients to
     * handleMessage, starts the fetch and attaches the shared click listener.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The screen starts afresh when the system recreates it (after a rotation): its legs are
        // not kept, so the forms and trip type it showed are not restored either.
        super.onCreate(null);
        setContentView(R.layout.activity_add_itnerary_details);
        trackScreen(this.getClass().getSimpleName());

        saveButton = findViewById(R.id.btnSaveItinerary);
        previousButton = findViewById(R.id.btnPrevious);
        nextButton = findViewById(R.id.btnNext);

        flItineraries = findViewById(R.id.flItineraries);

        slideActionContainer = findViewById(R.id.llSlideActionContainer);
        saveActions = findViewById(R.id.llSaveActions);
        groupContainer = findViewById(R.id.llGroupContainer);
        previousContainer = findViewById(R.id.llPreviousContainer);
        nextContainer = findViewById(R.id.llNextContainer);

        oneWayRadio = findViewById(R.id.rbOneway);
        roundTripRadio = findViewById(R.id.rbRound);
        // Stops the radios from restoring their own checked state, so they match tripMode, which
        // also starts afresh.
        oneWayRadio.setSaveEnabled(false);
        roundTripRadio.setSaveEnabled(false);

        titleView = findViewById(R.id.tvTitle);
        backButton = findViewById(R.id.ivBack);
        deleteButton = findViewById(R.id.ivDelete);
        saveIcon = findViewById(R.id.ivSave);

        setupLayoutListener(R.id.rlAddItinerary);

        // A type extra of 2 means confirm mode, which reads id and route_type and then any
        // optional extras present. Without extras, or with another type, the screen is in add
        // mode.
        if (getIntent().getExtras() != null && getIntent().getExtras().getInt("type") == 2) {
            saveType = 2;
            itineraryId = getIntent().getExtras().getString("id");
            routeType = getIntent().getExtras().getString("route_type");
            titleView.setText(R.string.str_itinerary_confirm);
            if (getIntent().hasExtra("is_end")) {
                isEnd = getIntent().getExtras().getString("is_end");
            }
            if (getIntent().hasExtra("trip_type")) {
                tripType = getIntent().getExtras().getInt("trip_type");
            }
            if (getIntent().hasExtra("trip_end_id")) {
                // trip_end_id arrives as a string and must be numeric for parseInt.
                tripEndId = Integer.parseInt(getIntent().getExtras().getString("trip_end_id"));
            }
            if (getIntent().hasExtra("trip_end_time")) {
                tripEndTime = getIntent().getExtras().getString("trip_end_time");
            }
            if (getIntent().hasExtra("trip_end_date")) {
                tripEndDate = getIntent().getExtras().getString("trip_end_date");
            }
        } else {
            saveType = 1;
            titleView.setText(R.string.str_add_itinerary);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            findViewById(R.id.llheader).setElevation(8f);
        }

        // Both clients post their replies to handleMessage through Handlers created here on the
        // main thread.
        apiClient = new WebServiceHandler(this);
        apiClient.addHandler(new Handler(this));

        requestClient = new ItineraryWebService(this);
        requestClient.addHandler(new Handler(this));

        // The first form appears only when handleMessage gets message 8, or message 2 in confirm
        // mode.
        fetchDetails();

        saveButton.setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);
        previousButton.setOnClickListener(clickListener);
        previousContainer.setOnClickListener(clickListener);
        nextContainer.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        deleteButton.setOnClickListener(clickListener);
        saveIcon.setOnClickListener(clickListener);

        roundTripRadio.setOnClickListener(clickListener);
        oneWayRadio.setOnClickListener(clickListener);

    }

    /**
     * Acts only in add mode. On the overview both icons are hidden. For a form, with 4 legs: leg 0
     * and leg 2 hide Delete, legs 1 and 3 show it, and only leg 3, the last, shows Save. A lone
     * leg 0 also shows Save.
     */
    private void updateActionButtons() {
        if ((saveType == 1 && oneWayRadio.isChecked()) ||
                (saveType == 1 && roundTripRadio.isChecked())) {
            if (getItineraryFragment() instanceof RoundTripFragment) {
                saveIcon.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
            } else {
                if (getCurrentLegIndex() == 0 || getCurrentLegIndex() == (roundTripRadio.isChecked() ?
                        itineraries.get(currentIndex).getRoutes().size() - 2 : oneWayItinerary.getRoutes().size() - 2)) {
                    deleteButton.setVisibility(View.GONE);
                } else {
                    deleteButton.setVisibility(View.VISIBLE);
                }
                if ((getCurrentLegIndex() == 0 && (roundTripRadio.isChecked() ? itineraries.get(currentIndex).getRoutes().size() == 1 :
                        oneWayItinerary.getRoutes().size() == 1)) || (getCurrentLegIndex() != 0 && getCurrentLegIndex() ==
                        (roundTripRadio.isChecked() ? itineraries.get(currentIndex).getRoutes().size() - 1 : oneWayItinerary.getRoutes().size() - 1))) {
                    saveIcon.setVisibility(View.VISIBLE);
                } else {
                    saveIcon.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Shows the one-way form after a switch from round trip. A current draft with no summary data
     * is dropped and currentIndex moves back one. The form opens at the current form's leg, or at
     * leg 0 when there are no drafts, with journeyType 2.
     */
    private void resetItineraryView() {
        if (!itineraries.isEmpty() && itineraries.get(0) != null && currentIndex != -1
                && !hasRouteData(itineraries.get(currentIndex))) {
            itineraries.remove(currentIndex);
            currentIndex--;
        }
        ((FrameLayout) findViewById(R.id.flItineraries)).removeAllViews();
        showLegFragment(currentFragment != null &&
                currentFragment instanceof ItineraryFormFragment && !itineraries.isEmpty()
                ? ((ItineraryFormFragment) currentFragment).getItineraryIndex() : 0,
                oneWayItinerary, 2, true);
        updateViewVisibility();
        saveActions.setVisibility(View.VISIBLE);
        findViewById(R.id.vLine5).setVisibility(View.VISIBLE);
        updateActionButtons();
    }

    /**
     * Sends request 7 with the device parameters and user id; message 8 brings the lists, and
     * message 9 offers a retry that calls this again.
     */
    private void fetchDetails() {
        HashMap<String, String> params = CommonUtils.getInstance().getDeviceParams(this);
        params.put("user_id", String.valueOf(UserPreferences.getInstance().getUserId()));
        apiClient.dispatchRequest(7, params, null);
    }

    /**
     * Sends the one-way draft as request 4. route_type is routeType when set, or else 1 for a
     * single leg and 2 for more; for example, 3 legs send 2.
     */
    private void submitItinerary() {
        HashMap<String, String> params = CommonUtils.getInstance().
                getDeviceParams(this);
        params.put("user_id", String.valueOf(UserPreferences.getInstance().getUserId()));
        params.put("id", itineraryId);
        if (saveType == 2) {
            params.put("route_id", oneWayItinerary.getRouteId());
        }
        params.put("route_type", String.valueOf(routeType.isEmpty() ? (oneWayItinerary.getRoutes().size() == 1 ? 1 : 2) : routeType));
        params.put("save_type", String.valueOf(saveType));
        params.put("passenger_details", passengersJson(oneWayItinerary));
        params.put("route", routeJson(oneWayItinerary));
        params.put("ticket_issuance_date", oneWayItinerary.getRoutes().get(0).getTicketIssuanceDate());
        apiClient.dispatchRequest(4, params, null);
    }

    /**
     * Sends one draft as request 54. In confirm round-trip mode that is the loaded draft with
     * is_end from the intent. Otherwise it is itineraries[pageIndex], with is_end 1 only for the
     * last draft: with two drafts the first call sends 0 and the next sends 1.
     */
    private void sendRoundTripLeg(String routeId) {
        HashMap<String, String> params = CommonUtils.getInstance().
                getDeviceParams(this);
        params.put("user_id", String.valueOf(UserPreferences.getInstance().getUserId()));
        params.put("is_end", String.valueOf((saveType == 2 && routeType.equals(String.valueOf(3)) ? isEnd : (pageIndex == itineraries.size() - 1 ? 1 : 0))));
        if (getIntent().getExtras() != null && getIntent().hasExtra("is_edit")) {
            params.put("is_edit", getIntent().getExtras().getString("is_edit"));
        }
        params.put("route_type", String.valueOf(3));
        params.put("save_type", String.valueOf(saveType));
        params.put("ticket_issuance_date", (saveType == 2 &&
                routeType.equals(String.valueOf(3)) ?
                oneWayItinerary.getRoutes().get(0).getTicketIssuanceDate()
                : itineraries.get(pageIndex).getRoutes().get(0).getTicketIssuanceDate()));
        params.put("passenger_details", passengersJson((saveType == 2 &&
                routeType.equals(String.valueOf(3)) ? oneWayItinerary
                : itineraries.get(pageIndex))));
        params.put("route", routeJson((saveType == 2 &&
                routeType.equals(String.valueOf(3)) ? oneWayItinerary
                : itineraries.get(pageIndex))));
        // In round trip, routeId goes out as round_trip_id: empty on the first call, then the id
        // from reply 55. Otherwise the loaded draft's id and the given route id go out.
        if (roundTripRadio.isChecked()) {
            params.put("round_trip_id", routeId);
        } else {
            params.put("id", oneWayItinerary.getId());
            params.put("route_id", routeId);
        }
        apiClient.dispatchRequest(54, params, null);
    }

    /**
     * Confirm-mode request carrying oneWayItinerary; handleMessage case 2 then shows that draft
     * from leg 0.
     */
    private void validateItineraryRequest() {
        HashMap<String, String> params = CommonUtils.getInstance().getDeviceParams(this);
        params.put("user_id", String.valueOf(UserPreferences.getInstance().getUserId()));
        params.put("itinerary_id", itineraryId);
        params.put("route_type", (routeType));
        requestClient.sendRequest(1, params, oneWayItinerary);
    }

    /**
     * Opens a round-trip slot: currentIndex becomes 0 for an empty list and 1 otherwise. An empty
     * list becomes [null]; [A] becomes [A, null]; with [A, B] nothing is added and prepareLeg
     * shows B again.
     */
    private void ensureLegSlot() {
        currentIndex = itineraries.isEmpty() ? 0 : 1;
        if ((itineraries.isEmpty() || itineraries.get(0) != null) && itineraries.size() < 2) {
            itineraries.add(null);
            prepareLeg();
        } else {
            if (!itineraries.isEmpty() && itineraries.size() <= 2) {
                prepareLeg();
            }
        }
    }

    /**
     * Puts the round-trip overview in the container on the back stack and hides the save bar. Its
     * listener refreshes the icons on start, and a step selects a draft index and prepares that
     * draft.
     */
    private void showManualRoundTrip() {
        getSupportFragmentManager().beginTransaction().
                replace(R.id.flItineraries, RoundTripFragment.newInstance(
                        getString(R.string.str_add_manual_round_trip), itineraries,
                        new ProgressListener() {
                            @Override
                            public void onStart() {
                                updateActionButtons();
                            }

                            @Override
                            public void onStep(int value) {
                                currentIndex = value;
                                prepareLeg();
                            }
                        }), "Add Itinerary").addToBackStack("add_itinerary").commit();
        saveActions.setVisibility(View.GONE);
        findViewById(R.id.vLine5).setVisibility(View.GONE);
    }

    /**
     * Fills a null slot with a draft of one blank leg. The outbound slot gets one blank passenger.
     * The return slot gets new copies of the outbound passengers, the outbound origin as
     * tripEndId, and the outbound ticket date and last class. The slot's leg 0 is then shown.
     */
    private void prepareLeg() {
        if (itineraries.get(currentIndex) == null) {
            ItineraryDraft itinerary = new ItineraryDraft();
            itinerary.getRoutes().add(new TravelDetail());
            if (currentIndex == 0) {
                itinerary.getPassengers().add(new TripPassenger());
            } else {
                // New passenger objects are built, so edits to the return passengers do not change
                // the outbound draft.
                for (int index = 0; index < itineraries.get(0).getPassengers().size(); index++) {
                    TripPassenger passenger = new TripPassenger();
                    passenger.setName(itineraries.get(0).getPassengers().get(index).getName());
                    passenger.setFlyingType(itineraries.get(0).getPassengers().get(index).getFlyingType());
                    passenger.setCategory(itineraries.get(0).getPassengers().get(index).getCategory());
                    itinerary.getPassengers().add(passenger);
                }
                if (!itineraries.get(0).getRoutes().get(0).getTravelFrom().isEmpty()) {
                    tripEndId = Integer.parseInt(itineraries.get(0).getRoutes().get(0).getTravelFrom());
                }
                itinerary.getRoutes().get(0).setTicketIssuanceDate(itineraries.get(0).getRoutes().get(0).getTicketIssuanceDate());
                itinerary.getRoutes().get(0).setClassId(itineraries.get(0).getRoutes().get(itineraries.get(0).getRoutes().size() - 1).getClassId());
                itinerary.getRoutes().get(0).setClassName(itineraries.get(0).getRoutes().get(itineraries.get(0).getRoutes().size() - 1).getClassName());
            }
            itineraries.set(currentIndex, itinerary);
        }
        showLegFragment(0, itineraries.get(currentIndex), 1, true);
        updateViewVisibility();
    }

    /**
     * Every service reply lands here on the main thread, keyed by msg.what; returning true marks
     * each one handled.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 8:
                // msg.obj holds the class list, then the ticket-type list. Confirm mode loads
                // the itinerary next; add mode creates and shows the first empty leg.
                classOptions = (ArrayList<Airline>) ((ArrayList) msg.obj).get(0);
                ticketTypes = (ArrayList<Airline>) ((ArrayList) msg.obj).get(1);
                // Every form built later by showLegFragment receives both lists.
                if (saveType == 2) {
                    validateItineraryRequest();
                } else {
                    updateViewVisibility();
                    appendLeg(oneWayItinerary);
                    showLegFragment(0, oneWayItinerary, 2, true);
                }
                break;
            // Messages 3 and 6 carry error text that is only shown.
            case 3:
            case 6:
                CommonUtils.getInstance().showErrorDialog(AddItineraryDetails.this, (String) msg.obj);
                break;
            // Message 5 closes the screen with RESULT_OK once its dialog is dismissed.
            case 5:
                CommonUtils.getInstance().showErrorDialogWithListener(AddItineraryDetails.this, (String) msg.obj, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
                break;
            // Drives the chained round-trip send. For example, with two drafts, the first reply
            // moves pageIndex from 0 to 1 and sends the return draft under the route id from arg2;
            // the reply for the last draft shows its message and finishes with RESULT_OK.
            case 55:
                if (roundTripRadio.isChecked() && pageIndex != itineraries.size() - 1) {
                    pageIndex++;
                    currentRouteId = String.valueOf(msg.arg2);
                    sendRoundTripLeg(currentRouteId);
                } else {
                    CommonUtils.getInstance().showErrorDialogWithListener(AddItineraryDetails.this, (String) msg.obj, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            Intent intent = new Intent();
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    });
                }
                break;
            // Retry resends the same pageIndex with the last route id; Cancel closes the screen
            // without setting a result.
            case 56:
                CommonUtils.getInstance().showAlertDialog(AddItineraryDetails.this, getString(R.string.str_alert), (String) msg.obj,
                        getString(R.string.str_retry), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                sendRoundTripLeg(currentRouteId);
                            }
                        }, getString(R.string.str_cancel), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finish();
                            }
                        });
                break;
            // The screen closes after the error only when nothing is loaded to show: no routeType,
            // route type 1 or 2 with no legs, or type 3 with no drafts. routeType must be numeric
            // when it is not empty.
            case -1:
                CommonUtils.getInstance().showErrorDialogWithListener(AddItineraryDetails.this, (String) msg.obj, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (routeType.isEmpty() ||
                                ((Integer.parseInt(routeType) == 1 || Integer.parseInt(routeType) == 2) && oneWayItinerary.getRoutes().isEmpty()) ||
                                (Integer.parseInt(routeType) == 3 && itineraries.isEmpty())) {
                            finish();
                        }
                    }
                });
                break;
            case 2:
                updateViewVisibility();
                // Shows the loaded itinerary from its first leg; journeyType is tripType, or 2 when
                // absent.
                showLegFragment(0, oneWayItinerary, tripType == -1 ? 2 : tripType, true);
                break;
            // Shown when the lists cannot be fetched; Retry repeats fetchDetails.
            case 9:
                CommonUtils.getInstance().showSimpleAlertDialog(AddItineraryDetails.this, getString(R.string.str_add_itinerary_error), getString(R.string.str_unable_to_fetch_details), "Retry", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fetchDetails();
                    }
                });
                break;
        }
        return true;
    }

    /**
     * Adds a leg with no pre-filled origin.
     */
    private void appendLeg(ItineraryDraft itinerary) {
        addLeg(itinerary, null, null);
    }

    /**
     * Adds a leg to the draft. The origin is pre-filled only when both values are non-empty, with
     * source as the airport id and the third argument as the origin name. A passenger is added
     * only while no form exists yet.
     */
    private void addLeg(ItineraryDraft itinerary, String source, String destination) {
        TravelDetail detail = new TravelDetail();
        if (source != null && !source.isEmpty() && destination != null && !destination.isEmpty()) {
            detail.setTravelFrom(String.valueOf(source));
            detail.setFromName(destination);
        }
        if (getCurrentLegIndex() == -1) {
            itinerary.getPassengers().add(new TripPassenger());
        }
        itinerary.getRoutes().add(detail);
    }

    /**
     * Confirm mode hides the trip-type group and uses the single save button for route type 1 and
     * the previous/next controls for other types; routeType must be numeric there. Add mode resets
     * the labels to Connecting and Cancel.
     */
    private void updateViewVisibility() {
        if (getIntent().getExtras() != null && getIntent().getExtras().getInt("type") == 2) {
            groupContainer.setVisibility(View.GONE);
            if (Integer.parseInt(routeType) == 1) {
                saveButton.setVisibility(View.VISIBLE);
                slideActionContainer.setVisibility(View.GONE);
            } else {
                saveButton.setVisibility(View.GONE);
                slideActionContainer.setVisibility(View.VISIBLE);
            }
        } else {
            groupContainer.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.GONE);
            nextButton.setText(getString(R.string.str_connecting));
            previousButton.setText(getString(R.string.str_cancel));
            slideActionContainer.setVisibility(View.VISIBLE);
        }
        saveActions.setVisibility(View.VISIBLE);
        findViewById(R.id.vLine5).setVisibility(View.VISIBLE);
    }

    /**
     * The leg index of the last form built, or -1 before any form exists.
     */
    private int getCurrentLegIndex() {
        if (currentFragment != null && currentFragment instanceof ItineraryFormFragment) {
            return ((ItineraryFormFragment) currentFragment).getItineraryIndex();
        }
        return -1;
    }

    // direction 1 moves to the next leg, 0 moves back to the previous one
    private void navigateLeg(int direction, ItineraryDraft itinerary, int journeyType) {
        try {
            // The target leg is the current one plus one for forward or minus one for back,
            // counted from 0 when no form exists.
            int itineraryIndex = ((getCurrentLegIndex() != -1 ?
                    getCurrentLegIndex() : 0));
            boolean shouldSlideRight = false;
            if (direction == 1) {
                itineraryIndex++;
                shouldSlideRight = true;
            } else {
                if (direction == 0) {
                    itineraryIndex--;
                }
            }
            // Going back skips validation; going forward needs the visible form to validate, or
            // nothing happens.
            if (direction == 0 || (getItineraryFragment() != null && getItineraryFragment() instanceof ItineraryFormFragment
                    && ((ItineraryFormFragment) getItineraryFragment()).validateAll())) {
                if (oneWayRadio.isChecked()) {
                    // A leg with no time gets one: for a leg dated today (0 days between) the
                    // value comes from getTimeWithOffset(2, 0), and any other date gets "00:00".
                    if (itinerary.getRoutes().get(getCurrentLegIndex()).getTravelTime() == null
                            || itinerary.getRoutes().get(getCurrentLegIndex()).getTravelTime().isEmpty()) {
                        itinerary.getRoutes().get(getCurrentLegIndex()).setTravelTime((CommonUtils.getInstance().getDaysBetween(this, getString(R.string.str_date_format),
                                itinerary.getRoutes().get(getCurrentLegIndex()).getTravelDate(), CommonUtils.getInstance().
                                getTodayFormatted(this, getString(R.string.str_date_format))) == 0 ?
                                CommonUtils.getInstance().getTimeWithOffset(2, 0)
                                : "00:00"));
                    }
                } else {
                    // The same default time is filled in on the current round-trip draft, in round
                    // trip or confirm route type 3.
                    if (roundTripRadio.isChecked()
                            || (saveType == 2 && routeType.equals(String.valueOf(3)))) {
                        if (this.itineraries.get(currentIndex).getRoutes().get(getCurrentLegIndex()).getTravelTime() == null
                                || this.itineraries.get(currentIndex).getRoutes().get(getCurrentLegIndex()).getTravelTime().isEmpty()) {
                            this.itineraries.get(currentIndex).getRoutes().get(getCurrentLegIndex()).setTravelTime((CommonUtils.getInstance().getDaysBetween(this, getString(R.string.str_date_format),
                                    this.itineraries.get(currentIndex).getRoutes().get(getCurrentLegIndex()).getTravelDate(), CommonUtils.getInstance().
                                    getTodayFormatted(this, getString(R.string.str_date_format))) == 0 ?
                                    CommonUtils.getInstance().getTimeWithOffset(2, 0)
                                    : "00:00"));
                        }
                    }
                }
                // Leaving leg 0 forward in a round-trip flow with a known end date and time checks
                // the first leg's date. A failure sets the target back to 0, so leg 0 reopens with
                // its error; a pass clears the date and time errors.
                if ((getCurrentLegIndex() != -1 ? getCurrentLegIndex() : 0) == 0 && (roundTripRadio.isChecked() ||
                        (saveType == 2 && routeType.equals(String.valueOf(3))))
                        && !tripEndTime.isEmpty() && !tripEndDate.isEmpty() && shouldSlideRight
                        && (nextButton.getText().toString().equals(getString(R.string.str_connecting))
                        || nextButton.getText().toString().equals(getString(R.string.str_next)))) {
                    if (!validateDate((oneWayRadio.isChecked() ? itinerary : itineraries.get(currentIndex)), tripEndDate, tripEndTime)) {
                        itineraryIndex = 0;
                    } else {
                        itinerary.getRoutes().get(0).setDateError("");
                        itinerary.getRoutes().get(0).setTimeError("");
                    }
                }
                // Connecting on the last leg appends a leg that starts where the previous one
                // ended. For example, at leg 0 of [A→B], the target is 1 and the new leg starts at
                // B, with its id and name.
                if (shouldSlideRight && nextButton.getText()
                        .toString().equals(getString(R.string.str_connecting))
                        && (oneWayRadio.isChecked() ? itinerary.getRoutes() :
                        itineraries.get(currentIndex).getRoutes()).size() == getCurrentLegIndex() + 1) {
                    if (oneWayRadio.isChecked()) {
                        addLeg(itinerary, itinerary.getRoutes().get(itineraryIndex - 1).getTravelTo(),
                                itinerary.getRoutes().get(itineraryIndex - 1).getToName());
                    } else {
                        addLeg(itineraries.get(currentIndex), itineraries.get(currentIndex).getRoutes().get(itineraryIndex > 0 ? itineraryIndex - 1 : 0).getTravelTo(),
                                itineraries.get(currentIndex).getRoutes().get(itineraryIndex > 0 ? itineraryIndex - 1 : 0).getToName());
                    }
                }
                // Copies the first leg's ticket issuance date to every later leg.
                syncLegDates(roundTripRadio.isChecked() ? itineraries.get(currentIndex) : itinerary);
                // In add mode the target leg takes the class of the leg before it.
                if (saveType == 1 && itineraryIndex > 0) {
                    linkLegToPrevious((roundTripRadio.isChecked() ? itineraries.get(currentIndex) : itinerary), itineraryIndex);
                }
                showLegFragment(itineraryIndex, itinerary, journeyType, shouldSlideRight);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds a new form for legIndex, titled by the active radio. Its last argument is isEnd
     * parsed to an int when round trip is off and isEnd is set, and currentIndex otherwise. A true
     * slideLeft enters from the right; false enters from the left.
     */
    private void showLegFragment(int legIndex, ItineraryDraft itinerary, int journeyType, boolean slideLeft) {
        try {
            currentFragment = ItineraryFormFragment.newInstance(oneWayRadio.isChecked() ?
                            (R.string.str_one_way) : (roundTripRadio.isChecked() ?
                            R.string.str_round_trip : R.string.str_add_itinerary), classOptions,
                    ticketTypes, itinerary, legIndex, saveType, journeyType,
                    (!roundTripRadio.isChecked() && !isEnd.isEmpty() ? Integer.parseInt(isEnd) : currentIndex));
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (slideLeft) {
                transaction.setCustomAnimations(R.anim.fragment_slide_right_enter,
                        R.anim.fragment_slide_left_exit);
            } else {
                transaction.setCustomAnimations(R.anim.fragment_slide_left_enter,
                        R.anim.fragment_slide_right_exit);
            }
            transaction.replace(R.id.flItineraries, currentFragment, currentFragment.getClass().getSimpleName()).
                    commit();
            // After 500 ms, once the form is on screen, labels and icons are set from the mode and
            // leg position, then the bar is shown and the controls enabled again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (saveType == 2) {
                        // Confirm route types 2 and 3: a first leg that is not the only one gets
                        // Cancel/Next, a lone leg gets Cancel/Save, the last leg Previous/Save,
                        // and any middle leg Previous/Next.
                        if ((Integer.parseInt(routeType) == 2 || Integer.parseInt(routeType) == 3)) {
                            if (legIndex == 0 && legIndex != itinerary.getRoutes().size() - 1) {
                                setNavButtons(R.string.str_cancel, R.drawable.ic_clear_black,
                                        R.string.str_next, R.drawable.ic_arrow_forward_black);
                            } else if (legIndex == 0 && legIndex == itinerary.getRoutes().size() - 1) {
                                setNavButtons(R.string.str_cancel, R.drawable.ic_clear_black,
                                        R.string.str_save, R.drawable.ic_save_down_arrow_black);
                            } else if (legIndex == itinerary.getRoutes().size() - 1) {
                                setNavButtons(R.string.str_previous, R.drawable.ic_arrow_back_black,
                                        R.string.str_save, R.drawable.ic_save_down_arrow_black);
                            } else {
                                setNavButtons(R.string.str_previous, R.drawable.ic_arrow_back_black,
                                        R.string.str_next, R.drawable.ic_arrow_forward_black);
                            }
                        }
                    } else if (saveType == 1) {
                        // Add mode: leg 0 gets Cancel with Connecting while it is empty or is the
                        // only leg, and Cancel with Next when more legs follow; the last leg gets
                        // Previous/Connecting and middle legs Previous/Next.
                        if ((legIndex == 0 && !itinerary.getRoutes().isEmpty()
                                && !hasLegData(legIndex, itinerary))) {
                            setNavButtons(R.string.str_cancel, R.drawable.ic_clear_black,
                                    R.string.str_connecting, R.drawable.ic_connecting_black);
                        } else if ((legIndex == 0 && !itinerary.getRoutes().isEmpty()
                                && hasLegData(legIndex, itinerary)
                                && legIndex == itinerary.getRoutes().size() - 1)) {
                            setNavButtons(R.string.str_cancel, R.drawable.ic_clear_black,
                                    R.string.str_connecting, R.drawable.ic_connecting_black);
                        } else if ((legIndex == 0 && !itinerary.getRoutes().isEmpty()
                                && hasLegData(legIndex, itinerary))) {
                            setNavButtons(R.string.str_cancel, R.drawable.ic_clear_black,
                                    R.string.str_next, R.drawable.ic_arrow_forward_black);
                        } else if ((!itinerary.getRoutes().isEmpty() && itinerary.getRoutes().size() > 1
                                && legIndex == 0)) {
                            setNavButtons(R.string.str_cancel, R.drawable.ic_clear_black,
                                    R.string.str_next, R.drawable.ic_arrow_forward_black);
                        } else if (legIndex == itinerary.getRoutes().size() - 1) {
                            setNavButtons(R.string.str_previous, R.drawable.ic_arrow_back_black,
                                    R.string.str_connecting, R.drawable.ic_connecting_black);
                        } else {
                            setNavButtons(R.string.str_previous, R.drawable.ic_arrow_back_black,
                                    R.string.str_next, R.drawable.ic_arrow_forward_black);
                        }
                    }
                    saveActions.setVisibility(View.VISIBLE);
                    findViewById(R.id.vLine5).setVisibility(View.VISIBLE);
                    nextButton.setEnabled(true);
                    previousButton.setEnabled(true);
                    previousContainer.setEnabled(true);
                    nextContainer.setEnabled(true);
                    updateActionButtons();
                }
            }, 500);
        } catch (Exception e) {
        }
    }

    /**
     * With type 2, writes the chosen airport id and name into the origin of the leg after index,
     * if that leg exists, so the chain stays joined; other types do nothing.
     */
    public void setNextLegOrigin(int index, int type, int id, String name) {
        if (type == 2) {
            if (roundTripRadio.isChecked()) {
                if (itineraries.get(currentIndex).getRoutes().size() > index + 1) {
                    itineraries.get(currentIndex).getRoutes().get(index + 1).
                            setFromName(name);
                    itineraries.get(currentIndex).getRoutes().get(index + 1).
                            setTravelFrom(String.valueOf(id));
                }
            } else {
                if (oneWayItinerary.getRoutes().size() > index + 1) {
                    oneWayItinerary.getRoutes().get(index + 1).
                            setFromName(name);
                    oneWayItinerary.getRoutes().get(index + 1).
                            setTravelFrom(String.valueOf(id));
                }
            }
        }
    }

    /**
     * Overwrites the leg's class with the class of the leg before it; index must be at least 1.
     */
    private void linkLegToPrevious(ItineraryDraft itinerary, int index) {
        itinerary.getRoutes().get(index).setClassId(itinerary.getRoutes().get(index - 1).getClassId());
        itinerary.getRoutes().get(index).setClassName(itinerary.getRoutes().get(index - 1).getClassName());
    }

    /**
     * Starts at 1, so the first leg keeps its own date and every later leg takes it.
     */
    private void syncLegDates(ItineraryDraft itinerary) {
        for (int index = 1; index < itinerary.getRoutes().size(); index++) {
            itinerary.getRoutes().get(index).setTicketIssuanceDate(itinerary.getRoutes().get(0).getTicketIssuanceDate());
        }
    }

    /**
     * The label text is more than display: clickListener compares it with these strings to pick
     * each action.
     */
    private void setNavButtons(int previousText, int previousIcon, int nextText, int nextIcon) {
        previousButton.setText(previousText);
        nextButton.setText(nextText);
        previousButton.setCompoundDrawablesWithIntrinsicBounds(previousIcon, 0, 0, 0);
        nextButton.setCompoundDrawablesWithIntrinsicBounds(nextIcon, 0, 0, 0);
    }

    /**
     * True when any of the six fields of that leg is non-empty; index must name an existing leg.
     */
    public boolean hasLegData(int index, ItineraryDraft itinerary) {
        return (!itinerary.getRoutes().get(index).getTravelFrom().isEmpty() ||
                !itinerary.getRoutes().get(index).getTravelTo().isEmpty() ||
                !itinerary.getRoutes().get(index).getClassId().isEmpty() ||
                !itinerary.getRoutes().get(index).getFlightName().isEmpty() ||
                !itinerary.getRoutes().get(index).getTravelDate().isEmpty() ||
                !itinerary.getRoutes().get(index).getTicketIssuanceDate().isEmpty());
    }

    /**
     * True when destination, class, flight name, travel date and ticket issuance date are all set,
     * and the origin is set too.
     */
    public boolean isLegComplete(int index, ItineraryDraft itinerary) {
        return (itinerary.getRoutes().size() <= index ||
                !itinerary.getRoutes().get(index).getTravelFrom().isEmpty()) &&
                (!itinerary.getRoutes().get(index).getTravelTo().isEmpty() &&
                !itinerary.getRoutes().get(index).getClassId().isEmpty() &&
                !itinerary.getRoutes().get(index).getFlightName().isEmpty() &&
                !itinerary.getRoutes().get(index).getTravelDate().isEmpty() &&
                !itinerary.getRoutes().get(index).getTicketIssuanceDate().isEmpty());
    }

    /**
     * Reads the summary fields that updateItinerary copies from the legs, so a draft counts as
     * empty until updateItinerary has run on it.
     */
    public boolean hasRouteData(ItineraryDraft itinerary) {
        return (!itinerary.getFromName().isEmpty() ||
                !itinerary.getToName().isEmpty() ||
                !itinerary.getTravelDate().isEmpty() ||
                !itinerary.getAirlineCode().isEmpty() ||
                !itinerary.getFlightNo().isEmpty());
    }

    /**
     * False for no passengers or for any passenger with an empty name; index is not read.
     */
    public boolean isPassengersComplete(int index, ItineraryDraft itinerary) {
        if(itinerary.getPassengers().isEmpty()){
            return false;
        }
        for (int  passengerIndex = 0; passengerIndex < itinerary.getPassengers().size(); passengerIndex++){
            if(itinerary.getPassengers().get(passengerIndex).getName().isEmpty()){
                return false;
            }
        }
        return true;
    }

    /**
     * Checks each leg in order. The first incomplete leg is reopened; otherwise each destination
     * must equal the next origin. For example, legs A→B and C→D put an error on leg 1's origin and
     * reopen leg 1.
     */
    private boolean validateItinerary() {
        ItineraryDraft itinerary = (oneWayRadio.isChecked() ?
                oneWayItinerary : (roundTripRadio.isChecked() ? itineraries.get(currentIndex) : null));
        assert itinerary != null;
        for (int legIndex = 0; legIndex < itinerary.getRoutes().size(); legIndex++) {
            if (!isLegComplete(legIndex, itinerary)) {
                showLegFragment(legIndex, itinerary, roundTripRadio.isChecked() ? 1 : (tripType == -1 ? 2 : tripType), true);
                return false;
            } else if (legIndex != itinerary.getRoutes().size() - 1 &&
                    !itinerary.getRoutes().get(legIndex).getTravelTo().equals(itinerary.getRoutes().get(legIndex + 1).getTravelFrom())) {
                itinerary.getRoutes().get(legIndex + 1).
                        setFromError(getString(R.string.msg_select_previous_airport));
                showLegFragment(legIndex + 1, itinerary, roundTripRadio.isChecked() ? 1 : (tripType == -1 ? 2 : tripType), true);
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the passenger JSON array; passenger_id is added only in confirm mode and only when
     * present. On a JSONException the array built so far is returned.
     */
    public String passengersJson(ItineraryDraft itinerary) {
        JSONArray array = new JSONArray();
        try {
            for (int index = 0; index < itinerary.getPassengers().size(); index++) {
                JSONObject object = new JSONObject();
                if (saveType == 2 && itinerary.getPassengers().get(index).getPassengerId() != null)
                    object.put("passenger_id", itinerary.getPassengers().get(index).getPassengerId());
                object.put("passenger_name", itinerary.getPassengers().get(index).getName());
                object.put("flying_type", itinerary.getPassengers().get(index).getFlyingType());
                array.put(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array.toString();
    }

    /**
     * One object per leg in order; id is added only in confirm mode when present, and an empty or
     * null time is sent as "00:00".
     */
    private String routeJson(ItineraryDraft itinerary) {
        JSONArray array = new JSONArray();
        try {
            for (int index = 0; index < itinerary.getRoutes().size(); index++) {
                JSONObject object = new JSONObject();
                if (saveType == 2 && itinerary.getRoutes().get(index).getId() != null)
                    object.put("id", itinerary.getRoutes().get(index).getId());
                object.put("flight_name", itinerary.getRoutes().get(index).getFlightName());
                object.put("flight_no", itinerary.getRoutes().get(index).getFlightNo());
                object.put("class_id", itinerary.getRoutes().get(index).getClassId());
                object.put("travel_from", itinerary.getRoutes().get(index).getTravelFrom());
                object.put("travel_to", itinerary.getRoutes().get(index).getTravelTo());
                object.put("travel_date", itinerary.getRoutes().get(index).getTravelDate());
                object.put("ticket_issuance_date", itinerary.getRoutes().get(index).getTicketIssuanceDate());
                object.put("travel_time", itinerary.getRoutes().get(index).getTravelTime() != null &&
                        !itinerary.getRoutes().get(index).getTravelTime().isEmpty() ? itinerary.getRoutes().get(index).getTravelTime() : "00:00");
                array.put(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array.toString();
    }

    /**
     * Opens ReportActivity with the request parameters as an extra, using the same route_type rule
     * as submitItinerary: routeType, or else 2 for several legs and 1 for one.
     */
    public void openReport() {
        Intent reportIntent = new Intent(this, ReportActivity.class);
        HashMap<String, String> params = CommonUtils.getInstance().getDeviceParams(this);
        params.put("report_type", String.valueOf(1));
        params.put("user_id", String.valueOf(UserPreferences.getInstance().getUserId()));
        params.put("itinerary_id", itineraryId);
        if (saveType == 2) {
            params.put("route_id", oneWayItinerary.getRouteId());
        }
        params.put("route_type", String.valueOf(routeType.isEmpty() ? (oneWayItinerary.getRoutes().size() != 1 ? 2 : 1) : routeType));
        reportIntent.putExtra("params", params);
        startActivity(reportIntent);
    }

    /**
     * Hides the save bar while the keyboard is up.
     */
    @Override
    protected void onKeyboardHeightChanged(int height) {
        super.onKeyboardHeightChanged(height);
        findViewById(R.id.vLine5).setVisibility(View.GONE);
        saveActions.setVisibility(View.GONE);
    }

    /**
     * After 100 ms the bar comes back, except on the round-trip overview, which keeps it hidden
     * just as showManualRoundTrip does.
     */
    @Override
    protected void onKeyboardHidden() {
        super.onKeyboardHidden();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (roundTripRadio.isChecked() && getSupportFragmentManager()
                        .findFragmentById(R.id.flItineraries) instanceof RoundTripFragment) {
                    saveActions.setVisibility(View.GONE);
                    findViewById(R.id.vLine5).setVisibility(View.GONE);
                } else {
                    saveActions.setVisibility(View.VISIBLE);
                    findViewById(R.id.vLine5).setVisibility(View.VISIBLE);
                }
            }
        }, 100);
    }

    /**
     * In round trip, the overview or an outbound draft with no summary data leads to the exit
     * dialog. An outbound draft with data goes back to the overview. On the return draft a dialog
     * asks before dropping it. Every other case leads to the exit dialog.
     */
    @Override
    public void onBackPressed() {
        if ((roundTripRadio.isChecked() && (getItineraryFragment() instanceof RoundTripFragment)) ||
                (roundTripRadio.isChecked() && currentIndex == 0
                        && itineraries.get(currentIndex) != null
                        && !hasRouteData(itineraries.get(currentIndex)))) {
            CommonUtils.getInstance().showExitDialog(this);
            return;
        }
        if (roundTripRadio.isChecked() && currentIndex == 0
                && itineraries.get(currentIndex) != null) {
            showManualRoundTrip();
            return;
        }
        if ((roundTripRadio.isChecked() && currentIndex >= 1)) {
            CommonUtils.getInstance().showExitDialogWithListeners(this, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Drops the return draft and moves back to the outbound one. For example, [A,
                    // B] with index 1 becomes [A, null] with index 0, so the overview still sees
                    // two slots.
                    itineraries.remove(currentIndex);
                    currentIndex--;
                    if (currentIndex == 0) {
                        itineraries.add(null);
                    }
                    showManualRoundTrip();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        } else {
            CommonUtils.getInstance().showExitDialog(this);
        }
    }

    /**
     * Returns false and puts the error on the first leg's date, clearing its time error, when that
     * date is not on or after endDate in the app's date format; returns true otherwise. endTime is
     * not compared.
     */
    private boolean validateDate(ItineraryDraft itinerary, String endDate, String endTime) {
        CommonUtils.getInstance().getDaysBetween(this, getString(R.string.str_date_format),
                itinerary.getRoutes().get(0).getTravelDate(), endDate);
        if (!CommonUtils.getInstance().isDateOnOrAfter(AddItineraryDetails.this,
                getString(R.string.str_date_format), itinerary.getRoutes().get(0).getTravelDate(), endDate)) {
            itinerary.getRoutes().get(0).setDateError(getString(R.string.err_select_onward_previous_future_date));
            itinerary.getRoutes().get(0).setTimeError("");
            return false;
        }
        return true;
    }
}
